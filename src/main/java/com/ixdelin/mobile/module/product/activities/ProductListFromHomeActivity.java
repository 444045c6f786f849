/*
 * Shows a paged, pull-to-refresh list of products for an entry chosen by either a serial number or
 * an area key from the launching intent. onCreate reads the intent extras, then builds the
 * toolbar, the list and the SmartRefreshLayout listeners. Refresh and load-more both go through
 * loadProducts, and the loadingMore flag tells its callback whether to replace or append to the
 * products list that the adapter shows. totalCount is taken from the first non-empty response. A
 * scroll listener drives the page indicator, the back-to-top button and whether load-more is
 * enabled.
 */
package com.ixdelin.mobile.module.product.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.models.Level;
import com.ixdelin.mobile.module.common.models.MaxResponse;
import com.ixdelin.mobile.module.common.models.Product;
import com.ixdelin.mobile.module.common.utils.LocalStore;
import com.ixdelin.mobile.module.common.utils.PageIndicatorUtils;
import com.ixdelin.mobile.module.common.utils.ScreenUtils;
import com.ixdelin.mobile.module.common.widget.SpaceItemDecoration;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.adapters.ProductAdapter;
import com.ixdelin.mobile.module.product.api.ProductApi2;
import com.ixdelin.mobile.module.product.helpers.CartBadgeUpdater;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;

/**
 * 翻页的列表
 */
public class ProductListFromHomeActivity extends BaseProductActivity {

    /**
     * Each request asks for this many products, and the same value is passed to the page
     * indicator.
     */
    private final static int LIMIT = 15;//每次加载的商品数量

    private Activity activity;

    private SpaceItemDecoration itemDecoration;

    private TextView pageIndicator;
    private ImageButton backTopButton;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private View emptyView;
    private SmartRefreshLayout refreshLayout;
    private Button cartCountButton;

    private Level level;
    private ArrayList<Product> products;
    private ProductAdapter adapter;

    //上拉刷新
    private boolean loadingMore;
    private boolean noMoreData;
    /**
     * Offset for the next request. A pull-to-refresh resets it to 0 so the first page is fetched
     * again.
     */
    private int pageOffset = 0;
    /**
     * Total reported by the server, taken once from the first non-empty response. Load-more stops
     * requesting once the held products reach it.
     */
    private int totalCount = 0;
    /**
     * Set to the screen height in setupRefresh, so the back-to-top button appears only after
     * scrolling further than one screen.
     */
    private int scrollThreshold;

