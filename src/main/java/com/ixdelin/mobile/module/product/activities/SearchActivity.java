/*
 * Product search screen: it takes a keyword, tag or voucher id from the launching intent, shows
 * search history and hot words while the field is empty, and pages results in groups of 15 into a
 * list or a two-column grid. Every search, sort tap or filter change goes through reload(), which
 * clears paging and area state and calls loadProducts(). Each reply replaces or extends products,
 * and showProducts() then decides what to display. Once all result pages are in, or none came
 * back, area products are paged in below the results by loadArea() under the same pull-up gesture.
 * Voucher mode, set by a non-empty voucher id, hides history and filters, uses its own order
 * strings and has no area.
 */
package com.ixdelin.mobile.module.product.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.analytics.CategoryNavigator;
import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.models.MaxResponse;
import com.ixdelin.mobile.module.common.models.Product;
import com.ixdelin.mobile.module.common.utils.FilterDialogHelper;
import com.ixdelin.mobile.module.common.utils.PageIndicatorUtils;
import com.ixdelin.mobile.module.common.utils.ScreenUtils;
import com.ixdelin.mobile.module.common.utils.ToastUtil;
import com.ixdelin.mobile.module.common.widget.ArrowSortView;
import com.ixdelin.mobile.module.common.widget.AutoNextLineLayout;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.adapters.ProductAdapter;
import com.ixdelin.mobile.module.product.api.ProductApi2;
import com.ixdelin.mobile.module.product.helpers.CartBadgeUpdater;
import com.ixdelin.mobile.module.product.helpers.SearchHistory;
import com.ixdelin.mobile.module.product.models.ProductArea;
import com.ixdelin.mobile.module.product.models.ProductTag;
import com.ixdelin.mobile.module.product.models.SearchHotKey;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All screen state lives in fields shared by the UI listeners and the API callbacks. The flags
 * loadingMore and loadingMoreArea tell each callback whether to append to what is shown or replace
 * it.
 */
public class SearchActivity extends BaseProductActivity {

    private LinearLayout historyLayout;             //搜索历史从父布局
    private LinearLayout resultLayout;              //搜索结果父布局
    private RecyclerView recyclerView;
    /**
     * The single results list handed to ProductAdapter. Loads clear and refill it in place, and
     * the field is never reassigned after initViews.
     */
    private ArrayList<Product> products;
    /**
     * Stays null until a hot-word reply arrives with its switch on. While it is null, showHotWords
     * fetches the words instead of drawing them.
     */
    private List<String> hotWords;

    /**
     * Null means no area page has arrived since the last reload. loadArea stores the first
     * non-empty reply here, then appends to or replaces its product list.
     */
    private ProductArea productArea;
    private ArrayList<ProductTag> productTags;

    private String keyword;                         //关键字
    /**
     * The number of results already held, sent with each page request. It is set to
     * products.size() after each non-empty reply and zeroed by reload.
     */
    private int loadedCount;                        //加载数量
    private boolean loadingMore;
    /**
     * Set by a reply with fewer than 15 results, an empty reply or a failed first page.
     * showProducts then starts the area, and voucher-mode loadArea marks the refresh layout as
     * having no more data.
     */
    private boolean noMoreData;                     //true代表所有数据加载完成
    private boolean resultShown;
    /**
     * A non-empty tag lets initViews and init start a search even when the keyword is empty.
     */
    private String searchTag;
    /**
     * Passed unchanged to both search APIs. search() and setOrder rewrite it, and the voucher
     * variants carry more keys than the plain ones.
     */
    private String orderBy;                         //排序字段
    /**
     * Removed from keywords before searching. replaceAll reads it as a regular expression, and ';'
     * has no special meaning there, so each semicolon is simply dropped.
     */
    private String separator;                       //分隔符

    private EditText searchInput;                   //搜索框
    private ImageView searchClearButton;            //清除搜索框按钮
    private Button cartNumButton;                   //购物车数量显示
    private TextView filterButton;                  //筛选按钮

    private ImageView layoutTypeButton;             //布局模式转换按钮
    private TextView defaultOrderView;              //默认排序按钮
    private TextView priceOrderView;                //价格排序按钮
    private TextView countOrderView;                //销量排序按钮
    private LinearLayout priceOrderLayout;          //价格排序所在布局
    private LinearLayout countOrderLayout;          //销量排序所在布局
    private ArrowSortView priceSortView;            //价格排序视图
    private ArrowSortView countSortView;            //销量排序视图
    private AutoNextLineLayout historyTagContainer;
    private AutoNextLineLayout hotTagContainer;
    private RelativeLayout historyTagLayout;

    //滑动翻页相关
    private boolean areaLoadedAll = false;          //推荐分栏商品已全部加载
    private int loadStep = 0;
    private ProductAdapter productAdapter;
    private LinearLayout orderLayout;
    /**
     * 0 is list and 1 is grid. The value is read from and saved to SearchHistory, and every branch
     * on it picks the matching layout manager.
     */
    private int layoutType = 0;                     //默认商品列表未网格式排列
    /**
     * Taken from the count in the first reply after a reload. Load-more compares products.size()
     * with it to choose between another result page and the area.
     */
    private int totalCount;                         //列表总数量
    private LinearLayoutManager linearLayoutManager;
    private GridLayoutManager gridLayoutManager;

