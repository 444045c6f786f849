/*
 * Shows the products of one first-level category as one ProductListFragment per second-level
 * category, fetched once from ProductApi2 and paged in a ViewPager. The fragments list is shared
 * by the pager adapter, the tab navigator's count, the grid/list toggle and sorting. It must be
 * filled before the navigator and the adapter are notified, or no pages or tabs appear. A static
 * config value chooses between a swipeable tab strip with a wrap-around category popup and a fixed
 * pager driven by category and sort list popups. currentCategoryIndex and currentOrderIndex
 * remember the choices so each popup can highlight the current one.
 */
package com.ixdelin.mobile.module.product.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.AppConfigManager;
import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.listeners.OnItemClickListener;
import com.ixdelin.mobile.module.common.models.Level;
import com.ixdelin.mobile.module.common.models.SecondCategory;
import com.ixdelin.mobile.module.common.utils.LocalStore;
import com.ixdelin.mobile.module.common.utils.PreferenceUtils;
import com.ixdelin.mobile.module.common.utils.ScreenUtils;
import com.ixdelin.mobile.module.common.widget.AutoNextLineLayout;
import com.ixdelin.mobile.module.common.widget.NoScrollViewPager;
import com.ixdelin.mobile.module.common.widget.magicindicator.MagicIndicator;
import com.ixdelin.mobile.module.common.widget.magicindicator.ViewPagerHelper;
import com.ixdelin.mobile.module.common.widget.magicindicator.ScaleTransitionPagerTitleView;
import com.ixdelin.mobile.module.common.widget.magicindicator.buildins.UIUtil;
import com.ixdelin.mobile.module.common.widget.magicindicator.buildins.commonnavigator.CommonNavigator;
import com.ixdelin.mobile.module.common.widget.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import com.ixdelin.mobile.module.common.widget.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import com.ixdelin.mobile.module.common.widget.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import com.ixdelin.mobile.module.common.widget.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.api.ProductApi2;
import com.ixdelin.mobile.module.product.fragments.ProductListFragment;
import com.ixdelin.mobile.module.product.helpers.CartBadgeUpdater;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the products of each second-level category under one first-level category, with one
 * ProductListFragment per pager page. With AppConfigManager.thirdCategoryLayoutStyle == 1 it shows a
 * category/sort bar and a fixed pager; otherwise it shows a swipeable tab strip.
 */
public class ProductCategoryStyle4CategoryActivity extends BaseProductActivity implements View.OnClickListener {
    /**
     * Holds this activity for the anonymous listeners and helper calls; initialize assigns it
     * before initToolbar and initViews, both of which read it.
     */
    private Activity activity;
    /**
     * Cart badge, found in initToolbar and refreshed by refreshCartCount on every resume.
     */
    private Button cartNumButton;
    //此商品分类的一级分类id
    private int categoryId;
    /**
     * Stays null until onResume finds a positive integer id under "level" in LocalStore; after
     * that it is never replaced.
     */
    private Level level;

    private MagicIndicator tabIndicator;
    private NoScrollViewPager viewPager;
    private CategoryPagerAdapter pagerAdapter;
    /**
     * The same list instance is handed to CategoryPagerAdapter, so adding to it and notifying is
     * how pages appear; entry i is built from secondCategories entry i.
     */
    private List<ProductListFragment> fragments = new ArrayList<>();
    /**
     * Mirrors the persisted "products_layout"/"grid" preference and is flipped by the layout
     * switch.
     */
    private boolean isGridLayout;
    private List<SecondCategory> secondCategories;
    /**
     * True while a second-category request is in flight, so loadSecondCategories ignores repeat
     * calls until onCategoriesLoaded clears it.
     */
    private boolean loading = false;

    private RelativeLayout categoryLayout;
    private ImageView layoutSwitch;
    private ImageView arrowIcon;
    private View sortLayout;
    private View categoryButtonLayout;
    private View orderLayout;

