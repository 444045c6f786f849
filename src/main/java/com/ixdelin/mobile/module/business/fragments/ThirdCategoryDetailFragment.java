/*
 * Shows one category's content in a swipe-refreshable vertical list. The content is either a block
 * of its sub-categories or a paged list of its products, 20 per request. loadData picks the branch
 * from hasSecondary, and loadSecondCategory falls back to loadProducts when the category has no
 * children. The two loaders share the loading flag, so only one request runs at a time, and both
 * end in onLoadFinished, which clears loading and refreshing and toggles the empty view. Further
 * product pages are requested from the scroll listener until loadedCount reaches totalCount.
 */
package com.ixdelin.mobile.module.business.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixdelin.mobile.module.business.R;
import com.ixdelin.mobile.module.product.adapters.MultiplyItemAdapter;
import com.ixdelin.mobile.module.business.api.BusinessApi;
import com.ixdelin.mobile.module.common.AppConfigManager;
import com.ixdelin.mobile.module.common.api.AddressApi;
import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.base.BaseFragment;
import com.ixdelin.mobile.module.common.utils.PageIndicatorUtils;
import com.ixdelin.mobile.module.common.utils.ToastUtil;
import com.ixdelin.mobile.module.common.models.MaxResponse;
import com.ixdelin.mobile.module.common.models.MultiplyItem;
import com.ixdelin.mobile.module.common.models.Product;
import com.ixdelin.mobile.module.common.models.SecondCategory;

import java.util.ArrayList;
import java.util.List;

public class ThirdCategoryDetailFragment extends BaseFragment{

    private String categoryId;
    private boolean hasSecondary;
    private Context context;
    private List<MultiplyItem> items = new ArrayList<>();
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private View emptyView;
    private View progressBar;
    private MultiplyItemAdapter adapter;
    /**
     * Number of products appended so far. It is sent as the offset of the next page and compared
     * with totalCount to decide whether more pages exist.
     */
    private int loadedCount = 0;
    private boolean loading = false;
    /**
     * Set once any product page returns rows. Until then no end footer is added, so a category
     * with no products shows the empty view instead of a footer.
     */
    private boolean hasLoadedPage = false;
    private int totalCount;
    /**
     * True while a pull-to-refresh is in progress. It keeps the centre progress bar hidden because
     * the swipe indicator already shows activity.
     */
    private boolean refreshing;
    private LinearLayoutManager layoutManager;
    private View rootView;

