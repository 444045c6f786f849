/*
 * Lists products for one source chosen from the launch intent: a live session, an area, a
 * promotion or a category. The list sits in a pull-to-refresh RecyclerView that pages 15 items at
 * a time. Pull-to-refresh, the sort buttons and the tag filter dialog all go through
 * reloadProducts, which resets offset, totalCount and loadingMore before loadProducts calls the
 * matching API. Load-more calls loadProducts directly with loadingMore set, so the response is
 * appended instead of replacing the list. The products list is created here and given to the
 * adapter, and every change to it is followed by notifyDataSetChanged. A list/grid toggle swaps
 * layout managers and item decorations and saves the choice in preferences for later launches.
 */
package com.ixdelin.mobile.module.product.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.api.AddressApi;
import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.utils.FilterDialogHelper;
import com.ixdelin.mobile.module.common.utils.LocalStore;
import com.ixdelin.mobile.module.common.utils.PageIndicatorUtils;
import com.ixdelin.mobile.module.common.utils.PreferenceUtils;
import com.ixdelin.mobile.module.common.utils.ScreenUtils;
import com.ixdelin.mobile.module.common.utils.ToastUtil;
import com.ixdelin.mobile.module.common.analytics.CategoryNavigator;
import com.ixdelin.mobile.module.common.models.Level;
import com.ixdelin.mobile.module.common.models.MaxResponse;
import com.ixdelin.mobile.module.common.models.Product;
import com.ixdelin.mobile.module.common.models.ProductType;
import com.ixdelin.mobile.module.common.models.TagGroup;
import com.ixdelin.mobile.module.common.widget.ArrowSortView;
import com.ixdelin.mobile.module.common.widget.SpaceItemDecoration;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.adapters.PromotionActive;
import com.ixdelin.mobile.module.product.adapters.ProductAdapter2;
import com.ixdelin.mobile.module.product.api.ProductApi2;
import com.ixdelin.mobile.module.product.helpers.CartBadgeUpdater;
import com.ixdelin.mobile.module.product.models.PromotionResult;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

import java.util.ArrayList;

/**
 * Acts as the click listener for the default, price and sales sort controls and the layout toggle;
 * onClick dispatches on the view id.
 */
public class ProductsActivity extends BaseProductActivity implements View.OnClickListener {
    /**
     * Category whose products are listed when no live id, area key or promotion key is given; a
     * value above 0 also triggers the visit record.
     */
    private int categoryId;
    /**
     * Start index of the next page request, set to products.size() after each non-empty page; with
     * 15 items loaded, the next request starts at 15.
     */
    private int offset;
    /**
     * Total number of matching items, taken from the first response after a reset; load-more stops
     * once products.size() reaches it.
     */
    private int totalCount;
    private TextView filterView;
    private TextView sortDefaultView;
    private TextView sortPriceView;
    private TextView sortSaleView;
    private ArrayList<Product> products;