    /**
     * Index into secondCategories and fragments, kept in step by page selection and by both
     * category popups so the popups can highlight it.
     */
    private int currentCategoryIndex = 0;
    /**
     * Index shared by sortNames and sortValues; 0 is the first (default) sort entry.
     */
    private int currentOrderIndex = 0;

    private TextView categoryText;
    private ImageView categoryArrow;
    private TextView orderText;
    private ImageView orderArrow;

    /**
     * Parallel to sortNames: the string at index i is the value passed to setSortOrder when name i
     * is picked.
     */
    private ArrayList<String> sortValues;
    private ArrayList<String> sortNames;


    /**
     * The "id" and "title" extras put here are read back by initialize and initToolbar; a missing
     * id is read as 0.
     */
    public static void start(Context context, int categoryId, String title) {
        Intent intent = new Intent(context, ProductCategoryStyle4CategoryActivity.class);
        intent.putExtra("id", categoryId);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initialize, since every findViewById in the toolbar and
        // view setup depends on it.
        setContentView(R.layout.mproduct_activity_category_style4_third_category_list);
        initialize();
    }

    private void initialize() {
        // Defaults to 0 when the "id" extra is absent; this id is what loadSecondCategories sends
        // to the API.
        categoryId = getIntent().getExtras().getInt("id", 0);
        activity = this;
        initToolbar();
        initViews();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView toolbarTitle = (TextView)toolbar.findViewById(R.id.title);
        toolbarTitle.setText(getIntent().getStringExtra("title"));
        // setElevation exists only from Lollipop, so older devices keep the toolbar's default
        // shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(0);
        }
        toolbar.findViewById(R.id.cart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity, CartActivity.class));
            }
        });
        // When the hideHomeCart resource is true the whole cart area is hidden, though cart_num is
        // still looked up and updated.
        if (activity.getResources().getBoolean(R.bool.hideHomeCart)) {
            findViewById(R.id.cart_layout).setVisibility(View.GONE);
        }
        cartNumButton = (Button) findViewById(R.id.cart_num);
        // Must run before getSupportActionBar, which returns null until a toolbar is installed as
        // the action bar.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initViews() {
        layoutSwitch = (ImageView) findViewById(R.id.sort_layout);
        layoutSwitch.setOnClickListener(this);
        // Defaults to list layout on first launch; the switch icon always shows the other mode, so
        // grid mode shows the list icon and list mode the grid icon.
        isGridLayout = PreferenceUtils.getBoolean(activity, "products_layout", "grid", false);
        if (isGridLayout) {
            layoutSwitch.setImageResource(R.mipmap.ic_layout_type_list);
        } else {
            layoutSwitch.setImageResource(R.mipmap.ic_layout_type_grid);
        }

        categoryLayout = (RelativeLayout) findViewById(R.id.rl_category);
        tabIndicator = (MagicIndicator) findViewById(R.id.tab_layout);
        arrowIcon = (ImageView) findViewById(R.id.iv_arrow);
        // Only reachable in the tab-strip style, where the arrow opens the wrap-around category
        // popup under the tab bar.
        arrowIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCategoryPopup();
            }
        });
        viewPager = (NoScrollViewPager) findViewById(R.id.view_pager);
        // The adapter starts with the still-empty fragments list; pages exist only after
        // onCategoriesLoaded fills it and notifies.
        pagerAdapter = new CategoryPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Swipes, tab clicks and popup selections all end here, so both category popups
                // highlight the page actually on screen.
                currentCategoryIndex = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        CommonNavigator commonNavigator = new CommonNavigator(this);
        commonNavigator.setScrollPivotX(0.65f);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                // The tab count follows the pager count, so it stays 0 until fragments are added;
                // the null check covers calls before the adapter field is set.
                return pagerAdapter == null ? 0 : pagerAdapter.getCount();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                com.ixdelin.mobile.module.common.widget.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView scaleTransitionPagerTitleView = new ScaleTransitionPagerTitleView(context);
                scaleTransitionPagerTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                // Titles come from secondCategories by index, which lines up with fragments
                // because both come from the same loop.
                scaleTransitionPagerTitleView.setText(pagerAdapter.getPageTitle(index));
                // Normal and selected colours are both white, so the selected tab is not marked by
                // colour; the line indicator marks it.
                scaleTransitionPagerTitleView.setNormalColor(getResources().getColor(com.ixdelin.mobile.module.common.R.color.white));
                scaleTransitionPagerTitleView.setSelectedColor(getResources().getColor(com.ixdelin.mobile.module.common.R.color.white));
                scaleTransitionPagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewPager.setCurrentItem(index);
                    }
                });
                return scaleTransitionPagerTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                // MODE_EXACTLY draws a line of the fixed 25dp width set below, 3dp tall with
                // square corners, instead of sizing it to the title.
                indicator.setMode(LinePagerIndicator.MODE_EXACTLY);
                indicator.setLineHeight(UIUtil.dip2px(context, 3));
                indicator.setLineWidth(UIUtil.dip2px(context, 25));
                indicator.setRoundRadius(UIUtil.dip2px(context, 0));
                indicator.setStartInterpolator(new AccelerateInterpolator());
                indicator.setEndInterpolator(new DecelerateInterpolator(2.0f));
                indicator.setColors(getResources().getColor(com.ixdelin.mobile.module.common.R.color.white));
                return indicator;
            }
        });
        tabIndicator.setNavigator(commonNavigator);
        // Binding forwards pager scroll and selection events to the indicator so the line and
        // titles follow the current page.
        ViewPagerHelper.bind(tabIndicator, viewPager);


        sortLayout = findViewById(R.id.rl_sort_style1);
        categoryButtonLayout = findViewById(R.id.ll_category);
        categoryText = (TextView) findViewById(R.id.tv_category);
        categoryArrow = (ImageView) findViewById(R.id.iv_sort_category);

        orderLayout = findViewById(R.id.ll_order);
        orderText = (TextView) findViewById(R.id.tv_order);
        orderArrow = (ImageView) findViewById(R.id.iv_sort_order);

        // Both listeners are attached in either style, but their bar is only visible in style 1.
        categoryButtonLayout.setOnClickListener(this);
        orderLayout.setOnClickListener(this);

        //样式1：显示分类/排序栏，隐藏分类标签
        if (AppConfigManager.thirdCategoryLayoutStyle == 1) {
            // Style 1 hides the tab row and shows the category/sort bar instead.
            categoryLayout.setVisibility(View.GONE);
            sortLayout.setVisibility(View.VISIBLE);
            // Built as parallel lists: 3 entries (all, price low, price high), plus 2 sales
            // entries at indexes 3 and 4 when sales are not hidden, for 5 in all.
            sortValues = new ArrayList<>();
            sortValues.add("priorOrder,-onlineTime");
            sortValues.add("+currentPrice,priorOrder");
            sortValues.add("-currentPrice,priorOrder");
            sortNames = new ArrayList<>();
            sortNames.add(getString(R.string.activity_sort_all));
            sortNames.add(getString(R.string.activity_price_low));
            sortNames.add(getString(R.string.activity_price_high));
            if (!activity.getResources().getBoolean(R.bool.hideProductSales)) {
                sortValues.add("-totalSale,priorOrder");
                sortValues.add("+totalSale,priorOrder");
                sortNames.add(getString(R.string.activity_sales_high));
                sortNames.add(getString(R.string.activity_sales_low));
            }
            // With scrolling off, the page changes only through the category list popup.
            viewPager.setScroll(false);
        } else {
            categoryLayout.setVisibility(View.VISIBLE);
            sortLayout.setVisibility(View.GONE);
            // The tab style lets the user swipe between category pages as well as tap tabs.
            viewPager.setScroll(true);
        }

        //请求二级分类
        loadSecondCategories();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshCartCount();
        // Any stored value that is not an Integer, including a missing one, becomes -1 and leaves
        // level untouched.
        Object levelId = LocalStore.getInstance().getValue(activity, "level", "id");
        int id = levelId instanceof Integer ? (int) levelId : -1;
        if (level == null && id > 0) {
            level = new Level();
            level.setId(id);
        }
    }

    public void refreshCartCount() {
        // A new CartBadgeUpdater is created per call, so no updater state survives between
        // refreshes.
        new CartBadgeUpdater(activity).update(cartNumButton);
    }

    private void loadSecondCategories() {
        if (loading) {
            return;
        }
        loading = true;
        // The first-level id is sent as a string; success and failure both end in
        // onCategoriesLoaded, which clears the loading flag.
        ProductApi2.getInstance().getSecondCategories(String.valueOf(categoryId), new ApiCallbacks.ApiCallback<SecondCategory>() {
            @Override
            public void onSuccess(SecondCategory result) {
                // A null result leaves secondCategories as it was, so a first load with no result
                // goes down the empty branch.
                if (result != null) {
                    secondCategories = result.getSecondary();
                }
                onCategoriesLoaded();
            }

            @Override
            public void onFail(Throwable e) {
                // A failed request is handled like an empty one: with no categories, both bars are
                // hidden.
                onCategoriesLoaded();
            }
        });
    }

    private void onCategoriesLoaded() {
        // Cleared first so a later request is allowed whatever the outcome.
        loading = false;
        if (secondCategories != null && secondCategories.size() > 0) {
            for (SecondCategory secondCategory : secondCategories) {
                // One fragment per second-level category, in the same order, so pager position,
                // tab index and secondCategories index all mean the same category.
                fragments.add(ProductListFragment.newInstance(secondCategory.getId()));
            }
            // The navigator reads its count from pagerAdapter, which reads the already filled
            // fragments list, so both views now see the same page count.
            tabIndicator.getNavigator().notifyDataSetChanged();
            pagerAdapter.notifyDataSetChanged();
            //默认显示第一个分类
            if (AppConfigManager.thirdCategoryLayoutStyle == 1) {
                currentCategoryIndex = 0;
                // The bar label starts on the first category, matching index 0, which the pager
                // shows after the notify; e.g. with three categories it names entry 0.
                categoryText.setText(secondCategories.get(0).getName());
            }
        } else {
            // With no categories the pager stays empty and both header bars are hidden, so no
            // popup can be opened.
            categoryLayout.setVisibility(View.GONE);
            sortLayout.setVisibility(View.GONE);
        }
    }

    private void showCategoryPopup() {
        // Nothing to choose from before categories load or when the list is empty.
        if (secondCategories == null || secondCategories.isEmpty()) {
            return;
        }
        View view = View.inflate(this, R.layout.mproduct_view_style3_category_popup, null);
        // Full-screen and focusable; tapping the dimmed root area outside the options dismisses
        // it, which also resets the arrow.
        final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        //设置箭头角度
        arrowIcon.setRotation(180);
        //监听PopupWindow消失，设置箭头角度
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                arrowIcon.setRotation(0);
            }
        });
        AutoNextLineLayout autoNextLayout = (AutoNextLineLayout) view.findViewById(R.id.auto_next_layout);
        // 6dp of padding on every side of each option chip.
        int padding = ScreenUtils.dpToPx(activity, 6);

        for (int i = 0; i < secondCategories.size(); i++) {
            final SecondCategory category = secondCategories.get(i);
            final TextView optionView = new TextView(this);
            optionView.setPadding(padding, padding, padding, padding);
            optionView.setText(category.getName());
            optionView.setTextSize(14);
            // The tag holds the option's index, read back on click to pick the page.
            optionView.setTag(i);
            // Only the current page's chip gets the highlighted background and text colour.
            if (currentCategoryIndex == i) {
                optionView.setBackgroundResource(R.drawable.btn_normal_hight_light);
                optionView.setTextColor(getResources().getColor(R.color.text_color_high_light));
            } else {
                optionView.setBackgroundResource(R.drawable.btn_order_normal);
                optionView.setTextColor(getResources().getColor(R.color.text_color_black));
            }

            optionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentCategoryIndex = (int) optionView.getTag();
                    // Jumps with a smooth scroll; onPageSelected then sets currentCategoryIndex
                    // again to the same value.
                    viewPager.setCurrentItem(currentCategoryIndex, true);
                    popupWindow.dismiss();
                }
            });
            autoNextLayout.addView(optionView);
        }

        view.findViewById(R.id.ll_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        // Before Android N the MATCH_PARENT popup is shown under the anchor as is; from N on, its
        // height is set to the space from the anchor's bottom to the screen's bottom, e.g. a
        // 1920px screen with the anchor ending at 400 gives 1520px.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            popupWindow.showAsDropDown(categoryLayout);
        } else {
            Rect rect = new Rect();
            categoryLayout.getGlobalVisibleRect(rect);
            int h = categoryLayout.getResources().getDisplayMetrics().heightPixels - rect.bottom;
            popupWindow.setHeight(h);
            popupWindow.showAsDropDown(categoryLayout);
        }
    }

    @Override
    public void onClick(View view) {
        // Flips and persists the layout, then pushes it only to the page on screen; other pages do
        // not get setGridMode from here.
        if (view.getId() == R.id.sort_layout) {
            isGridLayout = !isGridLayout;
            PreferenceUtils.putBoolean(activity, "products_layout", "grid", isGridLayout);
            if (isGridLayout) {
                layoutSwitch.setImageResource(R.mipmap.ic_layout_type_list);
            } else {
                layoutSwitch.setImageResource(R.mipmap.ic_layout_type_grid);
            }
            // Guards the get, since before categories load the pager has no items.
            if (!fragments.isEmpty()) {
                fragments.get(viewPager.getCurrentItem()).setGridMode(isGridLayout);
            }
        } else if (view.getId() == R.id.ll_category) {
            showCategoryListPopup();
        } else if (view.getId() == R.id.ll_order) {
            showSortPopup();
        }
    }

    /**
     * 展示二级分类选择对话框
     */
    private void showCategoryListPopup() {
        if (secondCategories == null || secondCategories.isEmpty()) {
            return;
        }
        // The same popup layout is reused for the sort list, with a RecyclerView of option rows.
        View view = View.inflate(this, R.layout.mproduct_view_style4_category_popup, null);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        List<String> categoryNames = new ArrayList<>();
        for (SecondCategory category : secondCategories) {
            categoryNames.add(category.getName());
        }
        // The adapter highlights currentCategoryIndex for the whole life of the popup; a pick
        // dismisses it, so no rebind is needed.
        OptionListAdapter optionListAdapter = new OptionListAdapter(this, categoryNames, currentCategoryIndex);
        recyclerView.setAdapter(optionListAdapter);

        final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        //设置箭头角度
        categoryArrow.setRotation(180);
        //监听PopupWindow消失，设置箭头角度
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                categoryArrow.setRotation(0);
            }
        });

        optionListAdapter.setItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Updates the index and label before paging, so the bar text always names the
                // chosen category.
                currentCategoryIndex = position;
                categoryText.setText(secondCategories.get(currentCategoryIndex).getName());
                // Switches without animation, since swiping is off in this style.
                viewPager.setCurrentItem(currentCategoryIndex, false);
                popupWindow.dismiss();
            }
        });

        view.findViewById(R.id.ll_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Anchored under the sort bar, sized the same way as the tab-style popup.
            popupWindow.showAsDropDown(sortLayout);
        } else {
            Rect rect = new Rect();
            sortLayout.getGlobalVisibleRect(rect);
            int h = sortLayout.getResources().getDisplayMetrics().heightPixels - rect.bottom;
            popupWindow.setHeight(h);
            popupWindow.showAsDropDown(sortLayout);
        }
    }

    /**
     * 展示排序选择对话框
     */
    private void showSortPopup() {
        // As with the category popup, there is nothing to sort until the category pages exist.
        if (fragments.isEmpty()) {
            return;
        }
        // sortNames and sortValues are built only when thirdCategoryLayoutStyle is 1.
        View view = View.inflate(this, R.layout.mproduct_view_style4_category_popup, null);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Highlights the last chosen sort, which is entry 0 until the user picks another.
        OptionListAdapter optionListAdapter = new OptionListAdapter(this, sortNames, currentOrderIndex);
        recyclerView.setAdapter(optionListAdapter);

        final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        //设置箭头角度
        orderArrow.setRotation(180);
        //监听PopupWindow消失，设置箭头角度
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                orderArrow.setRotation(0);
            }
        });

        optionListAdapter.setItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                currentOrderIndex = position;
                orderText.setText(sortNames.get(currentOrderIndex));
                popupWindow.dismiss();
                // The popup is dismissed before the sort is sent, and the sort value is taken by
                // the same index as the name just shown.
                applySort(sortValues.get(currentOrderIndex));
            }
        });

        view.findViewById(R.id.ll_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            popupWindow.showAsDropDown(sortLayout);
        } else {
            Rect rect = new Rect();
            sortLayout.getGlobalVisibleRect(rect);
            int h = sortLayout.getResources().getDisplayMetrics().heightPixels - rect.bottom;
            popupWindow.setHeight(h);
            popupWindow.showAsDropDown(sortLayout);
        }
    }

    /**
     * 排序值回调给列表中的fragment
     */
    private void applySort(String sort) {
        // Only the fragment at the pager's current item is re-sorted; other category pages keep
        // their own order.
        fragments.get(viewPager.getCurrentItem()).setSortOrder(sort);
    }


    /**
     * Serves pages straight from the shared fragments list; getPageTitle reads secondCategories,
     * whose order matches the list.
     */
    public class CategoryPagerAdapter extends FragmentPagerAdapter {
        private List<ProductListFragment> fragmentList;

        public CategoryPagerAdapter(FragmentManager fm, List<ProductListFragment> fragmentList) {
            super(fm);
            this.fragmentList = fragmentList;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance already held in the list rather than creating a new one per
            // call.
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return secondCategories.get(position).getName();
        }
    }

    /**
     * Single-choice option list used by both bar popups: selectedIndex is fixed when the adapter
     * is built, and a tapped row's position goes to the listener set with setItemClickListener.
     */
    public class OptionListAdapter extends RecyclerView.Adapter<OptionListAdapter.OptionViewHolder> {
        private Context context;
        private List<String> options;
        private OnItemClickListener itemClickListener;
        private int selectedIndex;

        public OptionListAdapter(Context context, List<String> options, int selectedIndex) {
            this.context = context;
            this.options = options;
            this.selectedIndex = selectedIndex;
        }

        @Override
        public OptionViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            return new OptionViewHolder(LayoutInflater.from(context).inflate(R.layout.mcommon_item_select_area, parent, false));
        }


        @Override
        public void onBindViewHolder(OptionViewHolder holder, int position) {
            holder.titleText.setText(options.get(position));
            // The check icon is hidden first and then shown again only for the selected row.
            holder.selectIcon.setVisibility(View.GONE);
            if (selectedIndex == position) {
                //选中项
                holder.titleText.setTextColor(context.getResources().getColor(R.color.text_color_high_light));
                holder.selectIcon.setVisibility(View.VISIBLE);
            } else {
                //未选中项
                holder.titleText.setTextColor(context.getResources().getColor(R.color.r_color_major));
                holder.selectIcon.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return options.size();
        }

        public void setItemClickListener(OnItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        @Override
        public long getItemId(int position) {
            // Each row's id is its position.
            return position;
        }

        class OptionViewHolder extends RecyclerView.ViewHolder {
            TextView titleText;
            ImageView selectIcon;

            public OptionViewHolder(View itemView) {
                super(itemView);
                titleText = (TextView) itemView.findViewById(R.id.title);
                selectIcon = (ImageView) itemView.findViewById(R.id.select);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemClickListener != null) {
                            // getAdapterPosition gives the row's current position; with no
                            // listener set the tap does nothing.
                            itemClickListener.onItemClick(getAdapterPosition());
                        }
                    }
                });
            }
        }
    }
}
