/*
 * Shows one category as a vertical list built in items: an optional banner row first, then either
 * sub-category grids (when hasSecondary) or products fetched 15 at a time. Every load starts at
 * loadBanners, whose callback clears items and passes on through onBannersLoaded to
 * loadSecondaryCategories or loadProducts. The loading and refreshing flags gate these steps, and
 * updateEmptyView clears them at the end. Pull-to-refresh and sign-in or sign-out events both call
 * refresh, which resets the paging counters and reruns the chain, while load-more calls
 * loadProducts directly for the next page. Without sub-categories, a scroll listener also drives a
 * page label and a back-to-top button.
 */
package com.ixdelin.mobile.module.product.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.base.BaseFragment;
import com.ixdelin.mobile.module.common.utils.PageIndicatorUtils;
import com.ixdelin.mobile.module.common.utils.ScreenUtils;
import com.ixdelin.mobile.module.common.models.AMEvent;
import com.ixdelin.mobile.module.common.models.MaxResponse;
import com.ixdelin.mobile.module.common.models.MultiplyItem;
import com.ixdelin.mobile.module.common.models.NewBanner;
import com.ixdelin.mobile.module.common.models.Product;
import com.ixdelin.mobile.module.common.models.SecondCategory;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.adapters.MultiplyItemAdapter;
import com.ixdelin.mobile.module.product.api.ProductApi2;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 分类产品列表Fragment
 */

public class CategoryProductFragment extends BaseFragment {
    private View rootView;
    private RecyclerView recyclerView;
    private View emptyView;
    /**
     * Rows shown by adapter, which is built over this same list; every load changes it in place
     * and then calls notifyDataSetChanged.
     */
    private List<MultiplyItem> items = new ArrayList<>();
    /**
     * Number of products appended so far, used as the offset of the next page request; banner and
     * category rows are not counted in it. refresh resets it to 0.
     */
    private int loadedOffset = 0;
    /**
     * True from refresh until updateEmptyView, so a second refresh in that time is ignored.
     */
    private boolean refreshing;
    /**
     * Set while a banner or category request is in flight and during a load-more; loadProducts
     * reads it to choose between finishing load-more and finishing refresh.
     */
    private boolean loading = false;
    private MultiplyItemAdapter adapter;
    private int categoryId;
    private boolean hasSecondary;
    private boolean largeBanner;
    /**
     * Sort string passed to the products request; newInstance also falls back to this default when
     * given an empty one.
     */
    private String productSort = "priorOrder,-onlineTime";
    private ArrayList<String> tagNames;
    private LinearLayoutManager layoutManager;
    private Context context;
    private SmartRefreshLayout refreshLayout;
    private TextView pageText;
    private ImageButton backTopButton;
    /**
     * Total product count reported by the server. Load-more compares it with loadedOffset to
     * decide whether to fetch another page.
     */
    private int totalCount;
    private boolean hasLoaded = false;
    /**
     * The sign-in and sign-out events already shown (at first those posted before this fragment
     * was made), so a later onStart does not refresh for them again.
     */
    private Object shownLogined = EventBus.getDefault().getStickyEvent(AMEvent.Logined.class);
    private Object shownLoginOut = EventBus.getDefault().getStickyEvent(AMEvent.LoginOut.class);
    /**
     * Screen height in pixels; once the list has scrolled further than this, the back-to-top
     * button appears.
     */
    private int screenOffset;

    /**
     * 创建新的分类产品列表Fragment的静态方法
     *
     * @param categoryId 分类ID
     */
    public static CategoryProductFragment newInstance(int categoryId, boolean hasSecondary, boolean largeBanner) {
        // Uses the default sort and passes null tag names.
        return newInstance(categoryId, hasSecondary, largeBanner, "priorOrder,-onlineTime", null);
    }

    /**
     * 创建新的分类产品列表Fragment的静态方法
     *
     * @param categoryId 分类ID
     */
    public static CategoryProductFragment newInstance(int categoryId, boolean hasSecondary, boolean largeBanner, String productSort, ArrayList<String> tagNames) {
        CategoryProductFragment fragment = new CategoryProductFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("categoryID", categoryId);
        bundle.putBoolean("hasSecondary", hasSecondary);
        bundle.putBoolean("largeBanner", largeBanner);
        // An empty or null sort falls back to the default, so a fragment made by this factory
        // never gets an empty sort.
        bundle.putString("productSort", TextUtils.isEmpty(productSort) ? "priorOrder,-onlineTime" : productSort);
        // tagNames may be null (the short overload passes null) and is handed to the products
        // request unchanged.
        bundle.putStringArrayList("tagNames", tagNames);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            categoryId = getArguments().getInt("categoryID");
            hasSecondary = getArguments().getBoolean("hasSecondary");
            largeBanner = getArguments().getBoolean("largeBanner");
            productSort = getArguments().getString("productSort");
            tagNames = getArguments().getStringArrayList("tagNames");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();

        // The view is inflated once and kept; when the fragment's view is created again the same
        // rootView is returned, so initViews and the first load run only on the first call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.mproduct_fragment_category_detail, container, false);
            initViews(rootView);
        }

