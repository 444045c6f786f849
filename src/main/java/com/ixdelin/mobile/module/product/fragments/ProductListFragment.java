/*
 * Shows a category's products as a paged list with a sort bar, a tag filter and a list/grid
 * switch. initViews wires the views, reads the saved layout mode, asks for tag groups to decide
 * whether the filter button appears, and requests the first page. Pages of 15 are fetched from
 * offset, which tracks products.size(). A reload resets paging and replaces the list, while load
 * more appends to it. Requests never overlap: a reload asked for during one is remembered in
 * pendingRefresh and run from onProductsLoaded. Sticky sign-in and sign-out events reload the list
 * once each.
 */
package com.ixdelin.mobile.module.product.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.AppConfigManager;
import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.api.AddressApi;
import com.ixdelin.mobile.module.common.base.BaseFragment;
import com.ixdelin.mobile.module.common.utils.FilterDialogHelper;
import com.ixdelin.mobile.module.common.utils.PageIndicatorUtils;
import com.ixdelin.mobile.module.common.utils.ScreenUtils;
import com.ixdelin.mobile.module.common.utils.PreferenceUtils;
import com.ixdelin.mobile.module.common.models.AMEvent;
import com.ixdelin.mobile.module.common.models.MaxResponse;
import com.ixdelin.mobile.module.common.models.Product;
import com.ixdelin.mobile.module.common.models.TagGroup;
import com.ixdelin.mobile.module.common.widget.ArrowSortView;
import com.ixdelin.mobile.module.common.widget.SpaceItemDecoration;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.adapters.ProductAdapter;
import com.ixdelin.mobile.module.product.api.ProductApi2;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProductListFragment extends BaseFragment implements View.OnClickListener {

    private Context context;
    private View rootView;
    private View emptyView;
    private SmartRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private TextView pageText;
    private ImageButton backTopButton;

    private View sortBar;
    private LinearLayout countSortLayout, priceSortLayout;
    private TextView defaultSortText, priceSortText, saleSortText;
    private ArrowSortView countSortArrow, priceSortArrow;

    private TextView filterButton;
    private FilterDialogHelper filterHelper;

    private int categoryId;

    private int screenHeight;
    private LinearLayoutManager linearLayoutManager;
    private GridLayoutManager gridLayoutManager;

    /**
     * totalCount is the server's total from the last response and is compared with products.size()
     * to decide whether more pages exist. offset is where the next page starts.
     */
    private int totalCount, offset = 0;
    private boolean gridMode;
    private ProductAdapter productAdapter;
    /**
     * Both decorations are kept so setGridMode can remove the one for the old mode and add the one
     * for the new.
     */
    private SpaceItemDecoration linearDecoration;
    private SpaceItemDecoration gridDecoration;

    /**
     * loading blocks overlapping requests. A reload asked for while a request is out waits in
     * pendingRefresh until the response arrives.
     * loadingMore marks a request whose results are appended instead of replacing the list.
     */
    private boolean refreshing, loadingMore, pendingRefresh;
    /**
     * The sign-in and sign-out events the list already reflects (at first those posted before it
     * was made), so a later onStart does not reload for them again.
     */
    private Object shownLogined = EventBus.getDefault().getStickyEvent(AMEvent.Logined.class);
    private Object shownLoginOut = EventBus.getDefault().getStickyEvent(AMEvent.LoginOut.class);
    /**
     * Set by loadProducts and cleared by onProductsLoaded; reload and the pull-to-refresh listener
     * check it before starting a request.
     */
    private boolean loading = false;
    private ArrayList<Product> products = new ArrayList<>();
    /**
     * A "+" field prefix is used for ascending and "-" for descending, matching the arrows the
     * sort handlers show.
     */
    private String sortOrder;
    /**
     * Tags sent with every product request; the filter listener replaces them.
     */
    private ArrayList<String> filterTags;

    public static ProductListFragment newInstance(int categoryId) {
        ProductListFragment fragment = new ProductListFragment();
        Bundle args = new Bundle();
        args.putInt("categoryID", categoryId);
        fragment.setArguments(args);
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
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.mproduct_fragment_category_product_list,
                    container, false);
            initViews(rootView);
        }
        return rootView;
    }

    private void initViews(View view) {
        // The default order; the default sort button sets the same string.
        sortOrder = "priorOrder,-onlineTime";
        sortBar = view.findViewById(R.id.rl_sort);
        defaultSortText = (TextView) view.findViewById(R.id.sort_default);
        priceSortText = (TextView) view.findViewById(R.id.sort_price);
        saleSortText = (TextView) view.findViewById(R.id.sort_sale);
        countSortArrow = (ArrowSortView) view.findViewById(R.id.asv_search_order_count);
        priceSortArrow = (ArrowSortView) view.findViewById(R.id.asv_search_order_price);
        countSortLayout = (LinearLayout) view.findViewById(R.id.ll_search_order_count);
        priceSortLayout = (LinearLayout) view.findViewById(R.id.ll_search_order_price);
        defaultSortText.setOnClickListener(this);
        priceSortLayout.setOnClickListener(this);
        countSortLayout.setOnClickListener(this);
        // The sales sort can be hidden by a boolean resource.
        if (context.getResources().getBoolean(R.bool.hideProductSales)) {
            countSortLayout.setVisibility(View.GONE);
        }
        resetSortViews();
        defaultSortText.setSelected(true);
        defaultSortText.setTextColor(getResources().getColor(R.color.text_color_high_light));

        // Layout style 1 hides the sort bar entirely.
        if (AppConfigManager.thirdCategoryLayoutStyle == 1) {
            sortBar.setVisibility(View.GONE);
        } else {
            sortBar.setVisibility(View.VISIBLE);
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        emptyView = view.findViewById(R.id.empty);
        productAdapter = new ProductAdapter(products);
        linearDecoration = new SpaceItemDecoration(0, 0, 1, 0);
        gridDecoration = new SpaceItemDecoration(0, 2, 2, 0);
        linearLayoutManager = new LinearLayoutManager(context);
        gridLayoutManager = new GridLayoutManager(context, 2);

        // The list/grid choice comes from preferences and defaults to the linear list.
        gridMode = PreferenceUtils.getBoolean(context, "products_layout", "grid", false);

        if (gridMode) {
            recyclerView.setLayoutManager(gridLayoutManager);
            // Only the current mode's decoration is attached; setGridMode swaps it so both are
            // never on the list at once.
            recyclerView.addItemDecoration(gridDecoration);
        } else {
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.addItemDecoration(linearDecoration);
        }
        recyclerView.setAdapter(productAdapter);
        productAdapter.setGridMode(gridMode);

        setupListeners();

        ///////////////////// filter ui/////////////////
        filterTags = new ArrayList<>();
        filterButton = (TextView) view.findViewById(R.id.filter);
        filterButton.setVisibility(View.GONE);
        // The price sort and type passed to the listener are ignored; only the checked tags are
        // kept, and then the list reloads from the first page.
        filterHelper = new FilterDialogHelper(getContext(), false, new FilterDialogHelper.FilterListener() {
            @Override
            public void onFilterChanged(int priceSort, ArrayList<String> checkedTags, int type) {
                filterTags.clear();
                if (checkedTags != null) {
                    filterTags.addAll(checkedTags);
                }
                reload();
            }
        });
        filterHelper.init();
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterHelper.show();
            }
        });
        // The filter button stays hidden (set above) unless the tag request finds a usable group.
        loadTags();
        ///////////////////// filter ui end/////////////////

        loadProducts();
    }

    private void setupListeners() {
        // One screen height is the scroll distance past which the back-to-top button appears.
        screenHeight = ScreenUtils.getScreenHeight(context);
        refreshLayout = (SmartRefreshLayout) rootView.findViewById(R.id.refresh_layout);
        pageText = (TextView) rootView.findViewById(R.id.page);
        backTopButton = (ImageButton) rootView.findViewById(R.id.back_top);
        pageText.setVisibility(View.GONE);
        backTopButton.setVisibility(View.GONE);
        // autoRefresh starts the header animation; the first page itself comes from the
        // loadProducts call at the end of initViews.
        refreshLayout.autoRefresh();
        backTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (gridMode) {
                    gridLayoutManager.scrollToPosition(0);
                } else {
                    linearLayoutManager.scrollToPosition(0);
                }
                // Closes any load-more footer left open after jumping back to the top.
                refreshLayout.finishLoadMore();
            }
        });
        refreshLayout.setOnRefreshListener(new com.scwang.smartrefresh.layout.listener.OnRefreshListener() {
            @Override
            public void onRefresh(com.scwang.smartrefresh.layout.api.RefreshLayout refreshlayout) {
                // A pull (or the first autoRefresh) during a load is answered by that load.
                if (!loading) {
                    reload();
                }
            }
        });
        refreshLayout.setOnLoadMoreListener(new com.scwang.smartrefresh.layout.listener.OnLoadMoreListener() {
            @Override
            public void onLoadMore(com.scwang.smartrefresh.layout.api.RefreshLayout refreshlayout) {
                // A page is fetched only while fewer products than totalCount are held: 30 of 42
                // loaded fetches from offset 30, while 45 of 45 shows the no-more-data footer.
                if (products.size() < totalCount) {
                    loadingMore = true;
                    loadProducts();
                } else {
                    refreshlayout.setEnableFooterFollowWhenNoMoreData(true);
                    refreshlayout.finishLoadMoreWithNoMoreData();
                }
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int lastItem;
                if (gridMode) {
                    lastItem = gridLayoutManager.findLastVisibleItemPosition();
                } else {
                    lastItem = linearLayoutManager.findLastVisibleItemPosition();
                }
                if (lastItem > -1) {
                    // The 15 passed here matches the page size requested in loadProducts.
                    PageIndicatorUtils.updatePageText(pageText, lastItem, totalCount, 15);
                    int scrollDis = recyclerView.computeVerticalScrollOffset();  // 滑动距离
                    // The button shows once the list is scrolled more than a screen: with a 1920
                    // px screen, an offset of 2000 shows it and 1500 hides it.
                    if (scrollDis - screenHeight > 0) {
                        backTopButton.setVisibility(View.VISIBLE);
                    } else {
                        backTopButton.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The page text shows only while scrolling. Load more is enabled or disabled
                // according to PageIndicatorUtils.isScrollable each time scrolling starts.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    pageText.setVisibility(View.GONE);
                } else if (PageIndicatorUtils.isScrollable(recyclerView)) {
                    pageText.setVisibility(View.VISIBLE);
                    refreshLayout.setEnableLoadMore(true);
                } else {
                    pageText.setVisibility(View.GONE);
                    refreshLayout.setEnableLoadMore(false);
                }
            }
        });
    }

    /**
     * Counts only tag groups with at least one tag. The filter button shows if any such group
     * exists and is hidden otherwise; a failed request leaves it as it was.
     */
    private void loadTags() {
        AddressApi.getInstance().getTagGroups(new ApiCallbacks.ApiCallback<MaxResponse<TagGroup>>(){
            @Override
            public void onSuccess(MaxResponse<TagGroup> tagGroupMaxResponse) {
                ArrayList<TagGroup> groups = new ArrayList<>();

                if (tagGroupMaxResponse != null && tagGroupMaxResponse.getResults() != null
                        && !tagGroupMaxResponse.getResults().isEmpty()) {
                    groups.clear();
                    for (TagGroup tagGroup : tagGroupMaxResponse.getResults()) {
                        if (tagGroup.getProductTagEntities() != null && !tagGroup.getProductTagEntities().isEmpty()) {
                            groups.add(tagGroup);
                        }
                    }

                    if (groups.size() > 0) {
                        filterButton.setVisibility(View.VISIBLE);
                    } else {
                        filterButton.setVisibility(View.GONE);
                    }
                } else {
                    filterButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFail(Throwable throwable) {

            }
        });
    }

    /**
     * Swaps the layout manager and decoration for the new mode. Setting the adapter again makes
     * the RecyclerView rebuild its item views under the new layout.
     */
    public void setGridMode(boolean grid) {
        gridMode = grid;
        refreshLayout.finishLoadMore();
        if (grid) {
            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.removeItemDecoration(linearDecoration);
            recyclerView.addItemDecoration(gridDecoration);
        } else {
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.removeItemDecoration(gridDecoration);
            recyclerView.addItemDecoration(linearDecoration);
        }
        recyclerView.setAdapter(productAdapter);
        productAdapter.updateLayout();
    }

    /**
     * Public entry for a sort chosen outside this fragment; it restarts the list from the first
     * page.
     */
    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
        reload();
    }

    /**
     * Requests 15 products from offset for the current category, tags and sort. The shared loading
     * flag drops the call if a request is already out.
     */
    private void loadProducts() {
        if (loading) {
            return;
        }
        loading = true;
        ProductApi2.getInstance().getCategoryProducts(categoryId, filterTags, offset, 15, sortOrder, new ApiCallbacks.ApiCallback<MaxResponse<Product>>() {
            @Override
            public void onSuccess(MaxResponse<Product> response) {
                // The total is taken from every response, so a change on the server between pages
                // updates the load-more limit.
                totalCount = response.getCount();
                // A request that is not loading more is a refresh: it ends the header and replaces
                // the list instead of appending to it.
                if (!loadingMore) {
                    refreshLayout.finishRefresh(true);
                    products.clear();
                } else {
                    refreshLayout.finishLoadMore(true);
                    loadingMore = false;
                }
                if (response.getResults() != null && response.getResults().size() > 0) {
                    products.addAll(response.getResults());
                    // The next page starts after what is held: two full pages give 30 products and
                    // offset 30. An empty page leaves offset unchanged.
                    offset = products.size();
                }
                onProductsLoaded();
            }

            @Override
            public void onFail(Throwable e) {
                // onProductsLoaded runs first so loading is cleared and a pending reload can
                // start. Both the header and the footer are then ended as failed, since either
                // could be showing.
                onProductsLoaded();
                refreshLayout.finishLoadMore(false);
                refreshLayout.finishRefresh(false);
            }
        });
    }

    /**
     * Called after every response, success or failure. A pending reload is started here because
     * loading and refreshing have just been cleared, so reload's guard lets it through.
     */
    private void onProductsLoaded() {
        loading = false;
        refreshing = false;
        productAdapter.notifyDataSetChanged();
        if (products.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        if (pendingRefresh) {
            reload();
        }
    }

    @Override
    public void onClick(View view) {
        // Each sort button clears the others' highlight and arrows before marking itself. Price
        // starts ascending and flips on each tap: ascending, descending, ascending. Sales starts
        // descending and flips to ascending.
        if (view.getId() == R.id.sort_default) {
            resetSortViews();
            defaultSortText.setSelected(true);
            defaultSortText.setTextColor(getResources().getColor(R.color.text_color_high_light));
            sortOrder = "priorOrder,-onlineTime"; //默认排序
            reload();
        } else if (view.getId() == R.id.ll_search_order_price) {
            resetSortViews();
            priceSortText.setTextColor(getResources().getColor(R.color.text_color_high_light));
            if (sortOrder.equals("+currentPrice,priorOrder")) {
                sortOrder = "-currentPrice,priorOrder";//倒序
                priceSortArrow.showDescending();
            } else {
                sortOrder = "+currentPrice,priorOrder";//正序
                priceSortArrow.showAscending();
            }
            priceSortText.setSelected(true);
            reload();
        } else if (view.getId() == R.id.ll_search_order_count) {
            resetSortViews();
            saleSortText.setTextColor(getResources().getColor(R.color.text_color_high_light));
            if (sortOrder.equals("-totalSale,priorOrder")) {
                sortOrder = "+totalSale,priorOrder";//正序
                countSortArrow.showAscending();
            } else {
                sortOrder = "-totalSale,priorOrder";//倒序
                countSortArrow.showDescending();
            }
            saleSortText.setSelected(true);
            reload();
        }
    }

    /**
     * Unselects all three sort labels, gives them the normal color and clears both arrows.
     */
    private void resetSortViews() {
        defaultSortText.setSelected(false);
        priceSortText.setSelected(false);
        saleSortText.setSelected(false);

        defaultSortText.setTextColor(getResources().getColor(R.color.r_color_major));
        priceSortText.setTextColor(getResources().getColor(R.color.r_color_major));
        saleSortText.setTextColor(getResources().getColor(R.color.r_color_major));

        priceSortArrow.reset();
        countSortArrow.reset();
    }

    /**
     * Resets paging so the next request starts at offset 0 and its answer replaces the list.
     * setNoMoreData(false) re-enables a footer that an earlier last page had marked as finished.
     */
    private void reload() {
        // Put off while any request is outstanding: onProductsLoaded runs it once the answer is in.
        if (refreshing || loading) {
            pendingRefresh = true;
            return;
        }
        refreshing = true;
        refreshLayout.finishLoadMore();
        pendingRefresh = false;
        totalCount = offset = 0;
        loadingMore = false;
        refreshLayout.setNoMoreData(false);

        loadProducts();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering delivers the current sticky sign-in and sign-out events at once, so the
        // handlers below also run on every start.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onLoginedEvent(AMEvent.Logined event) {
        // The sticky event is not removed here, so it is delivered again on every later onStart;
        // only one not yet shown triggers a reload.
        AMEvent.Logined logined = EventBus.getDefault().getStickyEvent(AMEvent.Logined.class);
        if (logined != null && logined != shownLogined) {
            shownLogined = logined;
            reload();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onLoginOutEvent(AMEvent.LoginOut event) {
        AMEvent.LoginOut loginOut = EventBus.getDefault().getStickyEvent(AMEvent.LoginOut.class);
        if (loginOut != null && loginOut != shownLoginOut) {
            shownLoginOut = loginOut;
            reload();
        }
    }
}
