/*
 * One adapter serves two modes, and the constructor that ran decides which. The shipments
 * constructor leaves traces null, and the traces constructor leaves shipments null. getItemCount,
 * onCreateViewHolder and onBindViewHolder each test shipments != null to choose the count, the row
 * layout and the binding. Both modes share the two-line Holder.
 */
package com.ixdelin.mobile.module.product.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.models.Item;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.activities.ExpressActivity;
import com.ixdelin.mobile.module.product.models.ExpressInfo;
import com.ixdelin.mobile.module.product.models.OrderSplit;

import java.util.ArrayList;
import java.util.List;

/**
 * Two lists of delivery: the shipments of a split order (a tap tracks that shipment in
 * ExpressActivity), or the tracking trace of one shipment, newest first.
 */
public class ExpressAdapter extends RecyclerView.Adapter<ExpressAdapter.Holder> {
    /**
     * Non-null only in shipment mode, and its nullness is the mode switch read by every adapter
     * method.
     */
    private List<OrderSplit> shipments;
    private String orderId;
    private List<ExpressInfo.Trace> traces;

    public ExpressAdapter(ArrayList<OrderSplit> shipments, String orderId) {
        // A null list becomes an empty one, so shipment mode still holds (shipments stays
        // non-null) and simply shows no rows.
        this.shipments = shipments == null ? new ArrayList<OrderSplit>() : shipments;
        this.orderId = orderId;
    }

    /**
     * The context is not stored, and shipments stays null, which selects trace mode.
     */
    public ExpressAdapter(List<ExpressInfo.Trace> traces, Context context) {
        // Null becomes an empty list so that getItemCount never meets null in trace mode.
        this.traces = traces == null ? new ArrayList<ExpressInfo.Trace>() : traces;
    }

    @Override
    public int getItemCount() {
        return shipments != null ? shipments.size() : traces.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // No view type is reported, so the layout is fixed for the whole adapter by its mode, not
        // chosen per row.
        int layout = shipments != null ? R.layout.morder_item_express_package : R.layout.morder_item_express_trace;
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final Context context = holder.itemView.getContext();
        if (shipments != null) {
            final OrderSplit shipment = shipments.get(position);
            // Adds up quantities and joins titles with ", ". For example, items 2 × A and 1 × B
            // give count 3 and titles "A, B". A null item list gives 0 and an empty string.
            int count = 0;
            StringBuilder titles = new StringBuilder();
            if (shipment.getItems() != null) {
                for (Item item : shipment.getItems()) {
                    count += item.getCount();
                    titles.append(titles.length() == 0 ? "" : ", ").append(item.getTitle());
                }
            }
            // position + 1 numbers the packages from 1 in the row title.
            holder.first.setText(String.format(context.getString(R.string.morder_express_package), position + 1,
                    shipment.getExpressCompanyCode(), shipment.getExpressNum()));
            holder.second.setText(String.format(context.getString(R.string.morder_express_package_items), count, titles));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ExpressActivity.class);
                    // These extras hand ExpressActivity the company code under "type", the
                    // tracking number under "id" and this adapter's order id under "order_id".
                    intent.putExtra("type", shipment.getExpressCompanyCode());
                    intent.putExtra("id", shipment.getExpressNum());
                    intent.putExtra("order_id", orderId);
                    context.startActivity(intent);
                }
            });
        } else {
            ExpressInfo.Trace trace = traces.get(position);
            holder.first.setText(trace.getContext());
            // The text colour is set for every position, not only 0, so a view recycled from
            // position 0 loses its highlight.
            holder.second.setText(trace.getTime());
            // The newest step, first in the list, stands out.
            holder.first.setTextColor(context.getResources().getColor(position == 0 ? R.color.text_color_high_light : R.color.text_color_black));
        }
    }

    /**
     * Shared by both modes, so both row layouts must contain express_item_first and
     * express_item_second.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final TextView first;
        final TextView second;

        Holder(View itemView) {
            super(itemView);
            first = (TextView) itemView.findViewById(R.id.express_item_first);
            second = (TextView) itemView.findViewById(R.id.express_item_second);
        }
    }
}