    //传入数据panramas
    private String areaKey;
    private String bgUrl;
    private String serialNum;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mproduct_activity_product_list_for_home);
        initData();
    }

    private void initData() {
        // When loadProducts builds a request, serialNum takes precedence over areaKey. bgUrl goes
        // to the adapter.
        areaKey = getIntent().getStringExtra("area_key");
        bgUrl = getIntent().getStringExtra("bg_url");
        serialNum = getIntent().getStringExtra("serialNum");
        // Must be assigned before setupToolbar, whose click listeners and resource check go
        // through it.
        activity = this;

        pageOffset = 0;
        totalCount = 0;

        setupToolbar();
        setupRecyclerView();
    }

    private void setupToolbar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView title = (TextView) toolbar.findViewById(R.id.title);
        title.setText(getIntent().getStringExtra("title"));
        toolbar.findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity, SearchActivity.class));
            }
        });
        toolbar.findViewById(R.id.cart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity, CartActivity.class));
            }
        });
        // A resource flag can hide the cart button together with its badge.
        if (activity.getResources().getBoolean(R.bool.hideHomeCart)){
            findViewById(R.id.cart_layout).setVisibility(View.GONE);
        }
        cartCountButton = (Button) findViewById(R.id.cart_num);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshCartCount();
        // The stored level id is used only when it is an Integer above zero; any other value
        // becomes -1 and leaves level unset. A level that is already built is kept, so a later
        // change in the store does not replace it.
        Object levelIdValue = LocalStore.getInstance().getValue(activity, "level", "id");
        int levelId = (levelIdValue instanceof Integer) ? (int) levelIdValue : -1;
        if (level == null && levelId > 0) {
            level = new Level();
            level.setId(levelId);
        }
    }

    public void refreshCartCount() {
        new CartBadgeUpdater(activity).update(cartCountButton);
    }

    private void setupRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        emptyView = findViewById(R.id.empty);

        // The list and adapter are created only if absent, and the first page is requested only
        // while the list is empty.
        if (products == null) {
            products = new ArrayList<>();
        }
        if (products.isEmpty()) {
            loadProducts();
        }

        if (adapter == null) {
            adapter = new ProductAdapter(products
                    , bgUrl);
        }
        itemDecoration = new SpaceItemDecoration(0, 0, 1, 0);
        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(adapter);
        setupRefresh();
    }

    private void setupRefresh() {
        scrollThreshold = ScreenUtils.getScreenHeight(activity);
        refreshLayout = (SmartRefreshLayout) findViewById(R.id.refresh_layout);
        pageIndicator = (TextView) findViewById(R.id.page);
        backTopButton = (ImageButton) findViewById(R.id.back_top);

        pageIndicator.setVisibility(View.GONE);
        backTopButton.setVisibility(View.GONE);

        refreshLayout.autoRefresh();

        backTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps to the first item and closes any load-more footer still showing.
                layoutManager.scrollToPosition(0);
                refreshLayout.finishLoadMore();
            }
        });

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // Resets paging: the cleared flag tells the callback to replace the list, and
                // offset 0 fetches the first page.
                loadingMore = false;
                pageOffset = 0;
                loadProducts();

            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // Requests more only while fewer products are held than totalCount. Example: with
                // totalCount 40 and 30 held, the request uses offset 30. Once a 10-item page
                // brings the count to 40, the next pull shows the no-more-data footer instead.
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
                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                // -1 means no item is visible, so the indicator and button are updated only once
                // rows are laid out.
                if (lastVisibleItemPosition > -1) {
                    PageIndicatorUtils.updatePageText(pageIndicator, lastVisibleItemPosition, totalCount, LIMIT);
                    // Example: on a 1920-pixel-tall screen, the button shows once the list has
                    // scrolled past 1920 pixels and hides again above that.
                    if (recyclerView.computeVerticalScrollOffset() - scrollThreshold > 0) {
                        backTopButton.setVisibility(View.VISIBLE);
                    } else {
                        backTopButton.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The indicator shows only while the list is moving. Each time scrolling starts,
                // load-more is enabled or disabled depending on whether the list can scroll at
                // all.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    pageIndicator.setVisibility(View.GONE);
                } else {
                    if (PageIndicatorUtils.isScrollable(recyclerView)) {
                        pageIndicator.setVisibility(View.VISIBLE);
                        refreshLayout.setEnableLoadMore(true);
                    } else {
                        pageIndicator.setVisibility(View.GONE);
                        refreshLayout.setEnableLoadMore(false);
                    }
                }
            }
        });
    }

    private void loadProducts() {
        ApiCallbacks.ApiCallback<MaxResponse<Product>> callback = new ApiCallbacks.ApiCallback<MaxResponse<Product>>() {
            @Override
            public void onSuccess(MaxResponse<Product> result) {
                if (result != null && result.getResults() != null && result.getResults().size() > 0) {
                    if (totalCount == 0) {
                        totalCount = result.getCount();
                    }
                    if (result.getResults().size() < LIMIT) {
                        noMoreData = true;
                    }
                    // On a refresh, the old items are cleared only after new ones arrive, so the
                    // previous list stays visible until then. On a load-more, the footer closes
                    // and the page is appended.
                    if (!loadingMore) {
                        refreshLayout.finishRefresh(true);
                        products.clear();
                    } else {
                        refreshLayout.finishLoadMore(true);
                        loadingMore = false;
                    }
                    products.addAll(result.getResults());
                    //分页查询的offset是当前所有的数量, 而不是当前页查询到的数量
                    pageOffset = products.size();
                    adapter.notifyDataSetChanged();
                } else {
                    // An empty or missing page closes both spinners and leaves the current list as
                    // it is.
                    noMoreData = true;
                    loadingMore = false;
                    refreshLayout.finishRefresh(true);
                    refreshLayout.finishLoadMore(true);
                }

                // Runs after either branch, so a first load with no results shows the empty view.
                if (products.isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFail(Throwable e) {
                // A failed load-more keeps the pages already shown; only that page fails.
                if (loadingMore) {
                    loadingMore = false;
                    refreshLayout.finishLoadMore(false);
                    return;
                }
                // A failed refresh or first load empties the list, shows the empty view and closes
                // both spinners with a failure state.
                products.clear();
                emptyView.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
                refreshLayout.finishLoadMore(false);
                refreshLayout.finishRefresh(false);
            }
        };
        // A non-empty serial number selects the serial-number query, and otherwise the area key is
        // used. Both get the same offset, page size, empty string argument and callback.
        if(!TextUtils.isEmpty(serialNum)){
            ProductApi2.getInstance().getProductsBySerialNum(serialNum, pageOffset, LIMIT, "", callback);
        }else {
            ProductApi2.getInstance().getProductsByAreaKey(areaKey, pageOffset, LIMIT, "", callback);
        }
    }

}
