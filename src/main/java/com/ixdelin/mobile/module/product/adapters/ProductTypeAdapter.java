/*
 * Binds category names from a shared list into one row layout and colors each row from the
 * selected index and from a selectable flag fixed by the constructor. Each holder's click handler
 * reads the live adapter position. When the adapter is selectable, it moves the selection and
 * redraws every row. It then calls each listener that is set, in order: the type-click listener,
 * the item-click listener, then the product-type listener with the tapped category.
 */
package com.ixdelin.mobile.module.product.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.models.ProductType;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.listeners.OnProductTypeClickListener;

import java.util.List;

/**
 * A list of categories. As the side list of the category tab (built with an Activity) it keeps one
 * row selected, starting with the first, and reports the tapped index; as the all-categories list
 * (built with an OnProductTypeClickListener) it hands the tapped category on and selects nothing.
 */
public class ProductTypeAdapter extends RecyclerView.Adapter<ProductTypeAdapter.TypeViewHolder> {

    /**
     * Both index callbacks receive the same adapter position of the tapped row.
     */
    public interface OnTypeClickListener {
        void onTypeClick(View view, int index);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final Context context;
    private final List<ProductType> productTypes;
    private final boolean selectable;
    /**
     * Starts at 0, so the first row shows as selected before any tap; only the click handler
     * changes it.
     */
    private int selectedIndex = 0;
    private OnTypeClickListener onTypeClickListener;
    private OnItemClickListener onItemClickListener;
    private OnProductTypeClickListener productTypeClickListener;

    public ProductTypeAdapter(Activity activity, List<ProductType> productTypes) {
        this(activity, productTypes, 0);
    }

    /** style 1 is the second-level side list of a style 3 category page; it looks like the others. */
    public ProductTypeAdapter(Activity activity, List<ProductType> productTypes, int style) {
        this.context = activity;
        this.productTypes = productTypes;
        // Selectable, so the select tag and highlight color follow selectedIndex.
        this.selectable = true;
    }

    public ProductTypeAdapter(List<ProductType> productTypes, OnProductTypeClickListener listener, Context context) {
        this.context = context;
        this.productTypes = productTypes;
        this.productTypeClickListener = listener;
        // Not selectable: no row gets the tag, and every row has the white background and the
        // major text color.
        this.selectable = false;
    }

    public void setOnTypeClickListener(OnTypeClickListener listener) {
        this.onTypeClickListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @Override
    public TypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the stored context rather than the parent's.
        return new TypeViewHolder(LayoutInflater.from(context).inflate(R.layout.mproduct_item_category_first, parent, false));
    }

    @Override
    public void onBindViewHolder(TypeViewHolder holder, int position) {
        holder.nameView.setText(productTypes.get(position).getName());
        // With selectedIndex 2, row 2 gets the tag, the highlight text color and a white
        // background, while the other rows get the major color on bg_main.
        boolean selected = selectable && position == selectedIndex;
        holder.selectTag.setVisibility(selected ? View.VISIBLE : View.GONE);
        holder.nameView.setTextColor(context.getResources().getColor(selected ? R.color.text_color_high_light : R.color.r_color_major));
        holder.nameView.setBackgroundColor(context.getResources().getColor(selected || !selectable ? R.color.white : R.color.bg_main));
    }

    @Override
    public int getItemCount() {
        return productTypes.size();
    }

    class TypeViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final View selectTag;

        TypeViewHolder(View itemView) {
            super(itemView);
            selectTag = itemView.findViewById(R.id.type_model_select_tag);
            nameView = (TextView) itemView.findViewById(R.id.type_model_type_name);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    // A row that is being removed, or whose data changed before the next layout,
                    // has no position; the tap is ignored.
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // Tapping the row that is already selected skips the redraw but still reaches
                    // every listener.
                    if (selectable && position != selectedIndex) {
                        selectedIndex = position;
                        notifyDataSetChanged();
                    }
                    if (onTypeClickListener != null) {
                        onTypeClickListener.onTypeClick(v, position);
                    }
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(v, position);
                    }
                    if (productTypeClickListener != null) {
                        // Looks the category up in the same list the row was bound from, at the
                        // live position.
                        productTypeClickListener.onItemClick(productTypes.get(position));
                    }
                }
            });
        }
    }
}