    public static ThirdCategoryDetailFragment newInstance(String id, boolean hasSecondary) {
        ThirdCategoryDetailFragment fragment = new ThirdCategoryDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString("categoryID", id);
        bundle.putBoolean("hasSecondary", hasSecondary);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The key names must match those written by newInstance; a missing argument leaves
            // categoryId null and hasSecondary false.
            categoryId = getArguments().getString("categoryID");
            hasSecondary = getArguments().getBoolean("hasSecondary");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        // The inflated view is kept across view re-creations, so initViews, and with it the first
        // loadData call, runs only once per fragment instance while items and the adapter survive.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.mbusiness_fragment_third_category_detail, container, false);
            initViews(rootView);
        }
        return rootView;
    }

    private void initViews(View view) {
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.orange, R.color.green, R.color.blue);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        emptyView = view.findViewById(R.id.empty);
        progressBar = view.findViewById(R.id.progress_bar);

        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new MultiplyItemAdapter(context, items);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Paging only applies to the product list. The request fires when scrolling stops
                // with the last adapter item visible and fewer than totalCount products held.
                // Example: with 20 of 45 loaded and item 19 visible, 19 + 1 >= 20, so the page at
                // offset 20 is asked for.
                if (!hasSecondary && newState == RecyclerView.SCROLL_STATE_IDLE
                        && layoutManager.findLastVisibleItemPosition() + 1
                        >= recyclerView.getLayoutManager().getItemCount()) {
                    if (loadedCount < totalCount) {
                        loadProducts();
                    }
                }
            }
        });
        loadData();
    }

    private void loadData() {
        if (hasSecondary) {
            loadSecondCategory();
        } else {
            loadProducts();
        }
    }

    private void loadSecondCategory() {
        if (loading) {
            return;
        }
        loading = true;

        // During a refresh the swipe indicator is already spinning, so the centre progress bar
        // stays hidden.
        if (!refreshing) {
            progressBar.setVisibility(View.VISIBLE);
        }
        AddressApi.getInstance().getSecondCategory(categoryId, new ApiCallbacks.ApiCallback<SecondCategory>() {
            @Override
            public void onSuccess(SecondCategory result) {
                // A spacer row and then one row carrying all children are added. No products are
                // loaded in this branch, and hasSecondary stays true, so scroll paging stays off.
                if (result != null && result.getChildren() != null && result.getChildren().size() > 0) {
                    MultiplyItem titleItem = new MultiplyItem();
                    titleItem.setItemType(MultiplyItemAdapter.TYPE_SPACE);
                    items.add(titleItem);

                    MultiplyItem categoryItem = new MultiplyItem();
                    categoryItem.setItemType(MultiplyItemAdapter.TYPE_CATEGORIES);
                    categoryItem.setChildren(result.getChildren());
                    items.add(categoryItem);

                    hasSecondary = true;
                    adapter.notifyDataSetChanged();
                    onLoadFinished();
                } else {
                    // onLoadFinished must come first because it clears loading; otherwise
                    // loadProducts would return at once and nothing would load.
                    onLoadFinished();
                    loadProducts();
                }
            }

            @Override
            public void onFail(Throwable e) {
                // Only this loader reports a failure to the user; a failed product page just ends
                // the load.
                ToastUtil.showError(getContext(), e);
                onLoadFinished();
            }
        });
    }

    private void loadProducts() {
        if (loading) {
            return;
        }
        loading = true;

        if (!refreshing) {
            progressBar.setVisibility(View.VISIBLE);
        }
        // categoryId must parse as a decimal integer, or Integer.parseInt throws
        // NumberFormatException. loadedCount is the offset, 20 is the page size, and the sort
        // string is passed to the server as it stands.
        BusinessApi.getInstance().getCategoryProducts(Integer.parseInt(categoryId),
                AppConfigManager.getInstance().getProductFilter(), loadedCount, 20, "-prior,priorNumber,priorOrder,-onlineTime", new ApiCallbacks.ApiCallback<MaxResponse<Product>>() {
                    @Override
                    public void onSuccess(MaxResponse<Product> result) {
                        // totalCount is taken from every answer, so a changed server count moves
                        // the point where paging stops.
                        totalCount = result.getCount();
                        List<Product> list = result.getResults();
                        if (list != null && list.size() > 0) {
                            for (Product product : list) {
                                MultiplyItem productItem = new MultiplyItem();
                                productItem.setItemType(MultiplyItemAdapter.TYPE_PRODUCT);
                                productItem.setProduct(product);
                                items.add(productItem);
                            }
                            loadedCount += list.size();
                            hasLoadedPage = true;
                            // Cleared here so the scroll listener starts paging and a later
                            // refresh goes straight to loadProducts.
                            hasSecondary = false;
                        }
                        // The footer is added only when the last page has arrived: with 45
                        // products, pages of 20, 20 and 5 bring loadedCount to 45. hasLoadedPage
                        // keeps a category with count 0 from getting a footer on an empty list.
                        if (hasLoadedPage && totalCount == loadedCount) {
                            addEndFooter();
                        }
                        adapter.notifyDataSetChanged();
                        onLoadFinished();
                    }

                    @Override
                    public void  onFail(Throwable e) {
                        onLoadFinished();
                    }
                });
    }

    private void addEndFooter() {
        // The check runs 600 ms later, once the list has laid out the new rows. The footer is only
        // appended when PageIndicatorUtils.isScrollable reports the list as scrollable, so a short
        // list that fits on screen gets none.
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (PageIndicatorUtils.isScrollable(recyclerView)) {
                    MultiplyItem footItem = new MultiplyItem();
                    footItem.setItemType(MultiplyItemAdapter.TYPE_FOOTER);
                    items.add(footItem);
                    adapter.notifyItemInserted(items.size() - 1);
                }
            }
        }, 600);
    }

    private void onLoadFinished() {
        loading = false;
        progressBar.setVisibility(View.GONE);
        refreshing = false;
        swipeRefreshLayout.setRefreshing(false);
        // The empty view is decided from items after every load, so a failed first request on an
        // empty list also shows it.
        if (items.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void refresh() {
        // A second pull, or a pull during paging, is ignored; onLoadFinished resets both flags.
        if (refreshing || loading) {
            return;
        }
        refreshing = true;
        // Rows are cleared before the request, so the list is blank while reloading. loadData then
        // follows hasSecondary as last set, and the next answer replaces totalCount.
        items.clear();
        adapter.notifyDataSetChanged();
        loadedCount = 0;
        loadData();
    }
}
