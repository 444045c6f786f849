/*
 * Maps each home area in the shared list to one row. The row's view type comes from the area's
 * class and its recommend-area key, and each type inflates its own layout. On bind, banner
 * carousels go through a BannerController kept on the holder, and adverts and articles are rebuilt
 * as child views. Quick entries go through a nested five-column grid adapter, and product areas go
 * through one ProductAreaRenderer created on the first create call. Binding position 0 also sets
 * the toolbar background's visibility, and areas of any unmatched class get a zero-height row.
 */
package com.ixdelin.mobile.module.product.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.models.Cms;
import com.ixdelin.mobile.module.common.models.NewBanner;
import com.ixdelin.mobile.module.common.utils.ImageLoader;
import com.ixdelin.mobile.module.common.utils.ImageUrlUtils;
import com.ixdelin.mobile.module.common.utils.ScreenUtils;
import com.ixdelin.mobile.module.common.widget.Indicator;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.activities.DetailWebviewActivity;
import com.ixdelin.mobile.module.product.activities.ProductListFromHomeActivity;
import com.ixdelin.mobile.module.product.activities.ProductsActivity;
import com.ixdelin.mobile.module.product.helpers.BannerController;
import com.ixdelin.mobile.module.product.helpers.ProductAreaRenderer;
import com.ixdelin.mobile.module.product.models.Area;
import com.ixdelin.mobile.module.product.models.ArticleArea;
import com.ixdelin.mobile.module.product.models.BannerArea;
import com.ixdelin.mobile.module.product.models.ProductArea;
import com.ixdelin.mobile.module.product.models.Quick;
import com.ixdelin.mobile.module.product.models.QuickArea;

import java.util.ArrayList;
import java.util.List;

/**
 * The home page's areas, one row each: banner carousels (top banner, roll adverts), a row of
 * adverts, the quick menu, articles, product areas, and last the paged "home_bottom" products
 * with their footer (load_more_footer).
 */
public class ProductAreaAdapter extends RecyclerView.Adapter<ProductAreaAdapter.AreaHolder> {
    /**
     * TYPE_OTHER is the fallback for an Area subclass that getItemViewType does not match; it is
     * drawn as an empty, zero-height row.
     */
    private static final int TYPE_OTHER = 0;
    private static final int TYPE_BANNER = 1;
    private static final int TYPE_ADVERT = 2;
    private static final int TYPE_QUICK = 3;
    private static final int TYPE_ARTICLE = 4;
    private static final int TYPE_PRODUCTS = 5;
    private static final int TYPE_BOTTOM = 6;

    /**
     * Held by reference from the constructor, so the caller changes this list and must call a
     * notify method for the change to show.
     */
    private final List<Area> areas;
    /**
     * Shared by every product and bottom row; built on the first onCreateViewHolder because its 5
     * dp spacing needs a Context.
     */
    private ProductAreaRenderer productAreaRenderer;
    /**
     * Optional; while null, binding position 0 leaves the toolbar background untouched.
     */
    private View toolbarBgView;

    public ProductAreaAdapter(List<Area> areas) {
        this.areas = areas;
    }

    /** The block behind the toolbar: it shows while the first area is the top banner. */
    public void setToolbarBgView(View toolbarBgView) {
        this.toolbarBgView = toolbarBgView;
        // Rebinding everything makes position 0 bind again, and that bind is where this view's
        // visibility is set.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return areas.size();
    }

    @Override
    public int getItemViewType(int position) {
        Area area = areas.get(position);
        if (area instanceof BannerArea) {
            // A BannerArea keyed "advertising" becomes a static row of adverts; every other banner
            // area, topBanner included, becomes a swiping carousel.
            return "advertising".equals(area.getRecommendArea()) ? TYPE_ADVERT : TYPE_BANNER;
        } else if (area instanceof QuickArea) {
            return TYPE_QUICK;
        } else if (area instanceof ArticleArea) {
            return TYPE_ARTICLE;
        } else if (area instanceof ProductArea) {
            // Only the "home_bottom" product area gets the layout with the load-more footer; all
            // other product areas share the plain area layout.
            return "home_bottom".equals(area.getRecommendArea()) ? TYPE_BOTTOM : TYPE_PRODUCTS;
        }
        return TYPE_OTHER;
    }

