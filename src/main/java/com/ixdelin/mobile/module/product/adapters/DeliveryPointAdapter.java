/*
 * Shows the pickup points from a list the caller owns. Which point is marked lives only in
 * selectedId, which each row compares with its point's objectId when it is bound. A tap does not
 * move the mark. It only reports the point to the listener, and the mark changes only when
 * setSelectedId is called.
 */
package com.ixdelin.mobile.module.product.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.models.DeliveryPoint;

import java.util.ArrayList;

/**
 * The pickup points to choose from: name, address and distance; the chosen one is marked, and a
 * tap hands the point to the listener.
 */
public class DeliveryPointAdapter extends RecyclerView.Adapter<DeliveryPointAdapter.ViewHolder> {

    public interface OnPointSelectListener {
        void onSelect(DeliveryPoint point);
    }

    /**
     * Kept as passed, not copied, so the caller's later changes to this list appear once a notify
     * call rebinds the rows.
     */
    private final ArrayList<DeliveryPoint> points;
    private final OnPointSelectListener listener;
    /**
     * Null or empty marks no row.
     */
    private String selectedId;

    public DeliveryPointAdapter(ArrayList<DeliveryPoint> points, OnPointSelectListener listener) {
        this.points = points;
        this.listener = listener;
    }

    public void setSelectedId(String selectedId) {
        this.selectedId = selectedId;
        // Redraws the whole list because the previously marked row's position is not kept, and
        // both the old row and the new row must be rebound.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.mproduct_item_delivery_point, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final DeliveryPoint point = points.get(position);
        Context context = holder.itemView.getContext();
        holder.name.setText(point.getName());
        holder.address.setText(point.getAddress());
        holder.distance.setText(String.format(context.getString(R.string.delivery_point_distance), point.getDistance()));
        // The isEmpty check keeps a null selectedId away from equals, and a point whose objectId
        // is null never matches.
        boolean selected = !TextUtils.isEmpty(selectedId) && selectedId.equals(point.getObjectId());
        // The selected state and the check view are both set on every bind, so a recycled view
        // does not keep the mark of the point it showed before.
        holder.itemView.setSelected(selected);
        holder.checked.setVisibility(selected ? View.VISIBLE : View.GONE);
        // The click listener is set again on each bind so that a recycled view reports the point
        // now bound to it. The listener must be non-null by the time a row is tapped.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSelect(point);
            }
        });
    }

    @Override
    public int getItemCount() {
        return points.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView address;
        final TextView distance;
        final View checked;

        ViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.point_name);
            address = (TextView) itemView.findViewById(R.id.point_address);
            distance = (TextView) itemView.findViewById(R.id.point_distance);
            checked = itemView.findViewById(R.id.point_checked);
        }
    }
}
