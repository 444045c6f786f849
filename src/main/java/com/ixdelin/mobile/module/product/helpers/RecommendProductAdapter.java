/*
 * Shows a recommend area's products in one list and opens a product's detail through an implicit
 * intent on the app's own scheme. bind copies the products into the adapter's own list. On the
 * first bind into a list, it installs the given layout manager and sets itself as the adapter;
 * later binds only notify. looping decides the item count, and onBindViewHolder maps any position
 * back onto the product list.
 */
package com.ixdelin.mobile.module.product.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.models.Product;
import com.ixdelin.mobile.module.common.utils.ImageLoader;
import com.ixdelin.mobile.module.common.utils.ImageUrlUtils;
import com.ixdelin.mobile.module.common.utils.ScreenUtils;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.models.ProductArea;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the products of a recommend area in the area's block (a view holding the list
 * R.id.hot_area_list). A tap opens the product's detail. With looping on and a horizontal layout,
 * the list scrolls round from the last product to the first.
 */
public class RecommendProductAdapter extends RecyclerView.Adapter<RecommendProductAdapter.Holder> {
    /**
     * Given at construction and installed on the list at the first bind. looping reads its scroll
     * direction.
     */
    private final RecyclerView.LayoutManager layoutManager;
    private final List<Product> products = new ArrayList<>();
    /**
     * Read each time the item count is asked for, so a change takes effect at the next count.
     */
    private boolean loopEnabled;

    public RecommendProductAdapter(RecyclerView.LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public RecommendProductAdapter setLoopEnabled(boolean loopEnabled) {
        this.loopEnabled = loopEnabled;
        return this;
    }

    /** Shows the area's products in the block; a later call replaces them. */
    public void bind(View areaLayout, ProductArea area) {
        RecyclerView list = (RecyclerView) areaLayout.findViewById(R.id.hot_area_list);
        products.clear();
        if (area.getProducts() != null) {
            products.addAll(area.getProducts());
        }
        // On the first bind into this list, the layout manager and adapter are set. Setting the
        // adapter already loads every item, so no notify is needed here.
        if (list.getAdapter() != this) {
            list.setLayoutManager(layoutManager);
            list.setNestedScrollingEnabled(false);
            list.setAdapter(this);
        } else {
            notifyDataSetChanged();
        }
    }

    private boolean looping() {
        // Looping needs the flag, at least two products and a horizontal layout manager. A single
        // product or a vertical list shows the plain count.
        return loopEnabled && products.size() > 1 && layoutManager.canScrollHorizontally();
    }

    @Override
    public int getItemCount() {
        // An almost endless count lets the row keep scrolling forward; onBindViewHolder wraps each
        // position back onto the list.
        return looping() ? Integer.MAX_VALUE : products.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.mproduct_item_recommend_product, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // The position wraps onto the list. For example, with 3 products, position 7 gives 7 % 3 =
        // 1, the second product. Without looping the position is always below the size, so it is
        // unchanged, and an empty list asks for no binds.
        final Product product = products.get(position % products.size());
        final Context context = holder.itemView.getContext();
        holder.title.setText(product.getTitle());
        holder.price.setText(String.format(context.getString(R.string.activity_my_order_product_price), ScreenUtils.formatPrice(product.getPrice())));
        ImageLoader.with(context).load(ImageUrlUtils.getResizedUrl(context, product.getCoverIcon(), 120, 120)).placeholder(R.mipmap.def_item).into(holder.cover);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // An implicit intent with the app_id scheme, the detail path and a custom action,
                // carrying the product id.
                intent.setData(Uri.parse(context.getString(R.string.app_id) + "://module.product.detail"));
                intent.setAction("ixdelin.action.goto");
                intent.putExtra("id", product.getId());
                context.startActivity(intent);
            }
        });
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView cover;
        final TextView title;
        final TextView price;

        Holder(View itemView) {
            super(itemView);
            cover = (ImageView) itemView.findViewById(R.id.recommend_product_cover);
            title = (TextView) itemView.findViewById(R.id.recommend_product_title);
            price = (TextView) itemView.findViewById(R.id.recommend_product_price);
        }
    }
}