    @Override
    public AreaHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        // Created once and then reused for every later holder, so the 5 dp value is taken from the
        // first parent's context.
        if (productAreaRenderer == null) {
            productAreaRenderer = new ProductAreaRenderer(ScreenUtils.dpToPx(context, 5));
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        switch (viewType) {
            case TYPE_BANNER:
                return new AreaHolder(inflater.inflate(R.layout.mproduct_item_home_banner, parent, false));
            case TYPE_ADVERT:
                return new AreaHolder(inflater.inflate(R.layout.mproduct_item_home_advert, parent, false));
            case TYPE_QUICK:
                return new AreaHolder(inflater.inflate(R.layout.mproduct_item_home_quick, parent, false));
            case TYPE_ARTICLE:
                return new AreaHolder(inflater.inflate(R.layout.mproduct_item_home_article, parent, false));
            case TYPE_PRODUCTS:
                return new AreaHolder(inflater.inflate(R.layout.mproduct_item_product_area, parent, false));
            case TYPE_BOTTOM:
                return new AreaHolder(inflater.inflate(R.layout.mproduct_item_home_bottom, parent, false));
            default:
                // An unknown area still needs a holder; a full-width view of height 0 keeps
                // positions aligned with the list while showing nothing.
                View view = new View(context);
                view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
                return new AreaHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(AreaHolder holder, int position) {
        Area area = areas.get(position);
        // Only the first row decides. With areas [topBanner carousel, quick] the background shows;
        // with [quick, ...] it is hidden. The check runs whenever position 0 is bound, so it is
        // reapplied when that row scrolls back into view.
        if (position == 0 && toolbarBgView != null) {
            toolbarBgView.setVisibility(area instanceof BannerArea && "topBanner".equals(area.getRecommendArea()) ? View.VISIBLE : View.GONE);
        }
        switch (getItemViewType(position)) {
            case TYPE_BANNER:
                // The controller is stored on the holder, so a recycled carousel row keeps its
                // pager and indicator wiring and only swaps the banner list.
                if (holder.bannerController == null) {
                    holder.bannerController = new BannerController(holder.itemView.getContext(),
                            (ViewPager) holder.itemView.findViewById(R.id.head_view_pager),
                            (Indicator) holder.itemView.findViewById(R.id.head_indicator_layout));
                }
                holder.bannerController.setBanners(((BannerArea) area).getBanners());
                break;
            case TYPE_ADVERT:
                // These casts need the root view of the advert, quick and article layouts to be a
                // LinearLayout, a RecyclerView and a LinearLayout; otherwise binding throws
                // ClassCastException.
                bindAdverts((LinearLayout) holder.itemView, ((BannerArea) area).getBanners());
                break;
            case TYPE_QUICK:
                bindQuicks((RecyclerView) holder.itemView, ((QuickArea) area).getQuicks());
                break;
            case TYPE_ARTICLE:
                bindArticles((LinearLayout) holder.itemView, ((ArticleArea) area).getArticles());
                break;
            case TYPE_PRODUCTS:
                productAreaRenderer.bind(holder.itemView, (ProductArea) area);
                break;
            case TYPE_BOTTOM:
                productAreaRenderer.bind(holder.itemView, (ProductArea) area);
                ((TextView) holder.itemView.findViewById(R.id.load_more_footer)).setText(R.string.home_load_more);
                break;
            default:
                break;
        }
    }

    /** The adverts side by side, each opening its banner's target. */
    private void bindAdverts(LinearLayout layout, List<NewBanner> banners) {
        final Context context = layout.getContext();
        // Cleared first because a recycled advert row still holds the image views of the area it
        // showed before.
        layout.removeAllViews();
        int margin = ScreenUtils.dpToPx(context, 2);
        for (final NewBanner banner : banners) {
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Width 0 with weight 1 splits the row evenly: three adverts each get a third of the
            // width, less the 2 dp margin on every side.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            params.setMargins(margin, margin, margin, margin);
            layout.addView(imageView, params);
            // The def_item picture shows while loading and also stays in place if the image fails.
            ImageLoader.with(context).load(ImageUrlUtils.getFullUrl(banner.getImageUrl()))
                    .placeholder(R.mipmap.def_item).error(R.mipmap.def_item).into(imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The final loop variable is captured, so each image opens its own banner.
                    BannerController.open(context, banner);
                }
            });
        }
    }

