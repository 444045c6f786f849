/*
 * Shows each order in a ListView row, filling one recycled row view per position. The row shows
 * the bill number, a status label mapped from the numeric status code, the item titles with their
 * counts, the pay method and the pay price. The price is formatted and has its money unit replaced
 * before it is highlighted. The adapter keeps the caller's list itself, so it reads whatever that
 * list holds at the moment each row is drawn.
 */
package com.ixdelin.mobile.module.product.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.models.Item;
import com.ixdelin.mobile.module.common.utils.ScreenUtils;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.models.Order;

import java.util.ArrayList;

/**
 * The orders just submitted, one row each: bill number, state, the items with their counts, the
 * pay method and the amount to pay.
 */
public class OrderListAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<Order> orders;

    public OrderListAdapter(Context context, ArrayList<Order> orders) {
        this.context = context;
        // Stored by reference, not copied: the caller's later edits to the list change what
        // getCount and getView report.
        this.orders = orders;
    }

    @Override
    public int getCount() {
        return orders.size();
    }

    @Override
    public Order getItem(int position) {
        return orders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow an order if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A reused row still holds another order's values; every view below is set on each call,
        // so none of them keep old text.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.mproduct_item_order_list, parent, false);
        Order order = orders.get(position);
        ((TextView) view.findViewById(R.id.order_bill_num)).setText(
                String.format(context.getString(R.string.order_list_bill_num), order.getBillNum()));
        ((TextView) view.findViewById(R.id.order_status)).setText(statusText(order.getOrderStatus()));
        StringBuilder items = new StringBuilder();
        // A null item list leaves the items text empty rather than failing.
        if (order.getItems() != null) {
            for (Item item : order.getItems()) {
                // The separator goes only between entries, so two items give two lines and no
                // trailing newline.
                if (items.length() > 0) {
                    items.append('\n');
                }
                items.append(item.getTitle()).append(' ')
                        .append(String.format(context.getString(R.string.activity_my_order_product_no), item.getCount()));
            }
        }
        ((TextView) view.findViewById(R.id.order_items)).setText(items);
        ((TextView) view.findViewById(R.id.order_pay_method)).setText(order.getPayMethod() == 1
                ? R.string.activity_order_detail_pay_type_0 : R.string.activity_order_detail_pay_online);
        // The highlight runs on the view after its final text is set, so it sees the text with the
        // money unit already replaced.
        TextView price = (TextView) view.findViewById(R.id.order_pay_price);
        price.setText(ScreenUtils.replaceMoneyUnit(context, String.format(context.getString(R.string.order_list_pay_price),
                ScreenUtils.formatPrice(order.getPayPrice()))));
        ScreenUtils.highlightPrice(price);
        return view;
    }

    /**
     * Only codes 1, 2 and 18 have their own labels; any other value, 0 included, gets the generic
     * text.
     */
    private String statusText(int status) {
        switch (status) {
            case 1:
                return context.getString(R.string.morder_activity_my_order_state_need_pay);
            case 2:
                return context.getString(R.string.morder_activity_my_order_state_deliver);
            case 18:
                return context.getString(R.string.morder_activity_my_order_state_need_pay_rest);
            default:
                return context.getString(R.string.order_status_other);
        }
    }
}
