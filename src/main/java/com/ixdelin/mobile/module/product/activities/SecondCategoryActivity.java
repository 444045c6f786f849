/*
 * Shows the products of one category's subcategories in a paged list, with a header whose two
 * buttons pick the subcategory and the sort order from one shared drop-down list. onCreate builds
 * five sort keys and their labels, then initData reads the category id from the intent, sets up
 * the toolbar and lists, and records the visit. loadSecondCategories fetches the subcategories,
 * then loadProducts fetches the first 15 products of the selected one. Pull-to-refresh and any new
 * selection go through reloadProducts, which resets the paging state, while load-more appends the
 * next page from offset. The fields offset, totalCount and loadingMore carry that paging state
 * between these calls and their network callbacks.
 */
package com.ixdelin.mobile.module.product.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.adapters.ItemSelectAdapter;
import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.analytics.CategoryNavigator;
import com.ixdelin.mobile.module.common.utils.PageIndicatorUtils;
import com.ixdelin.mobile.module.common.utils.ScreenUtils;
import com.ixdelin.mobile.module.common.utils.ToastUtil;
import com.ixdelin.mobile.module.common.models.MaxResponse;
import com.ixdelin.mobile.module.common.models.Product;
import com.ixdelin.mobile.module.common.models.ProductType;
import com.ixdelin.mobile.module.common.models.SecondCategory;
import com.ixdelin.mobile.module.common.widget.SpaceItemDecoration;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.adapters.ProductAdapter2;
import com.ixdelin.mobile.module.product.api.ProductApi2;
import com.ixdelin.mobile.module.product.helpers.CartBadgeUpdater;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;

/**
 * ClassName:SecondCategoryActivity
 * 说明：二级分类
 */
public class SecondCategoryActivity extends BaseProductActivity {

    /**
     * Set to this activity in initData before initToolbar and initListViews, which both use it.
     */
    private Context mContext;
    //商品展示列表
    private RecyclerView mRecyclerView;
    //显示选择地域列表
    private ListView mSelectAreaList;
    /**
     * Shown in mRecyclerView; loads change mProducts and then call notifyDataSetChanged on it.
     */
    private ProductAdapter2 mAdapter;
    private View mEmptyView;
    private int mId;
    /**
     * Subcategories in server order; areaIndex picks one of them, and its id is what loadProducts
     * queries.
     */
    private ArrayList<SecondCategory> mSecondAreas;
    private ArrayList<Product> mProducts;
    private SmartRefreshLayout mRefreshLayout;
    private LinearLayoutManager layoutManager;
    private TextView pageText;
    private ImageButton backTopButton;
    /**
     * One screen height in pixels; the back-to-top button shows only once the list has scrolled
     * further than this.
     */
    private int scrollThreshold;
    /**
     * Parallel to mSortNames: the same sortIndex picks the server sort key here and the label
     * shown in the header there.
     */
    private ArrayList<String> mSortParams;
    private ArrayList<String> mSortNames;
    /**
     * True only while a load-more request is pending, so its success appends to mProducts instead
     * of replacing them.
     */
    private boolean loadingMore;
    private boolean loadedAll;
    /**
     * Server total for the current subcategory and sort; 0 means not yet known, so the next
     * successful response sets it.
     */
    private int totalCount;
    private Button cartNumButton;

    /**
     * One adapter for the single drop-down list, whose data is swapped between area names and sort
     * names.
     */
    private ItemSelectAdapter itemSelectAdapter;
    /**
     * Names of mSecondAreas in the same order, so a list position indexes both.
     */
    private ArrayList<String> mAreaNames;

    //记录排序方式的索引和地域的索引
    private int sortIndex;
    private int areaIndex;

    //获取顶部两种筛选类型的父容器
    private View mTypeLinearLayout;
    private View mSortLinearLayout;
    private View mSelectAreaContainer;

    //判断List显示哪些内容的变量
    private boolean isAreaList;

