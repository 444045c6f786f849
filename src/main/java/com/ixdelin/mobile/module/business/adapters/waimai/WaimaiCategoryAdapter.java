/*
 * Draws the category column of a takeaway menu from a held list and marks one row as selected. The
 * selection is kept here as a position and changed only through setSelectedPosition, which redraws
 * the rows. Taps are only reported to the listener, so the highlight moves only if the listener
 * itself calls setSelectedPosition.
 */
package com.ixdelin.mobile.module.business.adapters.waimai;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdelin.mobile.module.business.R;
import com.ixdelin.mobile.module.business.models.WaimaiProductCategory;

import java.util.List;

/**
 * The takeaway menu's category column; the selected category is highlighted.
 */
public class WaimaiCategoryAdapter extends RecyclerView.Adapter<WaimaiCategoryAdapter.ViewHolder> {
    private final List<WaimaiProductCategory> categories;
    private final Context context;
    private OnItemClickListener listener;
    /**
     * Starts at 0, so the first category is highlighted before any selection is made.
     */
    private int selectedPosition;

    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }

    public WaimaiCategoryAdapter(List<WaimaiProductCategory> categories, Context context) {
        this.categories = categories;
        this.context = context;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setSelectedPosition(int position) {
        // Redraws only when the position really changes, so repeated calls with the same value
        // cost nothing.
        if (selectedPosition != position) {
            selectedPosition = position;
            notifyDataSetChanged();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.mbusiness_item_waimai_category, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        boolean selected = position == selectedPosition;
        holder.name.setText(categories.get(position).getName());
        // Both the selected state and the background are set on every bind, since a recycled view
        // keeps the look of the row it showed before.
        holder.name.setSelected(selected);
        holder.itemView.setBackgroundResource(selected ? R.color.waimai_category_selected : R.color.waimai_category_normal);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time rather than taken from the bind, because rows
                // can move after binding; NO_POSITION means the row has no current place in the
                // adapter, and the tap is then dropped.
                if (listener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onItemClick(v, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.category_name);
        }
    }
}
