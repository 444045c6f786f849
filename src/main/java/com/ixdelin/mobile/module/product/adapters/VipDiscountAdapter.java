/*
 * Binds a list of per-level discount entries into rows that show the level name, the discount
 * percentage and the price, and marks the row whose level id matches the member level held in
 * LocalStore. The adapter keeps the list it is given, or an empty one for null. It reads the
 * member level again on every bind, so a row shows the stored level as of the moment it was last
 * bound.
 */
package com.ixdelin.mobile.module.product.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.models.VipDiscount;
import com.ixdelin.mobile.module.common.utils.LocalStore;
import com.ixdelin.mobile.module.common.utils.ScreenUtils;
import com.ixdelin.mobile.module.product.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A product's price per member level; the signed-in member's own level stands out.
 */
public class VipDiscountAdapter extends RecyclerView.Adapter<VipDiscountAdapter.ViewHolder> {
    private final List<VipDiscount> discounts;

    public VipDiscountAdapter(List<VipDiscount> discounts) {
        // A null list becomes an empty one, so getItemCount and get never meet null. A non-null
        // list is kept by reference, so later outside changes appear only after a notify call.
        this.discounts = discounts == null ? new ArrayList<VipDiscount>() : discounts;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.mproduct_item_vip_discount, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        VipDiscount discount = discounts.get(position);
        Context context = holder.itemView.getContext();
        holder.level.setText(discount.getLevelName());
        holder.discount.setText(String.format(context.getString(R.string.pro_vip_discount_percent), discount.getDiscount()));
        holder.price.setText(context.getString(R.string.pro_price, ScreenUtils.formatPrice(discount.getPrice())));
        // Guests get no level, so no row is marked for them. The lookup runs on each bind, not
        // once per adapter.
        Object memberLevel = LocalStore.getInstance().isGuest(context) ? null
                : LocalStore.getInstance().getValue(context, "level", "id");
        // The stored level can be any object, so it is turned into text before it is compared with
        // the row's level id. For example, a stored 3 matches an id of "3".
        boolean own = memberLevel != null && String.valueOf(memberLevel).equals(discount.getLevelId());
        holder.level.setTypeface(null, own ? Typeface.BOLD : Typeface.NORMAL);
        // Selection is set to false on unmatched rows as well, so a recycled view does not keep
        // the mark from an earlier bind.
        holder.itemView.setSelected(own);
    }

    @Override
    public int getItemCount() {
        return discounts.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView level;
        final TextView discount;
        final TextView price;

        ViewHolder(View itemView) {
            super(itemView);
            level = (TextView) itemView.findViewById(R.id.vip_level);
            discount = (TextView) itemView.findViewById(R.id.vip_discount);
            price = (TextView) itemView.findViewById(R.id.vip_price);
        }
    }
}
