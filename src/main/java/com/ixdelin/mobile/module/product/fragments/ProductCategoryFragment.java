/*
 * Shows the product categories tab in one of four layouts, chosen by a server setting that is read
 * before each load. onCreateView inflates the root once, and bindViews wires the toolbar and
 * starts the first load. loadData fetches the shop setting into static AppConfigManager fields,
 * then fetchProductTypes requests the types and builds either page fragments plus productTypes
 * (styles 1 to 3) or adapter rows in multiplyItems (style 4). updateViewState then ends the load
 * and calls the matching setup method. The loading flag keeps requests from overlapping, and
 * selectedIndex is shared between the style-3 pager and its popup.
 */
package com.ixdelin.mobile.module.product.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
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
import com.ixdelin.mobile.module.common.api.AddressApi;
import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.base.BaseFragment;
import com.ixdelin.mobile.module.common.models.BCAndBBCSetting;
import com.ixdelin.mobile.module.common.models.MaxResponse;
import com.ixdelin.mobile.module.common.models.MultiplyItem;
import com.ixdelin.mobile.module.common.models.NewBanner;
import com.ixdelin.mobile.module.common.models.ProductType;
import com.ixdelin.mobile.module.common.models.SecondCategory;
import com.ixdelin.mobile.module.common.analytics.CategoryNavigator;
import com.ixdelin.mobile.module.common.utils.NavTitleHelper;
import com.ixdelin.mobile.module.common.utils.ScreenUtils;
import com.ixdelin.mobile.module.common.utils.ToastUtil;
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
import com.ixdelin.mobile.module.common.widget.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.activities.CartActivity;
import com.ixdelin.mobile.module.product.activities.SearchActivity;
import com.ixdelin.mobile.module.product.adapters.MultiplyItemAdapter;
import com.ixdelin.mobile.module.product.adapters.ProductTypeAdapter;
import com.ixdelin.mobile.module.product.api.ProductApi2;
import com.ixdelin.mobile.module.product.helpers.CartBadgeUpdater;

import java.util.ArrayList;
import java.util.List;

/**
 * A tab fragment whose content area is rebuilt each time a load finishes, while the toolbar and
 * cart badge stay in place.
 */
public class ProductCategoryFragment extends BaseFragment {

    /**
     * Index of the current style-3 tab. Pager selection and popup taps both update it, and the
     * popup uses it to highlight the matching tag. Its start value of 0 matches the pager's first
     * page.
     */
    private int selectedIndex = 0;

    /**
     * Holds the inflated layout of whichever style is active. The setup methods clear it and add
     * their own view.
     */
    private RelativeLayout container;
    private View progressBar;
    private TextView emptyView;

    //for style1
    private RecyclerView categoryRecyclerView;
    private NoScrollViewPager viewPager;  //not use slide by style1

    private CategoryPagerAdapter pagerAdapter;
    private ProductTypeAdapter categoryAdapter;

    //for style4
    private View style4View;
    private SwipeRefreshLayout swipeRefreshLayout;
    private MultiplyItemAdapter multiplyAdapter;
    private List<MultiplyItem> multiplyItems;

    //for style3
    private Toolbar toolbar;
    private MagicIndicator magicIndicator;
    private RelativeLayout categoryLayout;
    private ImageView arrowView;
    private ViewPager tabViewPager;

    /**
     * Filled together with productTypes. For styles 1 to 3, each accepted type adds exactly one
     * fragment, so index i in both lists is the same category. CategoryPagerAdapter reads pages
     * from here and titles from productTypes.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private List<ProductType> productTypes = new ArrayList<>();

    private View rootView;
    private Context context;

    private Button cartNumView;

    /**
     * Set to true at the start of loadData. It is cleared only in updateViewState, which both the
     * success and the failure callback of the type request reach.
     */
    private boolean loading;

    /**
     * Attaches an empty bundle, so getArguments returns a non-null Bundle.
     */
    public static ProductCategoryFragment newInstance() {
        ProductCategoryFragment fragment = new ProductCategoryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        context = getActivity();
        // The root view is inflated and bound only once per fragment instance, so the toolbar
        // listeners and the first load are not repeated when the view is recreated. Later calls
        // return the same view.
        if(rootView == null){
            rootView = inflater.inflate(R.layout.mproduct_fragment_product_category, container, false);
            bindViews(rootView);
        }
        return rootView;
    }

