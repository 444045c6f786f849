/*
 * Binds a takeaway menu's products, all categories in one flat list, into rows of picture, title,
 * price and a status label. The list is held by reference and read by position, the same positions
 * the section adapter uses for its headers, so both must be given the same list for headers to
 * match rows. The shop's closed flag is fixed at construction and shown on every row alike.
 */
package com.ixdelin.mobile.module.business.adapters.waimai;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdelin.mobile.module.business.R;
import com.ixdelin.mobile.module.business.models.WaimaiProductCategory;
import com.ixdelin.mobile.module.common.models.Product;
import com.ixdelin.mobile.module.common.utils.ImageLoader;
import com.ixdelin.mobile.module.common.utils.ScreenUtils;

import java.util.List;

/**
 * The takeaway menu's products, all categories in one list (each product's head index names its
 * category, whose header the section adapter draws); a closed shop's products are marked so.
 */
public class WaimaiProductAdapter extends RecyclerView.Adapter<WaimaiProductAdapter.ViewHolder> {
    private final List<Product> products;
    private final boolean shopClosed;

    public WaimaiProductAdapter(List<Product> products, List<WaimaiProductCategory> categories, boolean shopClosed) {
        this.products = products;
        this.shopClosed = shopClosed;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.mbusiness_item_waimai_product, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Context context = holder.itemView.getContext();
        Product product = products.get(position);
        holder.title.setText(product.getTitle());
        // The money unit is put in front of the price as ScreenUtils.formatPrice writes it.
        holder.price.setText(context.getString(R.string.money_unit) + ScreenUtils.formatPrice(product.getPrice()));
        // Visibility is set both ways on every bind, so a recycled row never keeps a stale status
        // label.
        holder.status.setVisibility(shopClosed ? View.VISIBLE : View.GONE);
        // One image serves as placeholder and error image, so a cover that fails to load looks
        // like one still loading.
        ImageLoader.with(context).load(product.getCoverIcon()).placeholder(R.mipmap.def_item_details)
                .error(R.mipmap.def_item_details).into(holder.image);
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;
        final TextView price;
        final TextView status;

        ViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.product_image);
            title = (TextView) itemView.findViewById(R.id.product_title);
            price = (TextView) itemView.findViewById(R.id.product_price);
            status = (TextView) itemView.findViewById(R.id.product_status);
        }
    }
}