        return rootView;
    }

    private void initViews(View rootView) {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        emptyView = rootView.findViewById(R.id.empty);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter shares items, so the loaders change the list and then only need to notify
        // the adapter.
        adapter = new MultiplyItemAdapter(context, items, largeBanner);
        recyclerView.setAdapter(adapter);
        initListeners(rootView);
        // Starts the first load chain: banners first, then categories or products.
        loadBanners();
    }

    private void initListeners(View rootView) {
        screenOffset = ScreenUtils.getScreenHeight(context);
        refreshLayout = (SmartRefreshLayout) rootView.findViewById(R.id.refresh_layout);
        pageText = (TextView) rootView.findViewById(R.id.page);
        backTopButton = (ImageButton) rootView.findViewById(R.id.back_top);
        // Both stay hidden until the scroll listener shows them; with hasSecondary no listener is
        // added, so they never appear.
        pageText.setVisibility(View.GONE);
        backTopButton.setVisibility(View.GONE);
        backTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps to the top and also ends any load-more animation still running in the
                // refresh layout.
                layoutManager.scrollToPosition(0);
                refreshLayout.finishLoadMore();
            }
        });
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                refresh();
            }
        });
        //加载更多
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                // Another page is requested only while fewer products are held than the server's
                // total (items also holds banner rows); otherwise load-more is ended. Setting
                // loading first tells loadProducts that this response answers a load-more.
                if (loadedOffset < totalCount) {
                    loading = true;
                    loadProducts();
                } else {
                    // No more pages: the footer keeps the no-more-data state until refresh calls
                    // setNoMoreData(false).
                    refreshlayout.setEnableFooterFollowWhenNoMoreData(true);
                    refreshlayout.finishLoadMoreWithNoMoreData();
                }
            }
        });
        // The page label, back-to-top button and scroll-based load-more switch are wired only for
        // the plain product list.
        if (!hasSecondary) {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        pageText.setVisibility(View.GONE);
                    } else {
                        // Load-more is turned on only while the list can scroll; a list shorter
                        // than the screen gets neither the label nor load-more.
                        if (PageIndicatorUtils.isScrollable(recyclerView)) {
                            pageText.setVisibility(View.VISIBLE);
                            refreshLayout.setEnableLoadMore(true);
                        } else {
                            pageText.setVisibility(View.GONE);
                            refreshLayout.setEnableLoadMore(false);
                        }
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                    if (lastVisiblePosition > -1) {
                        // 15 matches the page size that loadProducts requests.
                        PageIndicatorUtils.updatePageText(pageText, lastVisiblePosition, totalCount, 15);
                        // Example: with screenOffset 1920, the button shows once the scroll offset
                        // passes 1920 pixels and hides again at 1920 or less.
                        if ((recyclerView.computeVerticalScrollOffset()) - screenOffset > 0) {
                            backTopButton.setVisibility(View.VISIBLE);
                        } else {
                            backTopButton.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }

    //加载产品Banner
    private void loadBanners() {
        // refresh calls in only when loading is false, so this guard stops a banner load from
        // overlapping a running request.
        if (loading) {
            return;
        }
        loading = true;
        ProductApi2.getInstance().getCategoryBanners(String.valueOf(categoryId), new ApiCallbacks.ApiCallback<List<NewBanner>>() {
            @Override
            public void onSuccess(List<NewBanner> result) {
                // Clearing here, in the response, drops the old banners, categories and products
                // together, which is why a refresh rebuilds the whole list; a failure clears it
                // the same way.
                items.clear();
                if (result != null && !result.isEmpty()) {
                    // A spacer row is placed above the banner row.
                    MultiplyItem topSpace = new MultiplyItem();
                    topSpace.setItemType(MultiplyItemAdapter.TYPE_SPACE);
                    items.add(topSpace);
                    MultiplyItem item = new MultiplyItem();
                    item.setItemType(MultiplyItemAdapter.TYPE_BANNER);
                    // At most 5 banners are kept: 8 returned banners keep the first 5, and 3 keep
                    // all 3.
                    if (result.size() >= 5) {
                        item.setBannerList(result.subList(0, 5));
                    } else {
                        item.setBannerList(result);
                    }
                    items.add(item);
                }
                onBannersLoaded();
            }

            @Override
            public void onFail(Throwable e) {
                items.clear();
                onBannersLoaded();
            }
        });
    }

    private void onBannersLoaded() {
        // loading is cleared first, because loadSecondaryCategories returns early while it is set,
        // and loadProducts must see it false to end a refresh rather than a load-more.
        loading = false;
        adapter.notifyDataSetChanged();
        if (hasSecondary) {
            loadSecondaryCategories();
        } else {
            loadProducts();
        }
    }

    //加载分类
    private void loadSecondaryCategories() {
        if (loading) {
            return;
        }
        loading = true;
        hasLoaded = false;
        ProductApi2.getInstance().getSecondCategories(String.valueOf(categoryId), new ApiCallbacks.ApiCallback<SecondCategory>() {
            @Override
            public void onSuccess(SecondCategory result) {
                // Second-level categories are split: those with children become a header row plus
                // a grid of their children, and those without are gathered into one grid shown
                // first after a spacer. Example: A (with children), B and C give spacer, grid[B,
                // C], header A, grid(A's children).
                if (result != null && result.getSecondary() != null && result.getSecondary().size() > 0) {
                    List<SecondCategory> secondArr = result.getSecondary();
                    List<SecondCategory> firstItems = new ArrayList<>();
                    List<MultiplyItem> secondItems = new ArrayList<>();
                    for (int i = 0; i < secondArr.size(); i++) {
                        SecondCategory second = secondArr.get(i);
                        if (second.getChildren() != null && second.getChildren().size() > 0) {
                            MultiplyItem secondItem = new MultiplyItem();
                            secondItem.setItemType(MultiplyItemAdapter.TYPE_HEADER);
                            secondItem.setSecondCategory(second);
                            secondItems.add(secondItem);
                            MultiplyItem thirdItem = new MultiplyItem();
                            thirdItem.setItemType(MultiplyItemAdapter.TYPE_CATEGORIES);
                            thirdItem.setChildren(second.getChildren());
                            secondItems.add(thirdItem);
                        } else {
                            firstItems.add(second);
                        }
                    }
                    if (firstItems.size() > 0) {
                        MultiplyItem topSpace = new MultiplyItem();
                        topSpace.setItemType(MultiplyItemAdapter.TYPE_SPACE);
                        items.add(topSpace);
                        MultiplyItem firstItem = new MultiplyItem();
                        firstItem.setItemType(MultiplyItemAdapter.TYPE_CATEGORIES);
                        firstItem.setChildren(firstItems);
                        items.add(firstItem);
                    }
                    if (secondItems.size() > 0) {
                        items.addAll(secondItems);
                    }
                }
                // items was cleared by the banner response, so these rows follow any banner rows;
                // the refresh spinner is finished here because this path loads no products.
                adapter.notifyDataSetChanged();
                updateEmptyView();
                refreshLayout.finishRefresh(true);
            }

            @Override
            public void onFail(Throwable e) {
                updateEmptyView();
                refreshLayout.finishRefresh(false);
            }
        });
    }

    //加载产品
    private void loadProducts() {
        // Requests 15 products starting at loadedOffset, with the tag filter and sort from the
        // arguments.
        ProductApi2.getInstance().getCategoryProducts(categoryId, tagNames, loadedOffset, 15, productSort, new ApiCallbacks.ApiCallback<MaxResponse<Product>>() {
            @Override
            public void onSuccess(MaxResponse<Product> result) {
                // The server total is kept so that load-more and the page label can compare
                // against it.
                totalCount = result.getCount();
                List<Product> products = result.getResults();
                if (products != null && products.size() > 0) {
                    for (Product product : products) {
                        MultiplyItem item = new MultiplyItem();
                        item.setItemType(MultiplyItemAdapter.TYPE_PRODUCT);
                        item.setProduct(product);
                        items.add(item);
                    }
                    // The offset advances only by the products actually received; an empty page
                    // leaves it unchanged.
                    loadedOffset += products.size();
                    hasLoaded = true;
                }
                // loading is true here only when load-more started this request, because
                // onBannersLoaded clears it before a first or refresh load; so it picks which
                // indicator to end.
                if (loading) {
                    refreshLayout.finishLoadMore(true);
                    loading = false;
                } else {
                    refreshLayout.finishRefresh(true);
                }
                adapter.notifyDataSetChanged();
                updateEmptyView();
            }

            @Override
            public void onFail(Throwable e) {
                // Both indicators are ended on failure without checking loading; updateEmptyView
                // clears the flags, and loadedOffset is kept, so the next load-more asks for the
                // same page.
                updateEmptyView();
                refreshLayout.finishRefresh(false);
                refreshLayout.finishLoadMore(false);
            }
        });
    }

    private void updateEmptyView() {
        // Every load path ends here, so resetting both flags here reopens refresh and load-more.
        loading = false;
        refreshing = false;
        if (items.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void refresh() {
        if (refreshing || loading) {
            return;
        }
        refreshing = true;
        // Ends a running load-more and lifts the no-more-data state set when the last page was
        // reached.
        refreshLayout.finishLoadMore();
        refreshLayout.setNoMoreData(false);
        // Paging restarts from the first page; the old rows are removed when the banner response
        // clears items.
        loadedOffset = 0;
        totalCount = 0;
        loading = false;
        loadBanners();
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
        // The sticky event is read back and compared by reference with the last one shown. The
        // same posted event, redelivered on every onStart, therefore refreshes only once, and one
        // posted before the fragment was made never does.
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