    /**
     * initToolbar runs first and reads the rootView field, so rootView must already be assigned
     * before this method is called.
     */
    private void bindViews(View view) {
        initToolbar();
        this.container = (RelativeLayout) view.findViewById(R.id.container);
        progressBar = view.findViewById(R.id.progress_bar);
        emptyView = (TextView) view.findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);
        emptyView.setText(R.string.pro_empty_view_no_category);
        // Tapping the empty view retries only while productTypes is empty. In style 4,
        // productTypes stays empty, so every tap starts a new load, unless one is already running.
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (productTypes.isEmpty()) {
                    loadCategories();
                }
            }
        });
        // Starts the first load only when no categories are held yet.
        if (productTypes.isEmpty()) {
            loadCategories();
        }
    }

    /**
     * 分类样式一
     */
    private void setupStyle1() {
        // Used for styles 1 and 2. A RecyclerView of category names drives a NoScrollViewPager
        // whose pages are the fragments list. Each call replaces the container content and builds
        // new adapters over the shared lists.
        View v = LayoutInflater.from(context).inflate(R.layout.mproduct_fragment_product_category_style1, null);
        container.removeAllViews();
        container.addView(v, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        this.categoryRecyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        this.viewPager = (NoScrollViewPager) v.findViewById(R.id.viewpager);
        // Paging by swipe is turned off, so the page changes only when a category in the list is
        // tapped.
        this.viewPager.setScroll(false);
        // The pages are child fragments, so they are attached to this fragment's lifecycle and not
        // to the activity's.
        this.pagerAdapter = new CategoryPagerAdapter(getChildFragmentManager());
        this.viewPager.setAdapter(pagerAdapter);
        this.categoryAdapter = new ProductTypeAdapter(getActivity(), productTypes);
        this.categoryRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        this.categoryRecyclerView.setAdapter(categoryAdapter);
        this.categoryAdapter.setOnTypeClickListener(new ProductTypeAdapter.OnTypeClickListener() {
            @Override
            public void onTypeClick(View view, int index) {
                // Switches page without animation, then records the visit. Any exception from the
                // lookup or the recording is swallowed, so the page switch already made stands.
                viewPager.setCurrentItem(index, false);
                try {
                    ProductType productType = productTypes.get(index);
                    CategoryNavigator.recordVisit(context, String.valueOf(productType.getId()), productType.getName(), productType.isRecommend(), productType.isBanner(), 0);
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * 分类样式三
     */
    private void setupStyle3() {
        // Style 3: a scrollable tab strip (MagicIndicator) bound to a ViewPager, plus an arrow
        // that opens a popup listing all categories.
        View v = LayoutInflater.from(context).inflate(R.layout.mproduct_fragment_product_category_style3, null);
        container.removeAllViews();
        container.addView(v, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        categoryLayout = (RelativeLayout) v.findViewById(R.id.rl_category);
        magicIndicator = (MagicIndicator) v.findViewById(R.id.tab_layout);
        // Looked up through rootView. The new layout v was just added under container, which is
        // inside rootView, so the search covers v as well.
        arrowView = (ImageView) rootView.findViewById(R.id.iv_arrow);
        arrowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCategoryPopup();
            }
        });
        tabViewPager = (ViewPager) v.findViewById(R.id.view_pager);

        if(!isAdded()){//Fragment没有被FragmentManager添加就直接返回
            return;
        }

        pagerAdapter = new CategoryPagerAdapter(getChildFragmentManager());
        tabViewPager.setAdapter(pagerAdapter);
        tabViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps selectedIndex in step with swipes and tab taps, so the popup highlights
                // the page actually shown.
                selectedIndex = position;
                try {
                    ProductType productType = productTypes.get(position);
                    CategoryNavigator.recordVisit(context, String.valueOf(productType.getId()), productType.getName(), productType.isRecommend(), productType.isBanner(), 0);
                } catch (Exception e) {

                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        CommonNavigator commonNavigator = new CommonNavigator(getContext());
        commonNavigator.setScrollPivotX(0.65f);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                // The tab count follows the pager adapter, so there is one title per page, or none
                // while no adapter exists.
                return pagerAdapter == null ? 0 : pagerAdapter.getCount();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                // Each title is 14sp and uses the normal or highlight colour depending on
                // selection. Tapping it jumps the pager to that index, and onPageSelected then
                // records the visit.
                SimplePagerTitleView colorTransitionPagerTitleView = new ScaleTransitionPagerTitleView(context);
                colorTransitionPagerTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                colorTransitionPagerTitleView.setText(pagerAdapter.getPageTitle(index));
                colorTransitionPagerTitleView.setNormalColor(getResources().getColor(com.ixdelin.mobile.module.common.R.color.r_color_major));
                colorTransitionPagerTitleView.setSelectedColor(getResources().getColor(com.ixdelin.mobile.module.common.R.color.text_color_high_light));
                colorTransitionPagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tabViewPager.setCurrentItem(index);
                    }
                });
                return colorTransitionPagerTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                // With MODE_EXACTLY, the line uses the set 25dp width and 3dp height, with square
                // ends. The accelerate and decelerate interpolators move its two ends at different
                // speeds during a page change.
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                indicator.setMode(LinePagerIndicator.MODE_EXACTLY);
                indicator.setLineHeight(UIUtil.dip2px(context, 3.0d));
                indicator.setLineWidth(UIUtil.dip2px(context, 25));
                indicator.setRoundRadius(UIUtil.dip2px(context, 0));
                indicator.setStartInterpolator(new AccelerateInterpolator());
                indicator.setEndInterpolator(new DecelerateInterpolator(2.0f));
                indicator.setColors(getResources().getColor(com.ixdelin.mobile.module.common.R.color.text_color_high_light));
                return indicator;
            }
        });
        magicIndicator.setNavigator(commonNavigator);
        // Forwards the pager's scroll and selection events to the indicator, so the line and title
        // colours follow swipes.
        ViewPagerHelper.bind(magicIndicator, tabViewPager);
    }

    /**
     * 分类样式四
     */
    private void setupStyle4() {
        // The style-4 view is inflated only once. Later calls, such as after a pull-to-refresh,
        // only refresh the adapter. This works because buildMultiplyItems clears and refills the
        // same multiplyItems list object the adapter was built with.
        if (style4View == null) {
            style4View = LayoutInflater.from(context).inflate(R.layout.mproduct_fragment_product_category_style4, null);
            container.removeAllViews();
            container.addView(style4View, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            swipeRefreshLayout = (SwipeRefreshLayout) style4View.findViewById(R.id.srl);
            swipeRefreshLayout.setColorSchemeResources(R.color.orange, R.color.green, R.color.blue);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Passing true keeps the current rows on screen during the reload. The swipe
                    // spinner shows progress instead of the progress bar.
                    loadData(true);
                }
            });
            RecyclerView recyclerView = (RecyclerView) style4View.findViewById(R.id.recycler_view);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);
            multiplyAdapter = new MultiplyItemAdapter(context, multiplyItems);
            recyclerView.setAdapter(multiplyAdapter);
        } else {
            multiplyAdapter.refresh();
        }
    }

    private void showCategoryPopup() {
        // Does nothing until categories have loaded, so the arrow is inert while the list is
        // empty.
        if (productTypes == null || productTypes.isEmpty()) {
            return;
        }
        View contentView = View.inflate(getActivity(), R.layout.mproduct_view_style3_category_popup, null);
        // The popup is focusable and fills its parent size. setOutsideTouchable lets touches
        // outside the window dismiss it.
        final PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);

        // The arrow is flipped while the popup is open, and the dismiss listener turns it back
        // however the popup closes.
        arrowView.setRotation(180);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                arrowView.setRotation(0);
            }
        });

        AutoNextLineLayout autoNextLineLayout = (AutoNextLineLayout) contentView.findViewById(R.id.auto_next_layout);
        int padding = ScreenUtils.dpToPx(context, 6);
        // Adds one tag per category and stores its index as the view tag. For example, with
        // selectedIndex 2, the third tag gets the highlight background and colour, and all others
        // get the normal style.
        for (int i = 0; i < productTypes.size(); i++) {
            final ProductType productType = productTypes.get(i);
            final TextView tagText = new TextView(getContext());
            tagText.setPadding(padding, padding, padding, padding);
            tagText.setText(productType.getName());
            tagText.setTextSize(14);
            tagText.setTag(i); // 增加tag，再点击tag设置选中状态
            if (selectedIndex == i) {
                tagText.setBackgroundResource(R.drawable.btn_normal_hight_light);
                tagText.setTextColor(getResources().getColor(R.color.text_color_high_light));
            } else {
                tagText.setBackgroundResource(R.drawable.btn_order_normal);
                tagText.setTextColor(getResources().getColor(R.color.text_color_black));
            }
            tagText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the index back from the tag, scrolls the pager there with animation,
                    // then closes the popup. onPageSelected sets selectedIndex again to the same
                    // value.
                    selectedIndex = (int) tagText.getTag();

                    tabViewPager.setCurrentItem(selectedIndex, true);
                    popupWindow.dismiss();
                }
            });
            autoNextLineLayout.addView(tagText);
        }
        // A tap on the popup's root area, outside any tag, closes it.
        contentView.findViewById(R.id.ll_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        // Below API 24, the popup is shown at full height. From API 24 on, its height is set to
        // the distance from the bottom of categoryLayout to the bottom of the screen. For example,
        // with a 1920 px screen and the bar ending at 300 px, the popup gets a height of 1620 px.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            popupWindow.showAsDropDown(categoryLayout);
        } else {
            Rect rect = new Rect();
            categoryLayout.getGlobalVisibleRect(rect);
            int height = categoryLayout.getResources().getDisplayMetrics().heightPixels - rect.bottom;
            popupWindow.setHeight(height);
            popupWindow.showAsDropDown(categoryLayout);

        }
    }

    private void initToolbar() {
        // Reads from rootView, so it runs only after inflation. The title text and its visibility
        // come from the resource values passed to NavTitleHelper.
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        TextView toolbarTextView = (TextView) toolbar.findViewById(R.id.title);
        NavTitleHelper.setupTitle(context, toolbarTextView, R.bool.hidden_nav_title_pcategory, R.string.activity_main_tab_pcategory, R.string.activity_main_nav_pcategory);

        toolbar.findViewById(R.id.cart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(context, CartActivity.class);
                startActivity(it);
            }
        });
        // The resource bool hideHomeCart hides the whole cart area, but the click listener above
        // stays attached.
        if (context.getResources().getBoolean(R.bool.hideHomeCart))
            toolbar.findViewById(R.id.cart_layout).setVisibility(View.GONE);
        toolbar.findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(context, SearchActivity.class);
                startActivity(it);
            }
        });
        // Kept so that updateCartNum can write the badge count on each resume.
        cartNumView = (Button) rootView.findViewById(R.id.cart_num);
    }

    /**
     * 请求数据
     */
    private void loadCategories() {
        // A normal load: the content is hidden and the progress bar is shown until the result
        // arrives.
        loadData(false);
    }

    private void loadData(final boolean isSwipeRefresh) {
        // Any call made while a request is in flight is dropped, including a pull-to-refresh. Its
        // spinner is stopped when the running request ends in updateViewState.
        if (loading) return;
        loading = true;
        // Only a non-swipe load hides the content. A swipe refresh leaves the current rows
        // visible.
        if (!isSwipeRefresh) {
            progressBar.setVisibility(View.VISIBLE);
            container.setVisibility(View.GONE);
        }

        // The setting request runs first because fetchProductTypes branches on
        // AppConfigManager.categoryLayoutStyle. On a null response or a failure, the previously
        // stored styles are kept, and the type request runs either way.
        AddressApi.getInstance().getBcAndBbcSetting(new ApiCallbacks.ApiCallback<BCAndBBCSetting>() {
            @Override
            public void onSuccess(BCAndBBCSetting response) {
                if (response != null) {
                    AppConfigManager.categoryLayoutStyle=response.getB2c_category_layout_style();
                    AppConfigManager.thirdCategoryLayoutStyle=response.getB2c_third_category_layout_style();
                }
                fetchProductTypes();
            }

            @Override
            public void onFail(Throwable error) {
                fetchProductTypes();
            }
        });
    }

    private void fetchProductTypes() {
        ApiCallbacks.ApiCallback<MaxResponse<ProductType>> apiCallback = new ApiCallbacks.ApiCallback<MaxResponse<ProductType>>() {
            @Override
            public void onSuccess(MaxResponse<ProductType> response) {
                // Style 4 turns the whole response into adapter rows. Every other style filters
                // the types into productTypes and pairs each one with a page fragment.
                if (AppConfigManager.categoryLayoutStyle == 4) {
                    buildMultiplyItems(response.getResults());
                } else {
                    for (ProductType productType : response.getResults()) {
                        // All-category and hidden entries are skipped. A type is also dropped when
                        // both its secondary count and its product count are 0, since it would
                        // have nothing to show.
                        if (productType.isAllCategory() || productType.isHide())
                            continue;
                        if (productType.getSecondaryCount() > 0 || productType.getProdCount() > 0) {
                            // Entries are appended to the existing lists. Non-swipe loads start
                            // only while productTypes is empty.
                            ProductCategoryFragment.this.productTypes.add(productType);
                            int typeId = productType.getId();
                            // The page class depends on the style and on whether the type has
                            // secondary categories. Style 1 uses CategoryProductFragment with the
                            // first flag set when it does. Style 2 uses CategoryTabFragment, and
                            // style 3 uses ProductCategoryFragment2. A type without secondaries
                            // always gets CategoryProductFragment, with the last flag set only in
                            // style 3. Any other style value adds the type but no fragment.
                            if (AppConfigManager.categoryLayoutStyle == 1) {
                                if (productType.getSecondaryCount() > 0) {
                                    fragments.add(CategoryProductFragment.newInstance(typeId, true, false));
                                } else {
                                    fragments.add(CategoryProductFragment.newInstance(typeId, false, false));
                                }
                            } else if (AppConfigManager.categoryLayoutStyle == 2) {
                                if (productType.getSecondaryCount() > 0) {
                                    fragments.add(CategoryTabFragment.newInstance(typeId));
                                } else {
                                    fragments.add(CategoryProductFragment.newInstance(typeId, false, false));
                                }
                            } else if (AppConfigManager.categoryLayoutStyle == 3) {
                                if (productType.getSecondaryCount() > 0) {
                                    fragments.add(ProductCategoryFragment2.newInstance(typeId));
                                } else {
                                    fragments.add(CategoryProductFragment.newInstance(typeId, false, true));
                                }
                            }
                        }
                    }
                }
                updateViewState();
            }

            @Override
            public void onFail(Throwable error) {
                // The error toast appears only while the tab is visible. updateViewState still
                // runs, so loading is cleared and the empty view appears if nothing has loaded.
                if (isUserVisible()) {
                    ToastUtil.showError(context, error);
                }
                updateViewState();
            }
        };
        // Style 4 asks for types together with their children, because its rows show child
        // categories nested under each type.
        if (AppConfigManager.categoryLayoutStyle == 4) {
            ProductApi2.getInstance().getProductTypesWithChildren(0, 100, apiCallback);
        } else {
            ProductApi2.getInstance().getProductTypes(0, 100, apiCallback);
        }
    }

    /**
     * Reuses the same multiplyItems list instance, so the adapter built over it in setupStyle4
     * sees the new rows. Clearing is followed by a refresh so the adapter does not show stale
     * rows. Empty or null input leaves the list empty, and updateViewState then shows the empty
     * view.
     */
    private void buildMultiplyItems(List<ProductType> productTypes) {
        if (multiplyItems == null) {
            multiplyItems = new ArrayList<>();
        } else {
            multiplyItems.clear();
            if (multiplyAdapter != null) {
                multiplyAdapter.refresh();
            }
        }
        if (productTypes == null || productTypes.isEmpty())
            return;
        List<SecondCategory> productTypeList = new ArrayList<>();
        List<ProductType> secondCategoryList = new ArrayList<>();
        List<ProductType> thirdCategoryList = new ArrayList<>();
        // Each type with products or children lands in at most one group, checked in order. A
        // non-empty children list makes it a child group. Otherwise, products put it in the flat
        // grid, and banners alone make it a banner section. A type with a child count but no child
        // list, no products and no banners is dropped.
        for (ProductType productType : productTypes) {
            if (productType.getProdCount() == 0 && productType.getChildrenCount() == 0) {
                continue;
            }
            if (productType.getChildrenCount() > 0 && productType.getChildren() != null && productType.getChildren().size() > 0) {
                thirdCategoryList.add(productType);
            } else if (productType.getProdCount() > 0) {
                productTypeList.add(productType);
            } else if (productType.getAmaBanners() != null && productType.getAmaBanners().size() > 0) {
                secondCategoryList.add(productType);
            }
        }
        // All flat types share one block: a space row, then a single level-1 categories row
        // holding them all. This block always comes first in the list.
        if (productTypeList.size() > 0) {
            MultiplyItem title1 = new MultiplyItem();
            title1.setItemType(MultiplyItemAdapter.TYPE_SPACE);
            multiplyItems.add(title1);
            MultiplyItem content1 = new MultiplyItem();
            content1.setItemType(MultiplyItemAdapter.TYPE_CATEGORIES);
            content1.setItemTypeLevel(1);
            content1.setChildren(productTypeList);
            multiplyItems.add(content1);
        }

        // Each banner-only type adds a header row followed by a banner row. The banners are capped
        // at the first five: with 7 banners, subList(0, 5) keeps indexes 0 to 4, as a view of the
        // original list.
        if (secondCategoryList.size() > 0) {
            for(ProductType productType:secondCategoryList) {
                MultiplyItem header = new MultiplyItem();
                header.setItemType(MultiplyItemAdapter.TYPE_HEADER);
                header.setSecondCategory(productType);
                multiplyItems.add(header);
                MultiplyItem content = new MultiplyItem();
                content.setItemType(MultiplyItemAdapter.TYPE_BANNER);
                List<NewBanner> newBanners = productType.getAmaBanners();
                if(newBanners.size() >= 5){
                    content.setBannerList(newBanners.subList(0, 5));
                }else{
                    content.setBannerList(newBanners);
                }
                multiplyItems.add(content);
            }
        }

        // Each type with children adds a header, then, if it has banners, a banner row capped at
        // five and a space row, and finally a level-2 categories row with its children. These
        // groups come after all banner sections.
        if (thirdCategoryList.size() > 0) {
            for (ProductType productType : thirdCategoryList) {

                MultiplyItem header = new MultiplyItem();
                header.setItemType(MultiplyItemAdapter.TYPE_HEADER);
                header.setSecondCategory(productType);
                multiplyItems.add(header);

                List<NewBanner> newBanners = productType.getAmaBanners();
                if (newBanners != null && newBanners.size() > 0) {
                    MultiplyItem banner = new MultiplyItem();
                    banner.setItemType(MultiplyItemAdapter.TYPE_BANNER);
                    if (newBanners.size() >= 5) {
                        banner.setBannerList(newBanners.subList(0, 5));
                    } else {
                        banner.setBannerList(newBanners);
                    }
                    multiplyItems.add(banner);

                    MultiplyItem title2 = new MultiplyItem();
                    title2.setItemType(MultiplyItemAdapter.TYPE_SPACE);
                    multiplyItems.add(title2);
                }
                MultiplyItem thirdCategoryItem = new MultiplyItem();
                thirdCategoryItem.setItemType(MultiplyItemAdapter.TYPE_CATEGORIES);
                thirdCategoryItem.setItemTypeLevel(2);
                thirdCategoryItem.setChildren(productType.getChildren());
                multiplyItems.add(thirdCategoryItem);
            }
        }
    }

    /**
     * Ends every load. It hides the progress bar and clears loading before anything else, so a
     * later refresh or retry can start even when nothing is shown.
     */
    private void updateViewState() {
        this.progressBar.setVisibility(View.GONE);
        loading = false;

        // For style 4, the swipe spinner is stopped whether or not rows arrived. The container is
        // shown only when multiplyItems has at least one row.
        if (AppConfigManager.categoryLayoutStyle == 4) {
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
            if (multiplyItems != null && multiplyItems.size() > 0) {
                container.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                setupStyle4();
            } else {
                container.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            // For the other styles, the choice rests on productTypes. Styles 1 and 2 share the
            // style-1 layout, and style 3 has its own. Any other style value leaves the container
            // visible without rebuilding it.
            if (productTypes.isEmpty()) {
                container.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                container.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                if (AppConfigManager.categoryLayoutStyle == 1 || AppConfigManager.categoryLayoutStyle == 2) {
                    setupStyle1();
                } else if (AppConfigManager.categoryLayoutStyle == 3) {
                    setupStyle3();
                }
            }
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        // Loads when the tab becomes visible, but only if nothing has been loaded yet (style 4
        // fills multiplyItems, the other styles productTypes) and no request is running.
        if (visible && isPrepared  && productTypes.isEmpty() && (multiplyItems == null || multiplyItems.isEmpty()) && !this.loading)
            loadCategories();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Updating on every resume lets cart changes made in other screens show up in the badge on
        // return.
        updateCartNum();
    }

    public void updateCartNum() {
        // A new CartBadgeUpdater is created on each call and writes the count into the toolbar's
        // badge button.
        new CartBadgeUpdater(context).update(cartNumView);
    }

    /**
     * Reads the outer fragments and productTypes lists directly, so it holds no copy of its own.
     * Page i shows fragments[i] under the name of productTypes[i].
     */
    public class CategoryPagerAdapter extends FragmentPagerAdapter {

        public CategoryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter asks for an item only when no fragment exists yet for that
            // position under the child manager, so a fragment is taken from the list once per
            // position.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Takes the title from productTypes at the same index, which relies on the two lists
            // being filled in step.
            ProductType productType = productTypes.get(position);
            return productType.getName();
        }
    }
}