    private RecyclerView recyclerView;
    private ProductAdapter2 adapter;
    private Activity activity;
    /**
     * True only while an appended page is in flight; it tells the callbacks to append and close
     * the footer rather than replace the list and close the header.
     */
    private boolean loadingMore;
    private boolean sortChanged;
    private FilterDialogHelper filterHelper;
    /**
     * Tag ids picked in the filter dialog, sent with area, promotion and category requests; the
     * whole list is replaced on each filter change.
     */
    private ArrayList<String> selectedFilters;
    private TextView promotionTip;
    private SmartRefreshLayout refreshLayout;
    private TextView pageView;
    private ImageButton backTopButton;
    /**
     * Scroll distance beyond which the back-to-top button appears.
     */
    private int screenHeight;
    private ImageView layoutToggle;
    private LinearLayoutManager linearLayoutManager;
    private GridLayoutManager gridLayoutManager;
    /**
     * True for the two-column grid; read from and written to preferences, so the choice survives
     * relaunches.
     */
    private boolean gridMode;
    private SpaceItemDecoration gridDecoration;
    private SpaceItemDecoration listDecoration;
    private ArrowSortView countSortArrow;
    private ArrowSortView priceSortArrow;
    private LinearLayout countSortLayout;
    private LinearLayout priceSortLayout;
    private View emptyView;
    /**
     * Built at most once, in onResume, from the stored level id; stays null when no positive id is
     * stored.
     */
    private Level level;
    /**
     * Server sort expression; onClick also compares it to decide which direction a repeated tap on
     * price or sales switches to.
     */
    private String sortOrder;
    /**
     * Optional source keys from the intent; in loadProducts the first non-empty one of live id,
     * area key and promotion key picks the endpoint.
     */
    private String areaKey;
    private String promotionKey;
    /**
     * Promotion details passed with the intent; only types 1 and 2 produce the header tip.
     */
    private PromotionActive.ActiveInfo activeInfo;
    private Button cartNumButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mproduct_activity_category_product_list);
        // All view setup runs from initExtras after the layout is inflated, because it looks up
        // views by id.
        initExtras();
    }

    private void initExtras() {
        // The id extra may arrive as a string or as an int. A non-empty string wins and must parse
        // as an integer, or Integer.valueOf throws NumberFormatException. Otherwise the int extra
        // is read, defaulting to 0. getExtras() is dereferenced directly, so the activity must be
        // started with extras.
        if (TextUtils.isEmpty(getIntent().getExtras().getString("id"))) {
            categoryId = getIntent().getExtras().getInt("id", 0);
        } else {
            categoryId = Integer.valueOf(getIntent().getExtras().getString("id"));
        }
        areaKey = getIntent().getStringExtra("area_key");
        promotionKey = getIntent().getStringExtra("promotion_key");
        activeInfo = (PromotionActive.ActiveInfo) getIntent().getSerializableExtra("active");
        activity = this;
        offset = 0;
        totalCount = 0;
        // Default sort; it becomes +liveProdIndex when a live_id extra is present, the same rule
        // the default button applies in onClick.
        sortOrder = "priorOrder,-onlineTime";
        selectedFilters = new ArrayList<>();
        if (!TextUtils.isEmpty(getIntent().getStringExtra("live_id"))) {
            sortOrder = "+liveProdIndex";
        }
        // initToolbar and initViews read categoryId, the source keys and sortOrder, so they run
        // after those fields are set.
        initToolbar();
        initViews();
        // A categoryId of 0, meaning no usable id extra, is not recorded.
        if (categoryId > 0) {
            recordCategoryVisit();
        }
    }

    /**
     * Passes the launch context to CategoryNavigator.recordVisit, with the id as a string: the
     * title, the recommend and banner flags and the seq position, defaulting to empty, false and
     * 0.
     */
    private void recordCategoryVisit() {
        String title = getIntent().getExtras().getString("title", "");
        boolean isRecommend = getIntent().getExtras().getBoolean("recommend", false);
        boolean isBanner = getIntent().getExtras().getBoolean("banner", false);
        int index = getIntent().getExtras().getInt("seq", 0);
        CategoryNavigator.recordVisit(this, String.valueOf(categoryId), title, isRecommend, isBanner, index);
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        final TextView title = (TextView) toolbar.findViewById(R.id.title);
        String titleStr = getIntent().getStringExtra("title");
        // Without a title extra, the name of the first product type returned for categoryId is
        // shown; an empty result or a failure falls back to that same title extra.
        if (TextUtils.isEmpty(titleStr)) {
            ProductApi2.getInstance().getProductTypes(categoryId, new ApiCallbacks.ApiCallback<MaxResponse<ProductType>>() {
                @Override
                public void onSuccess(MaxResponse<ProductType> productTypeMaxResponse) {
                    if (productTypeMaxResponse.getResults() == null || productTypeMaxResponse.getResults().isEmpty()) {
                        title.setText(getIntent().getStringExtra("title"));
                    } else {
                        title.setText(productTypeMaxResponse.getResults().get(0).getName());
                    }
                }

                @Override
                public void onFail(Throwable e) {
                    title.setText(getIntent().getStringExtra("title"));
                }
            });
        } else {
            title.setText(titleStr);
        }
        toolbar.findViewById(R.id.cart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, CartActivity.class);
                startActivity(intent);
            }
        });
        // The hideHomeCart resource flag hides the whole cart layout; the click listener above
        // stays attached.
        if (activity.getResources().getBoolean(R.bool.hideHomeCart)) {
            findViewById(R.id.cart_layout).setVisibility(View.GONE);
        }
        // Badge that refreshCartCount fills in on each resume.
        cartNumButton = (Button) findViewById(R.id.cart_num);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the badge is recomputed each time the screen returns to the
        // foreground.
        refreshCartCount();
        //获取当前用户级别
        Object idObj = LocalStore.getInstance().getValue(activity, "level", "id");
        int id = -1;
        // A missing or non-Integer stored value leaves id at -1, which skips the block below.
        if (idObj instanceof Integer)
            id = (int) idObj;
        // level is created only while null, so later resumes keep the first value even if the
        // stored id changes.
        if (level == null && id > 0) {
            level = new Level();
            level.setId(id);
        }
    }

    /**
     * Each call hands the lookup and the badge update to a new CartBadgeUpdater.
     */
    public void refreshCartCount() {
        new CartBadgeUpdater(activity).update(cartNumButton);
    }


    /**
     * Shows the filter entry only if at least one tag group has tag entities; for example, two
     * groups with one of them empty leave one usable group, and the filter becomes visible. On
     * failure nothing changes, so the filter stays hidden as initViews left it.
     */
    private void loadTagGroups() {
        AddressApi.getInstance().getTagGroups(new ApiCallbacks.ApiCallback<MaxResponse<TagGroup>>() {

            @Override
            public void onSuccess(MaxResponse<TagGroup> tagGroupMaxResponse) {
                ArrayList<TagGroup> tagGroups = new ArrayList<>();
                if (tagGroupMaxResponse == null
                        || tagGroupMaxResponse.getResults() == null
                        || tagGroupMaxResponse.getResults().isEmpty()) {
                    filterView.setVisibility(View.GONE);
                } else {
                    tagGroups.clear();
                    for (TagGroup tagGroup : tagGroupMaxResponse.getResults()) {
                        if (tagGroup.getProductTagEntities() != null && !tagGroup.getProductTagEntities().isEmpty()) {
                            tagGroups.add(tagGroup);
                        }
                    }
                    if (tagGroups.size() > 0) {
                        filterView.setVisibility(View.VISIBLE);
                    } else {
                        filterView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onFail(Throwable e) {

            }
        });
    }

    private void initViews() {
        sortDefaultView = (TextView) findViewById(R.id.sort_default);
        sortPriceView = (TextView) findViewById(R.id.sort_price);
        sortSaleView = (TextView) findViewById(R.id.sort_sale);
        layoutToggle = (ImageView) findViewById(R.id.sort_layout);
        filterView = (TextView) findViewById(R.id.filter);
        // Stays hidden until loadTagGroups finds a usable tag group.
        filterView.setVisibility(View.GONE);
        filterHelper = new FilterDialogHelper(this, false, new FilterDialogHelper.FilterListener() {
            @Override
            public void onFilterChanged(int whichScreen, ArrayList<String> tagIds, int priorOrder) {
                selectedFilters.clear();
                if (tagIds != null) {
                    selectedFilters.addAll(tagIds);
                }
                reloadProducts();
            }
        });
        filterHelper.init();
        filterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterHelper.show();
            }
        });
        loadTagGroups();

        countSortArrow = (ArrowSortView) findViewById(R.id.asv_search_order_count);
        priceSortArrow = (ArrowSortView) findViewById(R.id.asv_search_order_price);
        countSortLayout = (LinearLayout) findViewById(R.id.ll_search_order_count);
        priceSortLayout = (LinearLayout) findViewById(R.id.ll_search_order_price);

        sortDefaultView.setOnClickListener(this);
        priceSortLayout.setOnClickListener(this);
        countSortLayout.setOnClickListener(this);
        layoutToggle.setOnClickListener(this);
        // Hides the sales sort when the hideProductSales resource flag is set.
        if (activity.getResources().getBoolean(R.bool.hideProductSales)) {
            countSortLayout.setVisibility(View.GONE);
        }

        // Starts with the default sort highlighted, matching the sortOrder set in initExtras.
        resetSortState();
        sortDefaultView.setSelected(true);
        sortDefaultView.setTextColor(getResources().getColor(R.color.text_color_high_light));

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        emptyView = findViewById(R.id.empty);
        ((TextView) emptyView).setText(R.string.pro_empty_view_no_product);
        // products and adapter are created once; the adapter is built with this list, and
        // loadProducts changes the list and then calls notifyDataSetChanged.
        if (products == null) {
            products = new ArrayList<>();
        }
        if (adapter == null) {
            adapter = new ProductAdapter2(products);
        }
        gridDecoration = new SpaceItemDecoration(0, 0, 1, 0);
        listDecoration = new SpaceItemDecoration(0, 2, 2, 0);
        linearLayoutManager = new LinearLayoutManager(activity);
        // Two columns in grid mode.
        gridLayoutManager = new GridLayoutManager(activity, 2);
        gridMode = PreferenceUtils.getBoolean(activity, "products_layout", "grid", false);
        // Each mode adds one decoration here; onClick removes the other mode's decoration when
        // switching, so only one is attached at a time.
        if (gridMode) {
            layoutToggle.setImageResource(R.mipmap.ic_layout_type_list);
            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.addItemDecoration(listDecoration);
        } else {
            layoutToggle.setImageResource(R.mipmap.ic_layout_type_grid);
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.addItemDecoration(gridDecoration);
        }
        recyclerView.setAdapter(adapter);
        // initRefresh starts the first load via autoRefresh, and the adapter is already attached
        // by this point.
        initRefresh();
        adapter.setGridMode(gridMode);

        promotionTip = (TextView) findViewById(R.id.promotion_tip);
        // The tip is shown only for a promotion key whose active type is 1 or 2; with a key but
        // another type or no activeInfo, its visibility is left as the layout declares.
        if (TextUtils.isEmpty(promotionKey)) {
            promotionTip.setVisibility(View.GONE);
        } else if (activeInfo != null && (activeInfo.getType() == 1 || activeInfo.getType() == 2)) {
            promotionTip.setVisibility(View.VISIBLE);
            promotionTip.setText(String.format(activity.getString(R.string.active_head_tip), activeInfo.getName()));
        }
    }

    private void initRefresh() {
        screenHeight = ScreenUtils.getScreenHeight(activity);
        refreshLayout = (SmartRefreshLayout) findViewById(R.id.refresh_layout);
        pageView = (TextView) findViewById(R.id.page);
        backTopButton = (ImageButton) findViewById(R.id.back_top);
        pageView.setVisibility(View.GONE);
        backTopButton.setVisibility(View.GONE);
        // Starts the first load: autoRefresh ends in onRefresh, which calls reloadProducts.
        refreshLayout.autoRefresh();
        backTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gridMode) {
                    gridLayoutManager.scrollToPosition(0);
                } else {
                    linearLayoutManager.scrollToPosition(0);
                }
                // Closes the load-more footer after jumping back to the top.
                refreshLayout.finishLoadMore();
            }
        });
        refreshLayout.setOnRefreshListener(new com.scwang.smartrefresh.layout.listener.OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                reloadProducts();
            }
        });
        refreshLayout.setOnLoadMoreListener(new com.scwang.smartrefresh.layout.listener.OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // More pages exist while fewer items are held than the reported total, e.g. 30 of
                // 42. At 42 of 42 the footer switches to its no-more-data state, which
                // reloadProducts later clears.
                if (products.size() < totalCount) {
                    loadingMore = true;
                    loadProducts();
                } else {
                    refreshLayout.setEnableFooterFollowWhenNoMoreData(true);
                    refreshLayout.finishLoadMoreWithNoMoreData();
                }
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int lastVisibleItem;
                if (gridMode) {
                    lastVisibleItem = gridLayoutManager.findLastVisibleItemPosition();
                } else {
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                }
                // -1 means no item is visible yet, as with an empty list.
                if (lastVisibleItem > -1) {
                    // The page size of 15 matches the request size used in loadProducts.
                    PageIndicatorUtils.updatePageText(pageView, lastVisibleItem, totalCount, 15);
                    // Back-to-top appears once the list is scrolled more than one screen height,
                    // e.g. an offset of 2100 on a 1920-pixel-high screen.
                    if (recyclerView.computeVerticalScrollOffset() - screenHeight > 0) {
                        backTopButton.setVisibility(View.VISIBLE);
                    } else {
                        backTopButton.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The page indicator shows only while scrolling, and load-more is enabled only
                // when the list can actually scroll.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    pageView.setVisibility(View.GONE);
                } else {
                    if (PageIndicatorUtils.isScrollable(recyclerView)) {
                        pageView.setVisibility(View.VISIBLE);
                        refreshLayout.setEnableLoadMore(true);
                    } else {
                        pageView.setVisibility(View.GONE);
                        refreshLayout.setEnableLoadMore(false);
                    }
                }
            }
        });
    }

    /**
     * Fetches one page of 15 items starting at offset, using the current sortOrder. The endpoint
     * is chosen in this order: live id, area key, promotion key, then category. Both callbacks use
     * loadingMore to tell a reload from an appended page.
     */
    private void loadProducts() {
        ApiCallbacks.ApiCallback<MaxResponse<Product>> callback = new ApiCallbacks.ApiCallback<MaxResponse<Product>>() {
            @Override
            public void onSuccess(MaxResponse<Product> productMaxResponse) {
                // totalCount is 0 only at start or after reloadProducts, so the first page of each
                // query sets the total and later pages leave it alone.
                if (totalCount == 0) {
                    totalCount = productMaxResponse.getCount();
                }
                // A reload replaces the list and closes the header; a load-more appends and closes
                // the footer.
                if (!loadingMore) {
                    refreshLayout.finishRefresh(true);
                    products.clear();
                } else {
                    refreshLayout.finishLoadMore(true);
                    loadingMore = false;
                }
                // An empty page leaves offset unchanged, so the next load-more asks for the same
                // offset again.
                if (productMaxResponse.getResults() != null && productMaxResponse.getResults().size() > 0) {
                    products.addAll(productMaxResponse.getResults());
                    offset = products.size();
                }
                adapter.notifyDataSetChanged();
                // The empty view depends on the whole list, not just this page.
                if (products.isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFail(Throwable e) {
                ToastUtil.showError(activity, e);
                // A failed load-more keeps the pages already shown; only that page fails.
                if (loadingMore) {
                    loadingMore = false;
                    refreshLayout.finishLoadMore(false);
                    return;
                }
                // A failed reload shows an empty list rather than the previous sort's or filter's
                // results.
                products.clear();
                emptyView.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
                refreshLayout.finishLoadMore(false);
                refreshLayout.finishRefresh(false);
            }
        };
        final String liveId = getIntent().getStringExtra("live_id");
        if (!TextUtils.isEmpty(liveId)) {
            // Live products are requested without selectedFilters.
            ProductApi2.getInstance().getLiveProducts(liveId, offset, 15, sortOrder, callback);
        } else if (!TextUtils.isEmpty(areaKey)) {
            ProductApi2.getInstance().getAreaProducts(areaKey, offset, 15, selectedFilters, sortOrder, callback);
        } else if (!TextUtils.isEmpty(promotionKey)) {
            // Promotion results arrive wrapped in a PromotionResult, and its product page is
            // handled the same way as in the shared callback.
            ProductApi2.getInstance().getPromotionProducts(promotionKey, selectedFilters, offset, 15, sortOrder, new ApiCallbacks.ApiCallback<PromotionResult>() {
                @Override
                public void onSuccess(PromotionResult result) {
                    // A null result or a null product page leaves the list as it was.
                    if (result != null && result.getProducts() != null) {
                        MaxResponse<Product> productMaxResponse = result.getProducts();
                        if (totalCount == 0) {
                            totalCount = productMaxResponse.getCount();
                        }
                        if (!loadingMore) {
                            refreshLayout.finishRefresh(true);
                            products.clear();
                        } else {
                            refreshLayout.finishLoadMore(true);
                            loadingMore = false;
                        }
                        if (productMaxResponse.getResults() != null && productMaxResponse.getResults().size() > 0) {
                            products.addAll(productMaxResponse.getResults());
                            offset = products.size();
                        }
                    }
                    adapter.notifyDataSetChanged();
                    if (products.isEmpty()) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFail(Throwable e) {
                    if (loadingMore) {
                        loadingMore = false;
                        refreshLayout.finishLoadMore(false);
                        return;
                    }
                    products.clear();
                    emptyView.setVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();
                    refreshLayout.finishLoadMore(false);
                    refreshLayout.finishRefresh(false);
                }
            });
        } else {
            ProductApi2.getInstance().getCategoryProducts(categoryId, selectedFilters, offset, 15, sortOrder, callback);
        }
    }

    @Override
    public void onClick(View v) {
        // Layout toggle: flips gridMode, saves it, then swaps the layout manager and decoration so
        // exactly one decoration stays attached.
        if (v.getId() == R.id.sort_layout) {
            gridMode = !gridMode;
            refreshLayout.finishLoadMore();
            PreferenceUtils.putBoolean(activity, "products_layout", "grid", gridMode);
            sortChanged = false;
            if (gridMode) {
                layoutToggle.setImageResource(R.mipmap.ic_layout_type_list);
                recyclerView.setLayoutManager(gridLayoutManager);
                recyclerView.removeItemDecoration(gridDecoration);
                recyclerView.addItemDecoration(listDecoration);
            } else {
                layoutToggle.setImageResource(R.mipmap.ic_layout_type_grid);
                recyclerView.setLayoutManager(linearLayoutManager);
                recyclerView.removeItemDecoration(listDecoration);
                recyclerView.addItemDecoration(gridDecoration);
            }
            // Setting the adapter again makes the new layout manager bind all items afresh;
            // toggleGridMode then updates the adapter, which initViews set up with
            // setGridMode(gridMode).
            recyclerView.setAdapter(adapter);
            adapter.toggleGridMode();
        } else if (v.getId() == R.id.sort_default) {
            resetSortState();
            sortDefaultView.setSelected(true);
            sortDefaultView.setTextColor(getResources().getColor(R.color.text_color_high_light));
            sortOrder = "priorOrder,-onlineTime";
            if (!TextUtils.isEmpty(getIntent().getStringExtra("live_id"))) {
                sortOrder = "+liveProdIndex";
            }
            reloadProducts();
        } else if (v.getId() == R.id.ll_search_order_price) {
            resetSortState();
            sortPriceView.setTextColor(getResources().getColor(R.color.text_color_high_light));
            // Price alternates direction: the first tap, or a tap coming from any other sort,
            // gives +currentPrice; a repeat tap gives -currentPrice, and a third tap gives
            // ascending again.
            if (sortOrder.equals("+currentPrice,priorOrder")) {
                sortOrder = "-currentPrice,priorOrder";
                this.priceSortArrow.showDescending();
            } else {
                sortOrder = "+currentPrice,priorOrder";
                this.priceSortArrow.showAscending();
            }
            sortPriceView.setSelected(true);
            reloadProducts();

        } else if (v.getId() == R.id.ll_search_order_count) {
            resetSortState();
            sortSaleView.setTextColor(getResources().getColor(R.color.text_color_high_light));
            // Sales starts descending: the first tap gives -totalSale, a repeat tap +totalSale,
            // then it goes back to descending.
            if (sortOrder.equals("-totalSale,priorOrder")) {
                sortOrder = "+totalSale,priorOrder";
                this.countSortArrow.showAscending();
            } else {
                sortOrder = "-totalSale,priorOrder";
                this.countSortArrow.showDescending();
            }
            sortSaleView.setSelected(true);
            reloadProducts();
        } else if (v.getId() == R.id.gift_button) {

        }
    }

    /**
     * Clears the highlight and arrows on all three sort controls; callers then highlight the
     * chosen one.
     */
    private void resetSortState() {
        sortDefaultView.setSelected(false);
        sortPriceView.setSelected(false);
        sortSaleView.setSelected(false);
        sortDefaultView.setTextColor(getResources().getColor(R.color.r_color_major));
        sortPriceView.setTextColor(getResources().getColor(R.color.r_color_major));
        sortSaleView.setTextColor(getResources().getColor(R.color.r_color_major));
        this.priceSortArrow.reset();
        this.countSortArrow.reset();
    }

    /**
     * Shared entry for refresh, sort and filter changes. It sends paging back to the first page so
     * loadProducts replaces the list, and it clears the no-more-data state set by onLoadMore.
     */
    private void reloadProducts() {
        refreshLayout.finishLoadMore();
        sortChanged = false;
        offset = 0;
        totalCount = 0;
        loadingMore = false;
        refreshLayout.setNoMoreData(false);
        loadProducts();
    }
}
