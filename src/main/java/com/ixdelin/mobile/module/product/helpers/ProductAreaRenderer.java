/*
 * Fills a product area block with a header (the title and a "more" link) and a RecyclerView of the
 * area's products. bind keeps the list's existing adapter while the show type stays the same and
 * only swaps its products. A changed show type brings a new adapter and layout manager. The nested
 * ProductsAdapter picks the item layout and width from that same show type, and each item opens
 * its product's detail screen.
 */
package com.ixdelin.mobile.module.product.helpers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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
import com.ixdelin.mobile.module.product.activities.ProductDetailActivity;
import com.ixdelin.mobile.module.product.activities.ProductListFromHomeActivity;
import com.ixdelin.mobile.module.product.models.ProductArea;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a product area in its block (layout mproduct_item_product_area): the area's title with a
 * "more" link to the area's full list, and its products in the area's show type (1 a list,
 * 3 a horizontal row, otherwise a grid of two), spaced by the given px. A tap on a product opens
 * its detail.
 */
public class ProductAreaRenderer {
    /**
     * A pixel inset on all four sides of every item, so two neighbours end up 2 × spacing apart;
     * for example, 8 px gives a 16 px gap.
     */
    private final int spacing;

    public ProductAreaRenderer(int spacing) {
        this.spacing = spacing;
    }

    /** Shows the area in the block; a later call with the same block replaces what it shows. */
    public void bind(View root, final ProductArea area) {
        final Context context = root.getContext();
        TextView titleView = (TextView) root.findViewById(R.id.area_title);
        TextView moreView = (TextView) root.findViewById(R.id.area_more);
        RecyclerView list = (RecyclerView) root.findViewById(R.id.area_products);

        // When the title is empty, the whole header hides, not just the title text.
        root.findViewById(R.id.area_header).setVisibility(TextUtils.isEmpty(area.getTitle()) ? View.GONE : View.VISIBLE);
        titleView.setText(area.getTitle());
        // The more link hides when the area has no key for a full list, but its listener is still
        // set.
        moreView.setVisibility(TextUtils.isEmpty(area.getRecommendArea()) ? View.GONE : View.VISIBLE);
        moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the full list with the area key and title of the area passed to this bind.
                // A later bind replaces the listener, so the link always follows the latest area.
                Intent intent = new Intent(context, ProductListFromHomeActivity.class);
                intent.putExtra("area_key", area.getRecommendArea());
                intent.putExtra("title", area.getTitle());
                context.startActivity(intent);
            }
        });

        int showType = area.getShowType();
        // Only an adapter of this class is reused; any other adapter on the list is replaced.
        ProductsAdapter adapter = list.getAdapter() instanceof ProductsAdapter ? (ProductsAdapter) list.getAdapter() : null;
        // The layout manager and adapter are rebuilt together because the show type decides both
        // the item layout and the arrangement. For example, going from 3 to 1 swaps a row of 110
        // dp cards for full-width rows.
        if (adapter == null || adapter.showType != showType) {
            adapter = new ProductsAdapter(showType);
            if (showType == 1) {
                list.setLayoutManager(new LinearLayoutManager(context));
            } else if (showType == 3) {
                list.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            } else {
                list.setLayoutManager(new GridLayoutManager(context, 2));
            }
            // The list moves with its outer scrolling container instead of scrolling on its own.
            list.setNestedScrollingEnabled(false);
            // The spacing decoration is added only once. Adding it on every rebuild would stack
            // the offsets and widen the gaps each time.
            if (list.getItemDecorationCount() == 0) {
                list.addItemDecoration(new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                        outRect.set(spacing, spacing, spacing, spacing);
                    }
                });
            }
            list.setAdapter(adapter);
        }
        // The products are replaced in place and then notified, for both a reused and a fresh
        // adapter.
        adapter.products.clear();
        if (area.getProducts() != null) {
            adapter.products.addAll(area.getProducts());
        }
        adapter.notifyDataSetChanged();
    }

    private static class ProductsAdapter extends RecyclerView.Adapter<ProductsAdapter.Holder> {
        /**
         * Fixed when the adapter is created; bind compares it to decide whether to reuse the
         * adapter.
         */
        private final int showType;
        private final List<Product> products = new ArrayList<>();

        ProductsAdapter(int showType) {
            this.showType = showType;
        }

        @Override
        public int getItemCount() {
            return products.size();
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            // Show type 1 uses the row layout; 3 and every other type use the card layout.
            View view = LayoutInflater.from(context).inflate(showType == 1
                    ? R.layout.mproduct_item_area_product_row : R.layout.mproduct_item_area_product, parent, false);
            if (showType == 3) {
                // In the horizontal row, each card gets a fixed width of 110 dp instead of its
                // layout's own width.
                view.getLayoutParams().width = ScreenUtils.dpToPx(context, 110);
            }
            return new Holder(view);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            final Product product = products.get(position);
            final Context context = holder.itemView.getContext();
            holder.title.setText(product.getTitle());
            // The price text comes from the home_price format, filled with the formatted price.
            holder.price.setText(context.getString(R.string.home_price, ScreenUtils.formatPrice(product.getPrice())));
            // The cover is requested at 160×160, with the default item image shown as the
            // placeholder and on error.
            ImageLoader.with(context).load(ImageUrlUtils.getResizedUrl(context, product.getCoverIcon(), 160, 160))
                    .placeholder(R.mipmap.def_item).error(R.mipmap.def_item).into(holder.image);
            // The listener is set again on each bind, so a recycled view opens the product it now
            // shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ProductDetailActivity.class);
                    intent.putExtra("id", product.getId());
                    context.startActivity(intent);
                }
            });
        }

        static class Holder extends RecyclerView.ViewHolder {
            final ImageView image;
            final TextView title;
            final TextView price;

            Holder(View itemView) {
                super(itemView);
                // The views are looked up once per holder instead of on every bind.
                image = (ImageView) itemView.findViewById(R.id.product_image);
                title = (TextView) itemView.findViewById(R.id.product_title);
                price = (TextView) itemView.findViewById(R.id.product_price);
            }
        }
    }
}
