/*
 * Lists an order's items in a RecyclerView, each with a resized cover image, title, attributes,
 * count, price and, when present, its remark. While editable, each row shows an edit button that
 * starts OrderRemarkInputActivity for a result. It passes the item and the order's integral-shop
 * flag, and uses the request code REQUEST_EDIT plus the row position. A result for row 2 therefore
 * arrives at the hosting activity with request code 102. The editable flag is shared by all rows
 * and is read only when a row is bound.
 */
package com.ixdelin.mobile.module.product.adapters;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.models.Item;
import com.ixdelin.mobile.module.common.utils.ImageLoader;
import com.ixdelin.mobile.module.common.utils.ImageUrlUtils;
import com.ixdelin.mobile.module.common.utils.ScreenUtils;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.activities.OrderRemarkInputActivity;
import com.ixdelin.mobile.module.product.models.Order;

import java.util.List;

/**
 * The items of an order with their remarks. When editable, each row offers to edit its remark in
 * OrderRemarkInputActivity, started for result with request code REQUEST_EDIT + the row.
 */
public class OrderRemarkAdapter extends RecyclerView.Adapter<OrderRemarkAdapter.Holder> {
    /**
     * Base of the request codes. Row n uses REQUEST_EDIT + n, so the rows use consecutive codes
     * from 100 upward.
     */
    public static final int REQUEST_EDIT = 100;

    private final Activity activity;
    private final Order order;
    private final List<Item> items;
    /**
     * False until setEditable is called, so edit buttons start hidden.
     */
    private boolean editable;

    public OrderRemarkAdapter(Activity activity, Order order, List<Item> items) {
        this.activity = activity;
        this.order = order;
        this.items = items;
    }

    /**
     * Nothing is redrawn here; rows already bound keep their old button visibility until they are
     * bound again.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so onBindViewHolder never indexes into it.
        return items == null ? 0 : items.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.mproduct_item_order_remark, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, final int position) {
        final Item item = items.get(position);
        // The image URL asks for an 86 by 86 size, and the placeholder shows until the image loads
        // or when it fails.
        ImageLoader.with(activity).load(ImageUrlUtils.getResizedUrl(activity, item.getCoverIcon(), 86, 86)).placeholder(R.mipmap.def_item).into(holder.cover);
        holder.title.setText(item.getTitle());
        holder.attr.setText(item.getCustomAttrInfo());
        holder.count.setText(String.format(activity.getString(R.string.activity_my_order_product_no), item.getCount()));
        holder.price.setText(String.format(activity.getString(R.string.activity_my_order_product_price), ScreenUtils.formatPrice(item.getPrice())));
        // A null or empty remark hides the line. Both branches set visibility because a recycled
        // holder may still show the previous row's remark.
        if (TextUtils.isEmpty(item.getRemark())) {
            holder.remark.setVisibility(View.GONE);
        } else {
            holder.remark.setVisibility(View.VISIBLE);
            holder.remark.setText(String.format(activity.getString(R.string.activity_order_detail_remarks), item.getRemark()));
        }
        holder.edit.setVisibility(editable ? View.VISIBLE : View.GONE);
        // A new listener is attached on each bind, so it holds this row's item and the position as
        // it was when the row was bound.
        holder.edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, OrderRemarkInputActivity.class);
                intent.putExtra("intent_key_product_item", item);
                intent.putExtra("intent_key_shop_flag", order.isIntegralShopFlag());
                activity.startActivityForResult(intent, REQUEST_EDIT + position);
            }
        });
    }

    /**
     * Looks up the row's views once per inflated layout so binds do not repeat findViewById.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final ImageView cover;
        final TextView title;
        final TextView attr;
        final TextView count;
        final TextView price;
        final TextView remark;
        final TextView edit;

        Holder(View itemView) {
            super(itemView);
            cover = (ImageView) itemView.findViewById(R.id.item_order_product_icon);
            title = (TextView) itemView.findViewById(R.id.item_order_product_title);
            attr = (TextView) itemView.findViewById(R.id.item_order_product_attr);
            count = (TextView) itemView.findViewById(R.id.item_order_product_no);
            price = (TextView) itemView.findViewById(R.id.item_order_product_price);
            remark = (TextView) itemView.findViewById(R.id.item_order_remark);
            edit = (TextView) itemView.findViewById(R.id.item_order_remark_edit);
        }
    }
}
