/*
 * Each row's view type is its MultiplyItem's own item type. onCreateViewHolder picks a layout and
 * holder from that type, and onBindViewHolder dispatches on the holder's class. A category grid is
 * a nested RecyclerView that gets a fresh CategoryCellAdapter, with the children and level of its
 * item, each time it is bound. A tapped cell routes back through the outer adapter's openCategory
 * and its context. The items list is read in place, so callers change it and then call refresh.
 */
package com.ixdelin.mobile.module.product.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.models.MultiplyItem;
import com.ixdelin.mobile.module.common.models.ProductType;
import com.ixdelin.mobile.module.common.models.SecondCategory;
import com.ixdelin.mobile.module.common.utils.ImageLoader;
import com.ixdelin.mobile.module.common.utils.ImageUrlUtils;
import com.ixdelin.mobile.module.common.utils.ScreenUtils;
import com.ixdelin.mobile.module.common.widget.Indicator;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.activities.ProductCategoryStyle4CategoryActivity;
import com.ixdelin.mobile.module.product.activities.ProductFirstCategoryActivity;
import com.ixdelin.mobile.module.product.activities.ProductsActivity;
import com.ixdelin.mobile.module.product.helpers.BannerController;

import java.util.List;

/**
 * The mixed rows of the category pages, one MultiplyItem each by its item type: 0 a banner
 * carousel, 1 a grid of categories, 2 a product, 3 a category header, 6 the end-of-list row and
 * 7 a spacer. A tapped category opens by the grid's level: level 1 (first-level categories that
 * hold products) their product list with sort and filter, level 2 (second-level categories of
 * the mixed style 4 list) their third-level pages when they have a third level, and any other
 * its product list.
 */