    private void bindQuicks(RecyclerView list, List<Quick> quicks) {
        // Reuses the QuickAdapter already installed on a recycled quick row, so the layout manager
        // and adapter are set only once per view.
        QuickAdapter adapter = list.getAdapter() instanceof QuickAdapter ? (QuickAdapter) list.getAdapter() : null;
        if (adapter == null) {
            adapter = new QuickAdapter();
            // Five columns: seven entries fill one row of five and a second row of two. Nested
            // scrolling is turned off so the home list does the scrolling.
            list.setLayoutManager(new GridLayoutManager(list.getContext(), 5));
            list.setNestedScrollingEnabled(false);
            list.setAdapter(adapter);
        }
        // The entries are copied into the adapter's own list, so later changes to the area's list
        // do not reach the grid until the next bind.
        adapter.quicks.clear();
        adapter.quicks.addAll(quicks);
        adapter.notifyDataSetChanged();
    }

    /** The article titles, each opening the article's content. */
    private void bindArticles(LinearLayout layout, List<Cms> articles) {
        final Context context = layout.getContext();
        // Cleared so a recycled article row does not keep the titles of an earlier area.
        layout.removeAllViews();
        int padding = ScreenUtils.dpToPx(context, 8);
        for (final Cms article : articles) {
            TextView titleView = new TextView(context);
            titleView.setText(article.getTitle());
            titleView.setTextColor(context.getResources().getColor(R.color.home_text));
            titleView.setPadding(0, padding, 0, padding);
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, DetailWebviewActivity.class);
                    // The article's content goes along as the "content" extra.
                    intent.putExtra("content", article.getContent());
                    context.startActivity(intent);
                }
            });
            layout.addView(titleView);
        }
    }

    /**
     * Grid adapter for one quick row; only bindQuicks fills its list and notifies it.
     */
    private static class QuickAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<Quick> quicks = new ArrayList<>();

        @Override
        public int getItemCount() {
            return quicks.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.mproduct_item_home_quick_entry, parent, false)) {
            };
        }

        /** A quick entry opens its category's products, or else its recommend area's list. */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final Quick quick = quicks.get(position);
            final Context context = holder.itemView.getContext();
            ((TextView) holder.itemView.findViewById(R.id.quick_title)).setText(quick.getTitle());
            // The icon URL is requested at 40 by 40 through ImageUrlUtils, with def_item shown
            // while loading and on error.
            ImageLoader.with(context).load(ImageUrlUtils.getResizedUrl(context, quick.getIcon(), 40, 40))
                    .placeholder(R.mipmap.def_item).error(R.mipmap.def_item)
                    .into((ImageView) holder.itemView.findViewById(R.id.quick_icon));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent;
                    // A positive category id wins. An entry with category id 12 opens
                    // ProductsActivity for 12; with 0 or less, it opens the list for its
                    // recommend-area key.
                    if (quick.getCategoryId() > 0) {
                        intent = new Intent(context, ProductsActivity.class);
                        intent.putExtra("id", quick.getCategoryId());
                    } else {
                        intent = new Intent(context, ProductListFromHomeActivity.class);
                        intent.putExtra("area_key", quick.getRecommendArea());
                    }
                    // The entry's title goes to both screens.
                    intent.putExtra("title", quick.getTitle());
                    context.startActivity(intent);
                }
            });
        }
    }

    /**
     * bannerController stays null on every row that is not a carousel.
     */
    static class AreaHolder extends RecyclerView.ViewHolder {
        BannerController bannerController;

        AreaHolder(View itemView) {
            super(itemView);
        }
    }
}
