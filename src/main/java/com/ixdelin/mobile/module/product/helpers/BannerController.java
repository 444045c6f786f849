/*
 * Turns a list of banners into pages of a ViewPager and keeps a dot indicator on the page in view.
 * setBanners copies the given list into the controller's own list. The pager adapter reads that
 * list for its page count and its pages. Each page is an ImageView that loads the banner's image
 * and calls open when tapped. open is static and needs no controller, so other screens can follow
 * a banner link by the same rules.
 */
package com.ixdelin.mobile.module.product.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixdelin.mobile.module.common.models.NewBanner;
import com.ixdelin.mobile.module.common.utils.ImageLoader;
import com.ixdelin.mobile.module.common.utils.ImageUrlUtils;
import com.ixdelin.mobile.module.common.utils.LinkHandler;
import com.ixdelin.mobile.module.common.utils.ToastUtil;
import com.ixdelin.mobile.module.common.widget.Indicator;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.activities.ProductsActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows banners in a ViewPager with a dot Indicator. Tapping a banner follows its link:
 * "product/&lt;id&gt;" opens the product, "category/&lt;id&gt;" the category's products, any other
 * link goes through LinkHandler.
 */
public class BannerController {
    private final Context context;
    private final ViewPager viewPager;
    private final Indicator indicator;
    /**
     * The controller's own copy of the banners. The adapter reads only this list, and only
     * setBanners changes it.
     */
    private final List<NewBanner> banners = new ArrayList<>();
    private final PagerAdapter adapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return banners.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its ImageView itself, so matching is by identity.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final NewBanner banner = banners.get(position);
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setContentDescription(banner.getTitle());
            ImageLoader.with(context).load(ImageUrlUtils.getFullUrl(banner.getImageUrl()))
                    .placeholder(R.mipmap.def_item).error(R.mipmap.def_item).into(imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    open(context, banner);
                }
            });
            // The page view has to be added to the container here, because the pager does not add
            // it.
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes notifyDataSetChanged rebuild all pages. Without
            // this, a new banner list could leave an old image showing at a position the pager
            // kept.
            return POSITION_NONE;
        }
    };

    public BannerController(Context context, ViewPager viewPager, Indicator indicator) {
        this.context = context;
        this.viewPager = viewPager;
        this.indicator = indicator;
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The indicator is optional; when it is null, only the pager moves.
                if (BannerController.this.indicator != null) {
                    BannerController.this.indicator.setCurrent(position);
                }
            }
        });
    }

    public void setBanners(List<NewBanner> list) {
        banners.clear();
        // A null list leaves the pager empty, with a count of 0.
        if (list != null) {
            banners.addAll(list);
        }
        adapter.notifyDataSetChanged();
        // Jumps to the first page without animation, since the old position may not exist in the
        // new list.
        viewPager.setCurrentItem(0, false);
        if (indicator != null) {
            // The indicator gets the new count before its current dot is reset to 0, so the dots
            // match the pages.
            indicator.setCount(banners.size());
            indicator.setCurrent(0);
        }
    }

    /** Follows a banner's link (used by the home tab's advert rows too). */
    public static void open(Context context, NewBanner banner) {
        String link = banner.getLink();
        // A null or empty link makes tapping the banner do nothing.
        if (TextUtils.isEmpty(link)) {
            return;
        }
        Intent intent = null;
        if (link.startsWith("product/")) {
            // For "product/42" this builds a view intent on the app's own scheme and passes "42"
            // as the id. setPackage keeps the intent inside this app.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.app_id) + "://module.product.detail"));
            intent.setPackage(context.getPackageName());
            intent.putExtra("id", link.substring("product/".length()));
        } else if (link.startsWith("category/")) {
            intent = new Intent(context, ProductsActivity.class);
            intent.putExtra("id", link.substring("category/".length()));
            intent.putExtra("title", banner.getTitle());
            intent.putExtra("banner", true);
        } else if (context instanceof Activity) {
            LinkHandler.handleLink((Activity) context, link, banner.getTitle());
            return;
        }
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        }
        // Android requires a new task when an activity is started from a context that is not an
        // Activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtil.log("no screen for banner link " + link);
        }
    }
}