    private TextView hotTitle;
    private TextView pageIndicator;                 //页码显示对象
    private ImageButton backTopButton;
    private int screenWidth;
    /**
     * Running sum of vertical scroll deltas. The back-to-top button appears only while this sum is
     * larger than screenWidth.
     */
    private int scrollOffset;
    /**
     * Count of area products held, sent as the start of the next area request. resetArea and
     * reload set it back to 0.
     */
    private int areaOffset;
    private boolean loadingMoreArea;
    /**
     * Last known isFooter result for the last visible row. It keeps its old value when no row
     * position is available.
     */
    private boolean footerVisible;
    private boolean areaFlag;
    private SmartRefreshLayout refreshLayout;

    private TextView historyTitle;
    private ImageView historyClearButton;

    /**
     * An empty string means no category. It is set from the filter dialog when the dialog reports
     * an id above 0, and cleared by search() when the keyword changes.
     */
    private String categoryId = "";
    private FilterDialogHelper filterHelper;
    /**
     * Tag filters sent with every keyword search. The filter dialog replaces the whole list on
     * each change.
     */
    private ArrayList<String> selectedFilters;

    //是否是搜索优惠券商品
    protected boolean voucherSearch = false;
    /**
     * Sort value reported by the filter dialog and sent with keyword searches. It is reset to 0
     * when the keyword changes.
     */
    private int filterSort = 0;
    private String voucherId;
    //优惠券提示信息
    private AppBarLayout voucherRemindLayout;
    private TextView voucherInfoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mproduct_activity_search);
        // A non-empty voucher id switches the whole screen into voucher mode before init() reads
        // the flag.
        voucherId = getIntent().getStringExtra("voucher_id");
        if (voucherId != null && !TextUtils.isEmpty(voucherId)) {
            voucherSearch = true;
        }
        init();
    }

    private void init() {
        // separator and orderBy must be set before initViews, because initViews may call search()
        // at once and use both.
        separator = ";";        //自定义分隔符
        if (voucherSearch) {
            orderBy = "priorOrder,-onlineTime,+currentPrice,-totalSale";
        } else {
            orderBy = "priorOrder,-onlineTime";
        }
        // A missing search extra becomes "", so later length and replaceAll calls never meet null.
        keyword = getIntent().getStringExtra("search");
        if (keyword == null) {
            keyword = "";
        }
        searchTag = getIntent().getStringExtra("tag");
        selectedFilters = new ArrayList<>();
        // A tag extra searches the products that carry that tag (sent with the tag filters).
        if (!TextUtils.isEmpty(searchTag)) {
            selectedFilters.add(searchTag);
        }
        // initToolbar must run first. It binds searchInput and layoutTypeButton, and initViews
        // uses both.
        initToolbar();
        initViews();
        // Voucher mode hides the filter controls and loads straight away, with whatever keyword
        // the intent gave, usually empty.
        if (voucherSearch) {
            filterButton.setVisibility(View.GONE);
            findViewById(R.id.filter_area).setVisibility(View.GONE);
            reload();
        } else {
            // The listener reads the keyword back from the field, so text that was edited but not
            // submitted takes effect here. The tag list is replaced rather than merged, so the
            // intent's tag stays only if the dialog sends it back.
            filterHelper = new FilterDialogHelper(this, false, new FilterDialogHelper.FilterListener() {
                @Override
                public void onFilterChanged(int categoryId, ArrayList<String> filters, int sort) {
                    keyword = searchInput.getText().toString();
                    filterSort = sort;
                    if (categoryId > 0) {
                        SearchActivity.this.categoryId = String.valueOf(categoryId);
                    } else {
                        SearchActivity.this.categoryId = "";
                    }
                    selectedFilters.clear();
                    if (filters != null) {
                        selectedFilters.addAll(filters);
                    }
                    reload();
                }
            });
            // The dialog offers the tag groups beside the found products' categories.
            filterHelper.init();
            //需要根据tag搜索
            if (!TextUtils.isEmpty(searchTag)) {
                // initViews has already called search() for a tag. This reload runs once
                // filterHelper exists.
                reload();
            }
        }
    }

    //导航条设置
    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        searchInput = findViewById(R.id.search);

        // Tints the left compound drawable with the hint colour. Index 0 is used without a null
        // check, so the layout must give the field a left drawable.
        Drawable drawable = searchInput.getCompoundDrawables()[0];
        drawable.setColorFilter(searchInput.getResources().getColor(R.color.normal_hint_color), PorterDuff.Mode.SRC_ATOP);
        searchInput.setCompoundDrawables(drawable, null, null, null);
        layoutTypeButton = (ImageView) findViewById(R.id.iv_layout_type);
        searchClearButton = findViewById(R.id.iv_search_clear);
        searchClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchInput.setText("");
            }
        });
        // Only the keyboard's search action starts a search. It is consumed even when the field is
        // empty, and then nothing happens. Semicolons are stripped only from the searched keyword:
        // typing 'red;tea' searches 'redtea' while the field keeps 'red;tea'.
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String search = searchInput.getText().toString();
                    if (!search.isEmpty()) {
                        search = search.replaceAll(separator, "");
                        search(search);
                    }
                    return true;
                }
                return false;
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Emptying the field, by typing or with the clear button, switches back to the
                // history panel. Other text shows the clear button and calls onSearchTextChanged,
                // so results load only on submit or a tag tap.
                if (s.length() > 0) {
                    searchClearButton.setVisibility(View.VISIBLE);
                    onSearchTextChanged(s.toString());
                } else {
                    searchClearButton.setVisibility(View.GONE);
                    showHistory();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    //初始化布局
    private void initViews() {
        //优惠券提示控件
        voucherRemindLayout = findViewById(R.id.voucher_remind);
        voucherInfoView = findViewById(R.id.tv_voucher_info);
        // The voucher notice bar is shown only in voucher mode, and only when the intent also
        // carries non-empty notice text.
        String voucherInfo = getIntent().getStringExtra("voucher_info");
        if (voucherSearch && voucherInfo != null && !TextUtils.isEmpty(voucherInfo)) {
            voucherRemindLayout.setVisibility(View.VISIBLE);
            voucherInfoView.setText(voucherInfo);
        }
        //父控件
        historyLayout = (LinearLayout) findViewById(R.id.search_history_layout);
        resultLayout = (LinearLayout) findViewById(R.id.search_result_layout);
        historyTagLayout = (RelativeLayout) findViewById(R.id.rl_history_tag);
        // Results stay hidden until the first reply reaches showProducts.
        resultLayout.setVisibility(View.GONE);
        //清除历史视图控件
        historyTitle = (TextView) findViewById(R.id.search_history_title);
        hotTitle = (TextView) findViewById(R.id.search_hot_title);
        historyClearButton = (ImageView) findViewById(R.id.search_history_clear);
        historyTagContainer = (AutoNextLineLayout) findViewById(R.id.anl_history_tag);
        hotTagContainer = (AutoNextLineLayout) findViewById(R.id.anl_hot_tag);
        orderLayout = findViewById(R.id.rl_search_order);
        defaultOrderView = findViewById(R.id.tv_search_order_def);
        priceOrderLayout = findViewById(R.id.ll_search_order_price);
        countOrderLayout = findViewById(R.id.ll_search_order_count);

        // A resource flag can hide the sales sort. The count sort state is then never reached
        // through a tap.
        if (getResources().getBoolean(R.bool.hideProductSales)) {
            countOrderLayout.setVisibility(View.GONE);
        }

        priceOrderView = findViewById(R.id.tv_search_order_price);
        countOrderView = findViewById(R.id.tv_search_order_count);
        countSortView = findViewById(R.id.asv_search_order_count);
        priceSortView = findViewById(R.id.asv_search_order_price);
        filterButton = findViewById(R.id.filter);
        cartNumButton = (Button) findViewById(R.id.cart_num);

        // filterHelper is created only outside voucher mode. Voucher init hides this button, so a
        // click here always finds the helper.
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterHelper.show();
            }
        });
        findViewById(R.id.cart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SearchActivity.this, CartActivity.class);
                startActivity(intent);
            }
        });
        // INVISIBLE rather than GONE, so the cart area keeps its space in the toolbar row.
        if (getResources().getBoolean(R.bool.hideHomeCart)) {
            findViewById(R.id.cart_layout).setVisibility(View.INVISIBLE);
        }

        //商品数据显示
        products = new ArrayList<>();
        productTags = new ArrayList<>();
        // The adapter is built over the shared products list. The choose_product extra is passed
        // straight through to it.
        productAdapter = new ProductAdapter(SearchActivity.this, products, getIntent().getBooleanExtra("choose_product", false));
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        //用户设置的布局模式
        layoutType = SearchHistory.getLayout(this);
        // The icon shows the mode a tap switches to: list mode shows the grid icon, and grid mode
        // shows the list icon.
        if (layoutType == 0) {
            layoutTypeButton.setImageResource(R.mipmap.ic_layout_type_grid);
        } else {
            layoutTypeButton.setImageResource(R.mipmap.ic_layout_type_list);
        }
        //根据布局类型初始化布局样式
        applyLayoutType(layoutType);
        productAdapter.setLayoutType(layoutType);
        recyclerView.setAdapter(productAdapter);
        initRefresh();
        //设置分隔符
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // List rows get a gap of 1 below. Grid cells get 2 below, plus 2 on the right when
                // parent.getChildAdapterPosition(view) is even and none otherwise.
                outRect.bottom = 1;
                outRect.top = 0;
                outRect.left = 0;
                // layoutType is read on every call, so after a toggle and full redraw the gaps
                // follow the new mode without swapping decorations.
                if (layoutType == 1) {
                    outRect.bottom = 2;
                    if (parent.getChildAdapterPosition(view) % 2 == 0) {
                        outRect.right = 2;
                    } else {
                        outRect.right = 0;
                    }
                } else {
                    outRect.right = 0;
                    outRect.left = 0;
                }
            }
        });
        initSortListeners();
        // Voucher mode never shows history. Otherwise the history and hot sections are filled
        // first, then a keyword or tag passed in the intent starts a search at once.
        if (!voucherSearch) {
            //加载历史记录和热词
            loadHistory();
            showHotWords();
            if (!TextUtils.isEmpty(keyword) || !TextUtils.isEmpty(searchTag)) {
                // setText fires the text watcher before search() runs, and search() hides the
                // history panel again. The field shows the raw extra while the searched keyword
                // has semicolons removed.
                searchInput.setText(keyword);
                searchInput.setSelection(keyword.length());
                keyword = keyword.replaceAll(separator, "");
                search(keyword);
            }
        } else {
            historyLayout.setVisibility(View.GONE);
        }
    }

    //上拉加载，下拉刷新
    private void initRefresh() {
        // The screen width in pixels serves as the scroll distance after which the back-to-top
        // button appears.
        screenWidth = ScreenUtils.getScreenWidth(this);
        refreshLayout = (SmartRefreshLayout) findViewById(R.id.refresh_layout);
        pageIndicator = (TextView) findViewById(R.id.page);
        backTopButton = (ImageButton) findViewById(R.id.back_top);
        pageIndicator.setVisibility(View.GONE);
        backTopButton.setVisibility(View.GONE);
        refreshLayout.autoRefresh();
        // Scrolls whichever manager matches the current mode back to position 0, and closes any
        // open load-more.
        backTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layoutType == 1) {
                    gridLayoutManager.scrollToPosition(0);
                } else {
                    linearLayoutManager.scrollToPosition(0);
                }
                refreshLayout.finishLoadMore();
            }
        });
        //刷新下拉
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // An empty keyword outside voucher mode, tag-only searches included, has nothing
                // to reload, so the refresh ends as failed. Otherwise the whole search restarts
                // from the first page.
                if (TextUtils.isEmpty(keyword) && !voucherSearch) {
                    refreshLayout.finishRefresh(false);
                } else {
                    reload();
                }
            }

        });
        //加载更多
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                // Result pages come first. With totalCount 40 and 30 loaded, the next page is
                // requested. Once products.size() reaches totalCount, including 0 for no results,
                // pulling up moves on to the area.
                if (products.size() < totalCount) {
                    loadingMore = true;
                    loadProducts();
                } else {
                    // A null productArea means the area has not been loaded for this search
                    // (reload clears it), so it starts from offset 0. Otherwise it is extended
                    // until areaLoadedAll marks its end.
                    if (productArea == null) {
                        resetArea();
                    } else {
                        if (!areaLoadedAll) {
                            loadingMoreArea = true;
                            loadArea();
                        } else {
                            refreshlayout.setEnableFooterFollowWhenNoMoreData(true);
                            refreshlayout.finishLoadMoreWithNoMoreData();
                        }
                    }
                }
            }
        });
        //设置RecyclerView滑动监听
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The page indicator is driven by the last visible position with 15 items per
                // page. Each mode asks its own manager.
                int scrollPos;
                if (layoutType == 1) {
                    scrollPos = gridLayoutManager.findLastVisibleItemPosition();
                } else {
                    scrollPos = linearLayoutManager.findLastVisibleItemPosition();
                }
                if (scrollPos > -1) {
                    PageIndicatorUtils.updatePageText(pageIndicator, scrollPos, totalCount, 15);
                }
                // Example with screenWidth 1080: after scrolling 1200 px down the sum is 1200,
                // which is over 1080, so the button shows. Scrolling back up 200 px gives 1000 and
                // hides it.
                scrollOffset = scrollOffset + dy;
                if (scrollOffset - screenWidth > 0) {
                    backTopButton.setVisibility(View.VISIBLE);
                } else{
                    backTopButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                ToastUtil.log("onScrollStateChanged newState " + newState);
                ToastUtil.log("onScrollStateChanged Scrollable " + PageIndicatorUtils.isScrollable(recyclerView));

                // The indicator hides when scrolling stops. During a drag or fling, load-more is
                // enabled only when PageIndicatorUtils.isScrollable reports true for the list, and
                // the indicator hides while the footer row is in view.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    pageIndicator.setVisibility(View.GONE);
                } else {
                    if (PageIndicatorUtils.isScrollable(recyclerView)) {
                        refreshLayout.setEnableLoadMore(true);
                    } else {
                        refreshLayout.setEnableLoadMore(false);
                    }
                    int scrollPos;
                    if (layoutType == 1) {
                        scrollPos = gridLayoutManager.findLastVisibleItemPosition();
                    } else {
                        scrollPos = linearLayoutManager.findLastVisibleItemPosition();
                    }
                    if (scrollPos > -1) {
                        footerVisible = productAdapter.isFooter(scrollPos);
                    }
                    if (footerVisible) {
                        pageIndicator.setVisibility(View.GONE);
                    } else{
                        pageIndicator.setVisibility(View.VISIBLE);
                    }

                }

            }
        });
    }

    /**
     * Every search, sort change and filter change ends here. Paging and area state are cleared
     * before loadProducts because it reads loadedCount for the request and loadingMore to choose
     * replace or append. Stale values would append the new search to the old results. Sorting
     * stays disabled until a reply, success or failure, enables it again.
     */
    private void reload() {
        refreshLayout.finishLoadMore();
        areaLoadedAll = false;
        loadingMoreArea = false;
        resultShown = false;
        areaOffset = 0;

        noMoreData = false;
        loadedCount = 0;
        loadingMore = false;
        totalCount = 0;
        refreshLayout.setNoMoreData(false);

        // With productArea null, the next area reply starts a new area instead of merging into the
        // old one.
        productArea = null;
        productAdapter.reset();

        setSortEnabled(false);

        loadProducts();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so cart changes made in the cart screen show on return.
        updateCartCount();
    }

    /**
     * priceSortState holds the last price direction shown: 0 ascending, order 2; 1 descending,
     * order 3. It starts ascending.
     */
    private int priceSortState = 0;
    /**
     * countSortState holds the last sales direction shown: 1 descending, order 4; 0 ascending,
     * order 5. It starts descending.
     */
    private int countSortState = 1;
    /**
     * Field tapped last: 0 default, 1 price, 2 sales. It decides whether a tap flips a direction
     * or restores it.
     */
    private int lastSortField = 0;

    //初始化排序方式
    private void resetSortState() {
        priceSortState = 0;
        countSortState = 1;
        lastSortField = 0;
    }

    //排序动作处理
    private void onSortClick(int type) {
        if (type == 0) {
            resetSortViews();
            setOrder(0);
        } else if (type == 1) {
            defaultOrderView.setTextColor(getResources().getColor(R.color.r_color_major));
            priceOrderView.setTextColor(getResources().getColor(R.color.text_color_high_light));
            countOrderView.setTextColor(getResources().getColor(R.color.r_color_major));
            countSortView.reset();
            if (lastSortField == type) {
                if (priceSortState == 0) {
                    priceSortView.showDescending();
                    priceSortState = 1;
                    setOrder(3);
                } else {
                    priceSortView.showAscending();
                    priceSortState = 0;
                    setOrder(2);
                }
            } else {
                if (priceSortState == 1) {
                    priceSortView.showDescending();
                    setOrder(3);
                } else {
                    priceSortView.showAscending();
                    setOrder(2);
                }
            }
        } else {
            defaultOrderView.setTextColor(getResources().getColor(R.color.r_color_major));
            priceOrderView.setTextColor(getResources().getColor(R.color.r_color_major));
            countOrderView.setTextColor(getResources().getColor(R.color.text_color_high_light));
            priceSortView.reset();
            if (lastSortField == type) {
                if (countSortState == 0) {
                    countSortView.showDescending();
                    countSortState = 1;
                    setOrder(4);
                } else {
                    countSortView.showAscending();
                    countSortState = 0;
                    setOrder(5);
                }
            } else {
                if (countSortState == 0) {
                    countSortView.showAscending();
                    setOrder(5);
                } else {
                    countSortView.showDescending();
                    setOrder(4);
                }
            }
        }
        lastSortField = type;
    }

    private void resetSortViews() {
        defaultOrderView.setTextColor(getResources().getColor(R.color.text_color_high_light));
        priceOrderView.setTextColor(getResources().getColor(R.color.r_color_major));
        countOrderView.setTextColor(getResources().getColor(R.color.r_color_major));
        priceSortView.reset();
        countSortView.reset();
    }

    //检索数据排序方式
    private void setOrder(int index) {
        if (voucherSearch) {
            switch (index) {
                case 0:
                    orderBy = "priorOrder,-onlineTime,+currentPrice,-totalSale";
                    break;
                case 1:
                    orderBy = "priorOrder,+onlineTime";
                    break;
                case 2:
                    orderBy = "+currentPrice,priorOrder,-onlineTime";
                    break;
                case 3:
                    orderBy = "-currentPrice,priorOrder,-onlineTime";
                    break;
                case 4:
                    orderBy = "-totalSale,priorOrder,-onlineTime";
                    break;
                case 5:
                    orderBy = "+totalSale,priorOrder,-onlineTime";
                    break;
            }
        } else {
            switch (index) {
                case 0:
                    orderBy = "priorOrder,-onlineTime";
                    break;
                case 1:
                    orderBy = "priorOrder,+onlineTime";
                    break;
                case 2:
                    orderBy = "+currentPrice,priorOrder";
                    break;
                case 3:
                    orderBy = "-currentPrice,priorOrder";
                    break;
                case 4:
                    orderBy = "-totalSale,priorOrder";
                    break;
                case 5:
                    orderBy = "+totalSale,priorOrder";
                    break;
            }
        }
        reload();
    }

    //排序按钮控制
    private void setSortEnabled(boolean enable) {
        // Also locks the layout toggle, so sort and layout cannot change while a reload's first
        // reply is pending.
        if (enable) {
            defaultOrderView.setEnabled(true);
            priceOrderLayout.setEnabled(true);
            countOrderLayout.setEnabled(true);
            layoutTypeButton.setEnabled(true);
        } else {
            defaultOrderView.setEnabled(false);
            priceOrderLayout.setEnabled(false);
            countOrderLayout.setEnabled(false);
            layoutTypeButton.setEnabled(false);
        }
    }

    //初始化排序按钮事件
    private void initSortListeners() {
        resetSortViews();
        defaultOrderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSortClick(0);
            }
        });
        priceOrderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSortClick(1);
            }
        });
        countOrderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSortClick(2);
            }
        });

        layoutTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends any open load-more, flips the mode, points the adapter and recycler at it,
                // redraws every row, and saves the choice so the next opening starts in this mode.
                refreshLayout.finishLoadMore();
                if (layoutType == 0) {
                    layoutType = 1;
                    layoutTypeButton.setImageResource(R.mipmap.ic_layout_type_list);
                } else {
                    layoutType = 0;
                    layoutTypeButton.setImageResource(R.mipmap.ic_layout_type_grid);
                }
                productAdapter.setLayoutType(layoutType);
                applyLayoutType(layoutType);
                productAdapter.notifyDataSetChanged();
                SearchHistory.setLayout(SearchActivity.this, layoutType);
            }
        });
    }

    //改变商品排列方式
    private void applyLayoutType(int type) {
        // Each manager is built on first use and kept, so later toggles reuse it. A type other
        // than 0 or 1 leaves the current manager in place.
        switch (type) {
            case 0:
                if (linearLayoutManager == null) {
                    linearLayoutManager = new LinearLayoutManager(SearchActivity.this, LinearLayoutManager.VERTICAL, false);
                }
                recyclerView.setLayoutManager(linearLayoutManager);
                break;
            case 1:
                if (gridLayoutManager == null) {
                    gridLayoutManager = new GridLayoutManager(SearchActivity.this, 2, LinearLayoutManager.VERTICAL, false);
                    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            //头部和底部占满整行
                            if (productAdapter.isHeader(position) || productAdapter.isFooter(position)) {
                                return gridLayoutManager.getSpanCount();
                            } else {
                                return 1;
                            }
                        }
                    });
                }
                recyclerView.setLayoutManager(gridLayoutManager);
                break;
            default:
                break;
        }
    }

    //展示历史记录
    private void showHistory() {
        // Runs when the field becomes empty. It hides results and their scroll controls and resets
        // the sort highlights, but not the sort state fields; search() resets those when the next
        // search starts.
        resultLayout.setVisibility(View.GONE);
        backTopButton.setVisibility(View.GONE);
        refreshLayout.finishLoadMore();
        pageIndicator.setVisibility(View.GONE);
        historyLayout.setVisibility(View.VISIBLE);
        resetSortViews();
        loadHistory();
    }

    //加载历史记录
    private void loadHistory() {
        // The layout toggle is hidden while history shows, and showProducts shows it again. Tags
        // are rebuilt from storage on each call after the old ones are removed. An empty history
        // hides the whole section.
        layoutTypeButton.setVisibility(View.GONE);
        ArrayList<String> history = SearchHistory.getHistory(this);
        if (history.isEmpty()) {
            historyTagLayout.setVisibility(View.GONE);
        } else {
            historyTagLayout.setVisibility(View.VISIBLE);
            historyTagContainer.setVisibility(View.VISIBLE);
            historyTagContainer.removeAllViews();

            for (String historyItem : history) {
                TextView historyTag = new TextView(this);
                historyTag.setText(historyItem);
                historyTag.setTextSize(14);
                historyTag.setBackgroundResource(R.drawable.bg_search_tag);
                historyTag.setTextColor(getResources().getColor(R.color.r_color_major));
                // A tap fills the field, which fires the text watcher, and then searches the
                // stored text.
                historyTag.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String keyword = historyTag.getText().toString();
                        searchInput.setText(keyword);
                        searchInput.setSelection(keyword.length());
                        search(keyword);
                    }
                });
                historyTagContainer.addView(historyTag);
            }
        }
    }

    //加载热点搜索关键词
    private void showHotWords() {
        // The first call, with hotWords null, hides the section and fetches. A reply with its
        // switch on stores the list and calls this again to draw it. A non-null empty list changes
        // nothing, so the section stays hidden.
        if (hotWords != null) {
            if (!hotWords.isEmpty()) {
                hotTitle.setVisibility(View.VISIBLE);
                hotTagContainer.setVisibility(View.VISIBLE);
                hotTagContainer.removeAllViews();

                for (String hotWord : hotWords) {
                    TextView hotTag = new TextView(this);
                    hotTag.setText(hotWord);
                    hotTag.setTextSize(14);
                    hotTag.setBackgroundResource(R.drawable.bg_search_tag);
                    hotTag.setTextColor(getResources().getColor(R.color.r_color_major));
                    hotTag.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String keyword = hotTag.getText().toString();
                            searchInput.setText(keyword);
                            searchInput.setSelection(keyword.length());
                            search(keyword);
                        }
                    });
                    hotTagContainer.addView(hotTag);
                    // Stops once the 100th tag is added. With 120 hot words, only the first 100
                    // appear.
                    if (hotTagContainer.getChildCount() == 100) {
                        break;
                    }
                }
            }
        } else {
            hotTitle.setVisibility(View.GONE);
            hotTagContainer.setVisibility(View.GONE);
            loadHotWords();
        }
    }

    //搜索事件
    private void search(String search) {
        // A new search drops any chosen sort: toggle states and sort views reset and orderBy
        // returns to the mode's default before the reload. An empty keyword (a tag search) is
        // not kept in the history.
        resetSortState();
        resetSortViews();
        orderBy = voucherSearch ? "priorOrder,-onlineTime,+currentPrice,-totalSale" : "priorOrder,-onlineTime";
        // A new keyword drops the chosen category, as the filter dialog does; the tags stay.
        if (!TextUtils.equals(keyword, search)) {
            categoryId = "";
            filterSort = 0;
        }
        keyword = search;
        // The keyboard is hidden and history collapsed before the reload, so the result area
        // replaces them.
        hideKeyboard(searchInput);
        historyLayout.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(search)) {
            SearchHistory.addHistory(this, search);
        }
        reload();
    }

    //展示产品数据
    private void showProducts() {
        layoutTypeButton.setVisibility(View.VISIBLE);
        historyLayout.setVisibility(View.GONE);
        resultLayout.setVisibility(View.VISIBLE);
        if (products != null && !products.isEmpty()) {
            productAdapter.setEmpty(false);
            setSortEnabled(true);
            if (noMoreData) {
                resetArea();
            }
        } else {
            productAdapter.setEmpty(true);
            setSortEnabled(false);
            resetArea();
        }
        applyLayoutType(layoutType);
        productAdapter.setLayoutType(layoutType);
        productAdapter.setSearchResult(true);
        productAdapter.notifyDataSetChanged();
    }

    //初始化推荐商品分栏
    private void resetArea() {
        // Starts the area again from 0. With productArea null after a reload, the reply becomes
        // the new area; otherwise the non-load-more path replaces its products.
        loadingMoreArea = false;
        areaLoadedAll = false;
        areaFlag = false;
        areaOffset = 0;
        loadArea();
    }

    //清除查询记录
    public void clearSearchHistory(View view) {
        ToastUtil.log("clearSearchHistory ");
        SearchHistory.clearHistory(this);
        historyTagContainer.setVisibility(View.GONE);
        historyTagLayout.setVisibility(View.GONE);
        historyTagContainer.removeAllViews();
    }

    //隐藏软键盘
    private void hideKeyboard(View view) {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /*
        1、拉取数据
    */
    public void loadProducts() {
        if (voucherSearch) {
            //优惠券商品搜索
            ProductApi2.getInstance().searchVoucherProducts(voucherId, keyword, orderBy, 15, loadedCount, new ApiCallbacks.ApiCallback<MaxResponse<Product>>() {
                @Override
                public void onSuccess(MaxResponse<Product> response) {
                    // reload zeroes totalCount, so the first reply's count holds for the whole
                    // search. A later reply changes it only if it stayed 0.
                    if (totalCount == 0) {
                        totalCount = response.getCount();
                    }
                    setSortEnabled(true);
                    // A refresh reply ends the refresh animation and replaces the list. A
                    // load-more reply ends that animation and appends.
                    if (!loadingMore) {
                        refreshLayout.finishRefresh(true);
                        products.clear();
                    } else {
                        refreshLayout.finishLoadMore(true);
                        loadingMore = false;
                    }
                    if (response != null && response.getResults() != null && response.getResults().size() > 0) {
                        products.addAll(response.getResults());
                        loadedCount = products.size();
                        // Example: with 32 matches, the requests after 0 and 15 held results each
                        // return 15, and the one after 30 returns 2, which sets noMoreData.
                        if (response.getResults().size() < 15) {
                            noMoreData = true;
                        }
                    } else {
                        noMoreData = true;
                    }
                    showProducts();
                    // Reported after every successful voucher reply, load-more pages included,
                    // with the current keyword.
                    Map<String, Object> map = new HashMap<>();
                    map.put("keyword", keyword);
                    CategoryNavigator.reportEvent(SearchActivity.this, "SearchProduct", map);
                }

                @Override
                public void onFail(Throwable e) {
                    setSortEnabled(true);
                    // A failed load-more keeps the pages already shown and their paging; only
                    // that page fails.
                    if (loadingMore) {
                        loadingMore = false;
                        refreshLayout.finishLoadMore(false);
                        return;
                    }
                    // A failed first page empties the list. Through showProducts this marks the
                    // adapter empty and starts the area.
                    products.clear();
                    showProducts();
                    noMoreData = true;
                    refreshLayout.finishLoadMore(false);
                    refreshLayout.finishRefresh(false);
                }
            });
        } else {
            //通过搜索关键字， 分类id， 排序规则拉取数据
            ProductApi2.getInstance().searchProducts(keyword, categoryId, filterSort, selectedFilters, loadedCount, 15, orderBy, new ApiCallbacks.ApiCallback<MaxResponse<Product>>() {
                @Override
                public void onSuccess(MaxResponse<Product> response) {
                    if (totalCount == 0) {
                        totalCount = response.getCount();
                    }
                    setSortEnabled(true);
                    if (!loadingMore) {
                        refreshLayout.finishRefresh(true);
                        products.clear();
                    } else {
                        refreshLayout.finishLoadMore(true);
                        loadingMore = false;
                    }
                    if (response != null && response.getResults() != null && response.getResults().size() > 0) {
                        products.addAll(response.getResults());
                        loadedCount = products.size();
                        if (response.getResults().size() < 15) {
                            noMoreData = true;
                        }
                    } else {
                        noMoreData = true;
                    }
                    showProducts();
                    // 传递搜索商品结果
                    filterHelper.updateProducts(keyword, products);
                }

                @Override
                public void onFail(Throwable e) {
                    setSortEnabled(true);
                    // A failed load-more keeps the pages already shown and their paging; only
                    // that page fails.
                    if (loadingMore) {
                        loadingMore = false;
                        refreshLayout.finishLoadMore(false);
                        return;
                    }
                    products.clear();
                    showProducts();
                    noMoreData = true;
                    refreshLayout.finishLoadMore(false);
                    refreshLayout.finishRefresh(false);
                }
            });
        }
    }


    private void loadHotWords() {
        // Failures are ignored. A reply with no word list or with its switch off also leaves the
        // hot section hidden.
        ProductApi2.getInstance().getSearchHotKey(new ApiCallbacks.ApiCallback<SearchHotKey>() {
            @Override
            public void onSuccess(SearchHotKey searchHotKey) {
                if (searchHotKey != null && searchHotKey.getHotWords() != null) {
                    if (searchHotKey.isHotSwitch()) {
                        hotWords = searchHotKey.getHotWords();
                        showHotWords();
                    }
                }
            }

            @Override
            public void onFail(Throwable e) {

            }
        });
    }

    private void loadArea() {
        // No area exists in voucher mode. The call only ends any pending refresh or load-more and,
        // once results are exhausted, marks the refresh layout as having no more data.
        if (voucherSearch) {
            loadingMoreArea = false;
            refreshLayout.finishLoadMore(true);
            refreshLayout.finishRefresh(true);
            if (noMoreData) {
                refreshLayout.setNoMoreData(true);
            }
        } else {
            // Area products for the "search_result" slot, 15 per request, starting at
            // areaOffset.
            ProductApi2.getInstance().getProductArea("search_result", areaOffset, 15, new ApiCallbacks.ApiCallback<ProductArea>() {
                @Override
                public void onSuccess(ProductArea area) {
                    if (area != null && area.getProducts() != null && !area.getProducts().isEmpty()) {
                        // A null productArea means this is the first page of a new area, and the
                        // reply becomes the area itself. Later replies either append, during
                        // load-more, or replace the product list, when restarted by resetArea.
                        if (productArea == null) {
                            refreshLayout.finishLoadMore(true);
                            productArea = area;
                            productAdapter.setProductArea(productArea);
                            loadingMoreArea = false;
                        } else {
                            if (loadingMoreArea) {
                                refreshLayout.finishLoadMore(true);
                                productArea.getProducts().addAll(area.getProducts());
                            } else {
                                refreshLayout.finishRefresh(true);
                                productArea.getProducts().clear();
                                productArea.getProducts().addAll(area.getProducts());
                            }
                            loadingMoreArea = false;
                        }
                        productAdapter.setProductArea(productArea);
                        productAdapter.notifyDataSetChanged();

                        // A page shorter than 15, or an empty reply, sets areaLoadedAll. After
                        // that, load-more stops asking for area products.
                        if (area.getProducts().size() < 15) {
                            areaLoadedAll = true;
                        }
                        // areaOffset becomes the number of area products held after merging,
                        // e.g. 15 after the first page and 30 after one load-more. A replace
                        // resets it to the new page size.
                        areaOffset = productArea.getProducts().size();
                    } else {
                        // An empty or null reply ends the area: areaLoadedAll stops further area
                        // requests from load-more.
                        areaLoadedAll = true;
                        loadingMoreArea = false;
                        refreshLayout.finishLoadMore(true);
                    }
                }

                @Override
                public void onFail(Throwable e) {
                    // Area state is kept, so the next pull-up retries from the same areaOffset, or
                    // from 0 when no area exists yet.
                    loadingMoreArea = false;
                    refreshLayout.finishLoadMore(false);
                    refreshLayout.finishRefresh(false);
                }

            });
        }
    }

    public void updateCartCount() {
        // CartBadgeUpdater writes the current cart count onto the toolbar button.
        new CartBadgeUpdater(this).update(cartNumButton);
    }

    /**
     * 实现当选中一个商品时，界面返回结果，并关闭页面
     */
    public void onProductChosen(Product product) {
        // Returns the chosen product's id and title to the caller with RESULT_OK and closes the
        // screen. A null product does nothing.
        if (product != null) {
            Intent intent = new Intent();
            intent.putExtra("id", product.getId());
            intent.putExtra("title", product.getTitle());
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Called for each non-empty edit of the search field. The body is empty, so typing alone never
     * loads results.
     */
    private void onSearchTextChanged(String keyword) {
    }
}