public class MultiplyItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * These values must match MultiplyItem.getItemType(), because getItemViewType returns that
     * value unchanged. Types 4 and 5 have no case of their own and, like 7, get the spacer layout.
     */
    public static final int TYPE_BANNER = 0;
    public static final int TYPE_CATEGORIES = 1;
    public static final int TYPE_PRODUCT = 2;
    public static final int TYPE_HEADER = 3;
    public static final int TYPE_FOOTER = 6;
    public static final int TYPE_SPACE = 7;

    private final Context context;
    private final List<MultiplyItem> items;
    /**
     * Set once at construction and read only by BannerHolder, to size the pager.
     */
    private final boolean largeBanner;

    public MultiplyItemAdapter(Context context, List<MultiplyItem> items) {
        this(context, items, false);
    }

    /** largeBanner: the banner rows are drawn taller. */
    public MultiplyItemAdapter(Context context, List<MultiplyItem> items, boolean largeBanner) {
        this.context = context;
        this.items = items;
        this.largeBanner = largeBanner;
    }

    /**
     * A whole-list notify: callers change the shared items list and then call this.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Because the item type doubles as the view type, RecyclerView recycles a holder only
        // between rows of the same type.
        return items.get(position).getItemType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        switch (viewType) {
            case TYPE_BANNER:
                return new BannerHolder(inflater.inflate(R.layout.mproduct_item_category_banner, parent, false));
            case TYPE_CATEGORIES:
                return new CategoriesHolder(inflater.inflate(R.layout.mproduct_item_category_grid, parent, false));
            case TYPE_PRODUCT:
                // Product rows reuse ProductAdapter's holder and its bind method.
                return new ProductAdapter.ProductHolder(inflater.inflate(R.layout.mproduct_item_category_product, parent, false));
            case TYPE_HEADER:
                return new SimpleHolder(inflater.inflate(R.layout.mproduct_item_category_header, parent, false));
            case TYPE_FOOTER:
                return new SimpleHolder(inflater.inflate(R.layout.mproduct_item_category_footer, parent, false));
            default:
                // Every type without a case here, including TYPE_SPACE, gets the spacer layout.
                return new SimpleHolder(inflater.inflate(R.layout.mproduct_item_category_space, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MultiplyItem item = items.get(position);
        // Dispatch is by holder class. Headers, footers and spacers all use SimpleHolder, so the
        // header branch also checks the item type, and footer and spacer rows bind nothing.
        if (holder instanceof BannerHolder) {
            ((BannerHolder) holder).controller.setBanners(item.getBannerList());
        } else if (holder instanceof CategoriesHolder) {
            ((CategoriesHolder) holder).bind(item);
        } else if (holder instanceof ProductAdapter.ProductHolder) {
            ((ProductAdapter.ProductHolder) holder).bind(item.getProduct(), false);
        } else if (item.getItemType() == TYPE_HEADER && item.getSecondCategory() != null) {
            ((TextView) holder.itemView.findViewById(R.id.title)).setText(item.getSecondCategory().getName());
        }
    }

    /** Opens a tapped category by the level of the grid it sits in. */
    private void openCategory(SecondCategory category, int level) {
        // For example, level 1 opens the first-category page. Level 2 with at least one child
        // opens the style 4 page. Level 2 with null or empty children, or any other level such as
        // 0 or 3, falls through to ProductsActivity.
        if (level == 1) {
            ProductFirstCategoryActivity.start(context, category.getId(), category.getName());
        } else if (level == 2 && category.getChildren() != null && !category.getChildren().isEmpty()) {
            ProductCategoryStyle4CategoryActivity.start(context, category.getId(), category.getName());
        } else {
            // The product list receives the category under the "id" and "title" extras.
            Intent intent = new Intent(context, ProductsActivity.class);
            intent.putExtra("id", category.getId());
            intent.putExtra("title", category.getName());
            context.startActivity(intent);
        }
    }

    static class SimpleHolder extends RecyclerView.ViewHolder {
        SimpleHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * An inner class because it reads the adapter's context and largeBanner.
     */
    class BannerHolder extends RecyclerView.ViewHolder {
        final BannerController controller;

        BannerHolder(View itemView) {
            super(itemView);
            ViewPager pager = (ViewPager) itemView.findViewById(R.id.head_view_pager);
            Indicator indicator = (Indicator) itemView.findViewById(R.id.head_indicator_layout);
            ViewGroup.LayoutParams params = pager.getLayoutParams();
            // The pager's height is a fraction of the screen width. A width of 1000 gives about
            // 300, or about 450 with largeBanner, and the cast drops any fraction.
            params.height = (int) (ScreenUtils.getScreenWidth(context) * (largeBanner ? 0.45f : 0.3f));
            pager.setLayoutParams(params);
            // One controller per holder. It is reused when the holder is rebound, and each bind
            // passes it that item's banner list.
            controller = new BannerController(context, pager, indicator);
        }
    }

    /**
     * An inner class so that its grid and cell adapter share the outer context and reach
     * openCategory.
     */
    class CategoriesHolder extends RecyclerView.ViewHolder {
        final RecyclerView grid;

        CategoriesHolder(View itemView) {
            super(itemView);
            grid = (RecyclerView) itemView.findViewById(R.id.recycler_view);
            // Fixed at three columns. Nested scrolling is off so that the grid does not take part
            // in the outer list's nested scrolling.
            grid.setLayoutManager(new GridLayoutManager(context, 3));
            grid.setNestedScrollingEnabled(false);
        }

        void bind(MultiplyItem item) {
            // A new cell adapter on every bind carries this item's level, so a recycled grid opens
            // categories by the level of the item now bound to it.
            grid.setAdapter(new CategoryCellAdapter(item.getChildren(), item.getItemTypeLevel()));
        }
    }

    /** The cells of one category grid: picture (the category's own, if any) and name. */
    class CategoryCellAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * May be null, in which case getItemCount reports 0.
         */
        private final List<SecondCategory> categories;
        private final int level;

        CategoryCellAdapter(List<SecondCategory> categories, int level) {
            this.categories = categories;
            this.level = level;
        }

        @Override
        public int getItemCount() {
            return categories == null ? 0 : categories.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SimpleHolder(LayoutInflater.from(context).inflate(R.layout.mproduct_item_category_cell, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final SecondCategory category = categories.get(position);
            ((TextView) holder.itemView.findViewById(R.id.name)).setText(category.getName());
            ImageView iconView = (ImageView) holder.itemView.findViewById(R.id.icon);
            // Only ProductType categories carry a banner icon. Any other SecondCategory is treated
            // like an empty icon.
            String icon = category instanceof ProductType ? ((ProductType) category).getBannerIcon() : null;
            // With no icon, the placeholder is set directly, so a recycled cell does not keep the
            // previous category's picture.
            if (TextUtils.isEmpty(icon)) {
                iconView.setImageResource(R.mipmap.ic_category_placeholder);
            } else {
                // The icon path goes through ImageUrlUtils.getFullUrl, and the same placeholder
                // shows while the image loads and if it fails.
                ImageLoader.with(context).load(ImageUrlUtils.getFullUrl(icon)).placeholder(R.mipmap.ic_category_placeholder)
                        .error(R.mipmap.ic_category_placeholder).into(iconView);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the level captured when this cell adapter was built, not one read at
                    // tap time.
                    openCategory(category, level);
                }
            });
        }
    }
}
