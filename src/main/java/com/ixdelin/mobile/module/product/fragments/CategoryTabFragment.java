/*
 * Shows one category as a header of up to 5 banners above a tab bar and a pager, with one page per
 * second-level category. Loading runs banners first and then categories (loadBanners,
 * onBannersLoaded, loadCategories, updateTabs). The loading flag keeps the two requests in order,
 * and updateTabs clears it. Each category gets a CategoryProductFragment page if it carries
 * products, otherwise a CategoryDetailFragment page. The tab bar, the pager and a pop-up grid of
 * category names all move through selectedIndex and keep one another in step, and sign-in or
 * sign-out events rerun the load through refresh.
 */
package com.ixdelin.mobile.module.product.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.adapters.CategoryPagerAdapter;
import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.base.BaseFragment;
import com.ixdelin.mobile.module.common.utils.ScreenUtils;
import com.ixdelin.mobile.module.common.models.AMEvent;
import com.ixdelin.mobile.module.common.models.NewBanner;
import com.ixdelin.mobile.module.common.models.SecondCategory;
import com.ixdelin.mobile.module.common.widget.AutoNextLineLayout;
import com.ixdelin.mobile.module.common.widget.Indicator;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.api.ProductApi2;
import com.ixdelin.mobile.module.product.helpers.BannerController;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 分类标签页Fragment
 */

public class CategoryTabFragment extends BaseFragment {

    private View rootView;
    private View emptyView;
    /**
     * Shown during a load that refresh did not start; updateTabs hides it.
     */
    private View progressBar;
    /**
     * Container of the banner area; updateBanners hides it when there are no banners.
     */
    private RelativeLayout typeLayout;
    private RelativeLayout bannerLayout;
    private ViewPager headViewPager;
    private Indicator headIndicator;
    /**
     * Fills headViewPager and headIndicator from the banner list.
     */
    BannerController bannerController;
    private RelativeLayout categoryLayout;
    private TabLayout tabLayout;
    private View arrowLayout;
    private ImageView arrowImage;
    private ViewPager viewPager;
    private CategoryPagerAdapter pagerAdapter;
    private List<NewBanner> banners = new ArrayList<>();
    /**
     * Categories from the last non-null response; a failed request or a null result leaves the
     * earlier list in place.
     */
    private List<SecondCategory> secondCategories;
    private boolean refreshing;
    private boolean loading = false;
    /**
     * Child pages handed to pagerAdapter; updateTabs refills it in the same order as the tabs.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private int categoryId;
    private Context context;
    /**
     * Position of the current tab and page, -1 before any is chosen; the popup highlights the
     * entry at this index.
     */
    private int selectedIndex = -1;
    /**
     * The sign-in and sign-out events already shown (at first those posted before this fragment
     * was made), so a later onStart does not refresh for them again.
     */
    private Object shownLogined = EventBus.getDefault().getStickyEvent(AMEvent.Logined.class);
    private Object shownLoginOut = EventBus.getDefault().getStickyEvent(AMEvent.LoginOut.class);


    public static CategoryTabFragment newInstance(int categoryId) {
        CategoryTabFragment fragment = new CategoryTabFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("categoryID", categoryId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            categoryId = getArguments().getInt("categoryID");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        // Inflated once and reused, so initViews and the first load run only on the first call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.mproduct_fragment_category_detail_style2, container, false);
            initViews(rootView);
        }
        return rootView;
    }