    private TextView mSortType;
    private ImageView mSortTypeIv;
    private TextView mSortAllType;
    private ImageView mSortAllTypeIv;
    /**
     * Start index of the next product page; it equals the number of products loaded so far, and
     * reloadProducts sets it back to 0.
     */
    private int offset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mproduct_activity_second_category);
        // Only one level of filtering is used here, so the first-level list stays hidden.
        findViewById(R.id.select_first_area_list).setVisibility(View.GONE);

        //开启对排序方式的设置
        mSortParams = new ArrayList<>();
        //默认方式
        mSortParams.add("priorOrder,-onlineTime");
        //升序
        mSortParams.add("+currentPrice,priorOrder");
        //降序
        mSortParams.add("-currentPrice,priorOrder");
        //销售降序
        mSortParams.add("-totalSale,priorOrder");
        //销售升序
        mSortParams.add("+totalSale,priorOrder");

        // Labels in the same order as mSortParams; index 0 is the default sort both lists start
        // on.
        mSortNames = new ArrayList<>();
        mSortNames.add(getString(R.string.activity_sort_all));
        mSortNames.add(getString(R.string.activity_price_low));
        mSortNames.add(getString(R.string.activity_price_high));
        mSortNames.add(getString(R.string.activity_sales_high));
        mSortNames.add(getString(R.string.activity_sales_low));

        initData();
    }

    /**
     * Sets mId first, since initToolbar and loadSecondCategories both send it to the server.
     */
    private void initData()
    {
        // The id extra may arrive as a String or as an int; an empty or missing string falls back
        // to the int extra with default 0. A non-numeric string makes Integer.valueOf throw.
        String id=getIntent().getExtras().getString("id");
        if (TextUtils.isEmpty(id)) {
            mId = getIntent().getExtras().getInt("id", 0);
        } else {
            mId = Integer.valueOf(getIntent().getExtras().getString("id"));
        }
        mContext = this;
        initToolbar();
        initListViews();
        trackCategory();
    }
    /**
     * Missing extras fall back to an empty title, false flags and seq 0 before the visit is
     * recorded.
     */
    private void trackCategory() {
        String title = getIntent().getExtras().getString("title", "");
        boolean recommend = getIntent().getExtras().getBoolean("recommend", false);
        boolean banner = getIntent().getExtras().getBoolean("banner", false);
        int seq = getIntent().getExtras().getInt("seq", 0);
        CategoryNavigator.recordVisit(this, String.valueOf(mId),
                title, recommend, banner, seq);
    }
    @Override
    protected void onResume() {
        // Refreshes the cart count on every return to this screen, so items added elsewhere show
        // up; cartNumButton was found in initToolbar during onCreate.
        super.onResume();
        refreshCartBadge();
    }

    private void initListViews() {
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mEmptyView = findViewById(R.id.empty);
        mEmptyView.setVisibility(View.GONE);

        // Both lists are created together; only the category list is checked, so the first pass
        // creates them and starts the category request.
        if (mSecondAreas == null) {
            mSecondAreas = new ArrayList<>();
            mProducts = new ArrayList<>();
        }
        if (mSecondAreas.isEmpty()) {
            loadSecondCategories();
        }

        if (mAdapter == null) {
            mAdapter = new ProductAdapter2(mProducts);
        }
        // The adapter goes in before autoRefresh is started in initRefreshAndScroll, so results
        // always have a view to fill.
        mRecyclerView.setAdapter(mAdapter);
        layoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.addItemDecoration(new SpaceItemDecoration(0, 0, 1, 0));
        initRefreshAndScroll();


        mSelectAreaContainer = findViewById(R.id.select_area);
        // A tap on the dimmed area around the drop-down closes it and resets both header buttons
        // to the normal color and the down arrow.
        mSelectAreaContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSortType.setTextColor(mContext.getResources().getColor(R.color.r_color_major));
                mSortTypeIv.setImageResource(R.mipmap.ic_list_down);
                mSortAllType.setTextColor(mContext.getResources().getColor(R.color.r_color_major));
                mSortAllTypeIv.setImageResource(R.mipmap.ic_list_down);
                mSelectAreaContainer.setVisibility(View.GONE);
            }
        });
        mSelectAreaList = (ListView) findViewById(R.id.select_area_list);
        // The same list serves both menus: isAreaList says whether position i is an index into
        // mAreaNames or into mSortNames.
        mSelectAreaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                mSelectAreaContainer.setVisibility(View.GONE);
                if (isAreaList) {
                    mSortType.setTextColor(mContext.getResources().getColor(R.color.r_color_major));
                    mSortTypeIv.setImageResource(R.mipmap.ic_list_down);
                    // Picking the entry already selected only closes the menu; no reload is made.
                    if (areaIndex == i) return;
                    areaIndex = i;
                    mSortType.setText(mAreaNames.get(areaIndex));
                } else {
                    mSortAllType.setTextColor(mContext.getResources().getColor(R.color.r_color_major));
                    mSortAllTypeIv.setImageResource(R.mipmap.ic_list_down);
                    if (sortIndex == i) return;
                    sortIndex = i;
                    mSortAllType.setText(mSortNames.get(sortIndex));
                }
                // A changed subcategory or sort makes the loaded pages invalid, so paging restarts
                // from the first page.
                reloadProducts();
            }
        });

        //初始化topArea中两子元素的换面变量
        mTypeLinearLayout = findViewById(R.id.type_ll);
        mTypeLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A second tap on the area button while its menu is open closes it again.
                if (isAreaList && mSelectAreaContainer.getVisibility() == View.VISIBLE) {
                    mSelectAreaContainer.setVisibility(View.GONE);
                    mSortType.setTextColor(mContext.getResources().getColor(R.color.r_color_major));
                    mSortTypeIv.setImageResource(R.mipmap.ic_list_down);
                    return;
                }
                // Until loadSecondCategories has filled the categories there is nothing to list,
                // so the tap does nothing.
                if (mSecondAreas == null || mSecondAreas.size() == 0) return;
                if (itemSelectAdapter == null) {
                    itemSelectAdapter = new ItemSelectAdapter(SecondCategoryActivity.this, mAreaNames, areaIndex);
                    mSelectAreaList.setAdapter(itemSelectAdapter);
                } else {
                    itemSelectAdapter.setData(mAreaNames, areaIndex);
                }

                mSelectAreaContainer.setVisibility(View.VISIBLE);
                isAreaList = true;

                mSortAllType.setTextColor(mContext.getResources().getColor(R.color.r_color_major));
                mSortAllTypeIv.setImageResource(R.mipmap.ic_list_down);

                mSortType.setTextColor(mContext.getResources().getColor(R.color.text_color_high_light));
                mSortTypeIv.setImageResource(R.mipmap.ic_list_top);
                // mutate() gives this drawable its own state, so the highlight tint is not shared
                // with other users of the same image resource.
                mSortTypeIv.getDrawable()
                        .mutate()
                        .setColorFilter(getResources().getColor(R.color.text_color_high_light),
                                PorterDuff.Mode.SRC_ATOP);
            }
        });

        //全部的监听
        mSortLinearLayout = findViewById(R.id.sort_ll);
        mSortLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same toggle as the area button; sort names exist from onCreate on, so no empty
                // check is needed here.
                if (!isAreaList && mSelectAreaContainer.getVisibility() == View.VISIBLE) {
                    mSelectAreaContainer.setVisibility(View.GONE);
                    mSortAllType.setTextColor(mContext.getResources().getColor(R.color.r_color_major));
                    mSortAllTypeIv.setImageResource(R.mipmap.ic_list_down);
                    return;
                }
                if (itemSelectAdapter == null) {
                    itemSelectAdapter = new ItemSelectAdapter(SecondCategoryActivity.this, mSortNames, sortIndex);
                    mSelectAreaList.setAdapter(itemSelectAdapter);
                } else {
                    itemSelectAdapter.setData(mSortNames, sortIndex);
                }

                mSelectAreaContainer.setVisibility(View.VISIBLE);
                isAreaList = false;

                mSortType.setTextColor(mContext.getResources().getColor(R.color.r_color_major));
                mSortTypeIv.setImageResource(R.mipmap.ic_list_down);

                mSortAllType.setTextColor(mContext.getResources().getColor(R.color.text_color_high_light));
                mSortAllTypeIv.setImageResource(R.mipmap.ic_list_top);
                mSortAllTypeIv.getDrawable()
                        .mutate()
                        .setColorFilter(getResources().getColor(R.color.text_color_high_light),
                                PorterDuff.Mode.SRC_ATOP);
            }
        });
        // Found after the listeners are set; those listeners read these fields only when tapped,
        // later.
        mSortType = (TextView) findViewById(R.id.sort_type);
        mSortTypeIv = (ImageView) findViewById(R.id.asv_sort_type);
        mSortAllType = (TextView) findViewById(R.id.sort_all);
        mSortAllTypeIv = (ImageView) findViewById(R.id.asv_sort_all);
    }

    private void initRefreshAndScroll() {
        // For example, on a 1920-pixel-high screen the button appears once the scroll offset
        // exceeds 1920.
        scrollThreshold = ScreenUtils.getScreenHeight(mContext);

        mRefreshLayout = (SmartRefreshLayout) findViewById(R.id.refresh_layout);
        pageText = (TextView) findViewById(R.id.page);
        backTopButton = (ImageButton) findViewById(R.id.back_top);
        pageText.setVisibility(View.GONE);
        backTopButton.setVisibility(View.GONE);
        // Fires onRefresh at once; if the categories have not arrived yet, reloadProducts just
        // ends the refresh.
        mRefreshLayout.autoRefresh();

        backTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutManager.scrollToPosition(0);
                // Stops any footer loading state that was running when the user jumped back to the
                // top.
                mRefreshLayout.finishLoadMore();
            }
        });
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                reloadProducts();
            }
        });
        mRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                // For example, with totalCount 40 loads at offsets 0, 15 and 30 give 15, 30 and 40
                // products; the next pull-up takes the else branch and shows the no-more-data
                // footer.
                if (mProducts.size() < totalCount) {
                    loadingMore = true;
                    loadProducts();
                } else {
                    refreshlayout.setEnableFooterFollowWhenNoMoreData(true);
                    refreshlayout.finishLoadMoreWithNoMoreData();
                }
            }
        });
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // -1 when no item is visible, so the page text and button are left as they are.
                int lastItem = layoutManager.findLastVisibleItemPosition();
                if (lastItem > -1) {
                    // 15 is the same page size that loadProducts requests.
                    PageIndicatorUtils.updatePageText(pageText, lastItem, totalCount, 15);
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
                // The page text shows only while the finger or a fling is moving the list, and
                // load-more is turned off when the list cannot scroll.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    pageText.setVisibility(View.GONE);
                } else if (PageIndicatorUtils.isScrollable(recyclerView)) {
                    pageText.setVisibility(View.VISIBLE);
                    mRefreshLayout.setEnableLoadMore(true);
                } else {
                    pageText.setVisibility(View.GONE);
                    mRefreshLayout.setEnableLoadMore(false);
                }
            }
        });
    }


    /**
     * offset is still 0 here, since it only changes after products load; 1000 is the page size and
     * "+seq" the sort key of this request.
     */
    private void loadSecondCategories() {
        //获取二级分类
        ProductApi2.getInstance().getSecondCategories(mId, offset, 1000, 0, "+seq", new ApiCallbacks.ApiCallback<MaxResponse<SecondCategory>>() {
            @Override
            public void onSuccess(MaxResponse<SecondCategory> response) {
                if (response.getResults() != null && response.getResults().size() > 0) {
                    mSecondAreas.addAll(response.getResults());
                    // Starts the first product page for areaIndex 0; loadProducts does not read
                    // mAreaNames, so building the names afterwards is fine.
                    loadProducts();
                    mAreaNames = new ArrayList<>();
                    for (SecondCategory area : response.getResults()) {
                        mAreaNames.add(area.getName());
                    }
                    // The area button shows the first subcategory, matching areaIndex 0.
                    mSortType.setText(mAreaNames.get(0));
                } else {
                    // With no subcategories no product load is made, so the empty view stays and
                    // reloadProducts keeps ending refreshes early.
                    mEmptyView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFail(Throwable error) {
                ToastUtil.showError(mContext,error);
                mEmptyView.setVisibility(View.VISIBLE);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    private void loadProducts() {
        // Requests 15 products of the selected subcategory from offset, in the order given by
        // mSortParams at sortIndex.
        ProductApi2.getInstance().getCategoryProducts(mSecondAreas.get(areaIndex).getId(),
                offset, 15, mSortParams.get(sortIndex), new ApiCallbacks.ApiCallback<MaxResponse<Product>>() {
            @Override
            public void onSuccess(MaxResponse<Product> response) {
                // Only the first response after a reset sets the total, so later pages don't
                // change it; a real total of 0 is read again on every response.
                if (totalCount == 0) {
                    totalCount = response.getCount();
                }
                // A refresh or first page replaces the list; a load-more page is added after the
                // products already shown.
                if (!loadingMore) {
                    mRefreshLayout.finishRefresh(true);
                    mProducts.clear();
                } else {
                    mRefreshLayout.finishLoadMore(true);
                    loadingMore = false;
                }

                if (response.getResults().size() > 0) {
                    mProducts.addAll(response.getResults());
                    // For example, after pages of 15 and 15 the next request starts at 30; an
                    // empty page leaves offset unchanged.
                    offset = mProducts.size();
                }

                mAdapter.notifyDataSetChanged();

                if (mProducts.isEmpty()) {
                    mEmptyView.setVisibility(View.VISIBLE);
                } else {
                    mEmptyView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFail(Throwable error) {
                ToastUtil.showError(mContext,error);
                // Products already shown stay on screen after a failed page; the empty view
                // appears only when nothing was loaded.
                if (mProducts.isEmpty()) {
                    mEmptyView.setVisibility(View.VISIBLE);
                }
                // Both states are ended because the failed request may have come from a refresh or
                // from load-more.
                mRefreshLayout.finishLoadMore(false);
                mRefreshLayout.finishRefresh(false);
            }
        });
    }

    /**
     * 初始化标题栏。
     */
    private void initToolbar() {
        // A title in the intent is used as is; otherwise the name of the first product type for
        // mId is fetched, falling back to the same intent title.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        final TextView titleView = (TextView) toolbar.findViewById(R.id.title);
        String title = getIntent().getStringExtra("title");
        if (TextUtils.isEmpty(title)) {
            ProductApi2.getInstance().getProductTypes(mId, new ApiCallbacks.ApiCallback<MaxResponse<ProductType>>() {
                @Override
                public void onSuccess(MaxResponse<ProductType> response) {
                    if (response.getResults() != null && !response.getResults().isEmpty()) {
                        titleView.setText(response.getResults().get(0).getName());
                    } else {
                        titleView.setText(getIntent().getStringExtra("title"));
                    }
                }

                @Override
                public void onFail(Throwable error) {
                    titleView.setText(getIntent().getStringExtra("title"));
                }
            });
        } else {
            titleView.setText(title);
        }
        toolbar.findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, SearchActivity.class);
                startActivity(intent);
            }
        });

        toolbar.findViewById(R.id.cart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, CartActivity.class);
                startActivity(intent);
            }
        });
        // A boolean resource can hide the cart entry in the toolbar.
        if(mContext.getResources().getBoolean(R.bool.hideHomeCart)){
            findViewById(R.id.cart_layout).setVisibility(View.GONE);
        }
        // Kept for refreshCartBadge, which onResume calls after onCreate has set this field.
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

    /**
     * Public so other code can update the count; a new CartBadgeUpdater is made on each call.
     */
    public void refreshCartBadge() {
        new CartBadgeUpdater(mContext).update(cartNumButton);
    }

    private void reloadProducts() {
        // Before the categories arrive there is no area to load (their callback loads the first
        // page), so the refresh that onCreate starts only ends here.
        if (mSecondAreas.isEmpty()) {
            mRefreshLayout.finishRefresh(false);
            return;
        }
        // Ends any footer loading still shown before the list is replaced.
        mRefreshLayout.finishLoadMore();
        loadedAll = false;
        // totalCount 0 lets the next response set the new total, offset 0 requests the first page,
        // and loadingMore false makes the result replace the list.
        totalCount = 0;
        offset = 0;
        loadingMore = false;
        // Clears a no-more-data footer left from the previous subcategory or sort, so load-more
        // works again.
        mRefreshLayout.setNoMoreData(false);
        loadProducts();
    }
}