    private void initViews(View rootView) {
        typeLayout = (RelativeLayout) rootView.findViewById(R.id.type_layout);
        bannerLayout = (RelativeLayout) rootView.findViewById(R.id.banner_layout);
        headViewPager = (ViewPager) rootView.findViewById(R.id.head_view_pager);
        headIndicator = (Indicator) rootView.findViewById(R.id.head_indicator_layout);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) headViewPager.getLayoutParams();
        // The banner pager is (screen width − 106dp) × 0.45 tall. For example, on a
        // 1080-pixel-wide screen where 106dp is 318 pixels, (1080 − 318) × 0.45 = 342.9, which is
        // cast to 342.
        int headHeight = (int) ((ScreenUtils.getScreenWidth(context) - ScreenUtils.dpToPx(context, 106)) * 0.45f);
        params.height = headHeight;
        headViewPager.setLayoutParams(params);
        categoryLayout = (RelativeLayout) rootView.findViewById(R.id.rl_category);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
        tabLayout.setTabTextColors(getResources().getColor(R.color.r_color_major), getResources().getColor(R.color.text_color_high_light));
        tabLayout.setSelectedTabIndicatorColor(Color.WHITE);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // A tap moves the pager; onPageSelected then sets selectedIndex again and scrolls
                // the tab strip.
                selectedIndex = tab.getPosition();
                viewPager.setCurrentItem(selectedIndex, true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        arrowLayout = rootView.findViewById(R.id.ll_arrow);
        arrowImage = (ImageView) rootView.findViewById(R.id.iv_arrow);
        arrowImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCategoryPopup();
            }
        });
        viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        pagerAdapter = new CategoryPagerAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                selectedIndex = position;
                // setScrollPosition moves the tab strip and indicator without selecting a tab, so
                // swipes update the tab bar without the tab listener firing back into the pager.
                tabLayout.setScrollPosition(selectedIndex, 0, true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        bannerController = new BannerController(context, headViewPager, headIndicator);
        emptyView = rootView.findViewById(R.id.empty);
        progressBar = rootView.findViewById(R.id.progress_bar);
        // Starts the first load: banners, then categories.
        loadBanners();
    }

    private void updateBanners() {
        // With no banners, the whole banner area is hidden.
        if (banners.isEmpty()) {
            typeLayout.setVisibility(View.GONE);
        } else {
            typeLayout.setVisibility(View.VISIBLE);
            bannerController.setBanners(banners);
        }
    }

    //加载分类Banner
    private void loadBanners() {
        if (loading) {
            return;
        }
        loading = true;
        // The spinner is shown only for a load not started by refresh.
        if (!refreshing) {
            progressBar.setVisibility(View.VISIBLE);
        }
        ProductApi2.getInstance().getCategoryBanners(String.valueOf(categoryId), new ApiCallbacks.ApiCallback<List<NewBanner>>() {
            @Override
            public void onSuccess(List<NewBanner> result) {
                banners.clear();
                if (result != null && !result.isEmpty()) {
                    // At most 5 banners are kept: 7 returned banners keep the first 5, and 2 keep
                    // both.
                    if (result.size() >= 5) {
                        banners.addAll(result.subList(0, 5));
                    } else {
                        banners.addAll(result);
                    }
                }
                onBannersLoaded();
            }

            @Override
            public void onFail(Throwable e) {
                banners.clear();
                onBannersLoaded();
            }
        });
    }

    private void onBannersLoaded() {
        // Cleared before loadCategories, which would otherwise return at its own guard.
        loading = false;
        updateBanners();
        loadCategories();
    }

    //加载二级分类

    private void loadCategories() {
        if (loading) {
            return;
        }
        loading = true;
        ProductApi2.getInstance().getSecondCategories(String.valueOf(categoryId), new ApiCallbacks.ApiCallback<SecondCategory>() {
            @Override
            public void onSuccess(SecondCategory result) {
                // A null result keeps the previous categories.
                if (result != null) {
                    secondCategories = result.getSecondary();
                }
                updateTabs();
            }

            @Override
            public void onFail(Throwable e) {
                updateTabs();
            }
        });
    }

    private void updateTabs() {
        loading = false;
        progressBar.setVisibility(View.GONE);
        refreshing = false;
        // The empty view shows only when there are neither banners nor categories. With banners
        // but no categories, neither branch runs, so the empty view and any earlier tabs stay as
        // they were.
        if (banners.isEmpty() && (secondCategories == null || secondCategories.isEmpty())) {
            emptyView.setVisibility(View.VISIBLE);
        } else if (secondCategories != null && secondCategories.size() > 0) {
            emptyView.setVisibility(View.GONE);
            // A refresh (after a sign-in or sign-out) rebuilds the tabs and pages instead of
            // appending them a second time.
            tabLayout.removeAllTabs();
            fragments.clear();
            for (SecondCategory category : secondCategories) {
                tabLayout.addTab(tabLayout.newTab().setText(category.getName()));
                // A category that carries products gets a product list with no sub-categories or
                // large banner; any other category gets a CategoryDetailFragment.
                if (category.getProducts() != null && category.getProducts().size() > 0) {
                    fragments.add(CategoryProductFragment.newInstance(category.getId(), false, false));
                } else {
                    fragments.add(CategoryDetailFragment.newInstance(category.getId()));
                }
            }
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void refresh() {
        // Ignored while a load is running; setting refreshing also keeps the progress bar hidden
        // for this load.
        if (refreshing || loading) {
            return;
        }
        refreshing = true;
        loadBanners();
    }

    private void showCategoryPopup() {
        // There is nothing to show until categories have loaded.
        if (secondCategories == null || secondCategories.isEmpty()) {
            return;
        }
        View contentView = View.inflate(getActivity(), R.layout.mproduct_view_category_popup, null);
        // The popup is focusable and fills the screen; taps on its root or empty area dismiss it.
        final PopupWindow popup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popup.setOutsideTouchable(true);
        popup.setTouchable(true);
        // The arrow points up while the popup is open and is turned back in the dismiss listener,
        // however the popup closes.
        arrowImage.setRotation(180f);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                arrowImage.setRotation(0f);
            }
        });
        AutoNextLineLayout nextLineLayout = (AutoNextLineLayout) contentView.findViewById(R.id.auto_next_layout);
        int padding = ScreenUtils.dpToPx(context, 6);
        for (int i = 0; i < secondCategories.size(); i++) {
            SecondCategory category = secondCategories.get(i);
            final TextView textView = new TextView(getContext());
            textView.setPadding(padding, padding, padding, padding);
            textView.setText(category.getName());
            textView.setTextSize(14);
            // The tag keeps the category index, so the click handler knows which page to open.
            textView.setTag(i);
            if (selectedIndex == i) {
                textView.setBackgroundResource(R.drawable.btn_normal_hight_light);
                textView.setTextColor(getResources().getColor(R.color.text_color_high_light));
            } else {
                textView.setBackgroundResource(R.drawable.btn_order_normal);
                textView.setTextColor(getResources().getColor(R.color.text_color_black));
            }
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedIndex = (int) textView.getTag();
                    // Moving the pager fires onPageSelected, which scrolls the tab bar to match.
                    viewPager.setCurrentItem(selectedIndex, true);
                    popup.dismiss();
                }
            });
            nextLineLayout.addView(textView);
        }
        contentView.findViewById(R.id.ll_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
        contentView.findViewById(R.id.empty).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
        // Below Android N the popup drops down with full-screen height. From N on, its height is
        // first set to the space under the category bar: for example 1920 − 400 = 1520 pixels when
        // the bar ends at 400.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            popup.showAsDropDown(categoryLayout);
        } else {
            final Rect rect = new Rect();
            categoryLayout.getGlobalVisibleRect(rect);
            int height = categoryLayout.getResources().getDisplayMetrics().heightPixels;
            popup.setHeight(height - rect.bottom);
            popup.showAsDropDown(categoryLayout);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The fragment is registered only between onStart and onStop. Because the subscribers are
        // sticky, a login or logout posted while stopped is delivered on the next registration and
        // triggers a refresh then (once: it is delivered again on each later registration).
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onLoginedEvent(AMEvent.Logined event) {
        // The sticky event is compared by reference with the last one shown, so a redelivery on
        // each onStart refreshes only once, and an event posted before the fragment was made never
        // does.
        AMEvent.Logined loginEvent = EventBus.getDefault().getStickyEvent(AMEvent.Logined.class);
        if (loginEvent != null && loginEvent != shownLogined) {
            shownLogined = loginEvent;
            refresh();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onLoginOutEvent(AMEvent.LoginOut event) {
        // Same rule as onLoginedEvent, tracked separately for sign-out.
        AMEvent.LoginOut loginOutEvent = EventBus.getDefault().getStickyEvent(AMEvent.LoginOut.class);
        if (loginOutEvent != null && loginOutEvent != shownLoginOut) {
            shownLoginOut = loginOutEvent;
            refresh();
        }
    }
}
