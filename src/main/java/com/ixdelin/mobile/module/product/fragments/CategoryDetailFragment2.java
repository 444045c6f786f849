/*
 * Shows one category as a vertical list. The list either opens with a row of second-level
 * categories or pages through the category's products 20 at a time. onCreate reads the category id
 * and hasSecondary from the arguments built by newInstance, and onCreateView inflates the layout
 * once and calls initViews. initViews wires the pull-to-refresh and scroll listeners and then
 * starts the first loadData. Both loaders share the loading guard, the items list behind the
 * adapter, and onLoadFinished, which hides the spinners and toggles the empty view. refresh clears
 * the list and offset and runs loadData again.
 */
package com.ixdelin.mobile.module.product.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixdelin.mobile.module.common.api.AddressApi;
import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.base.BaseFragment;
import com.ixdelin.mobile.module.common.utils.PageIndicatorUtils;
import com.ixdelin.mobile.module.common.utils.ToastUtil;
import com.ixdelin.mobile.module.common.models.MaxResponse;
import com.ixdelin.mobile.module.common.models.MultiplyItem;
import com.ixdelin.mobile.module.common.models.Product;
import com.ixdelin.mobile.module.common.models.SecondCategory;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.adapters.MultiplyItemAdapter;
import com.ixdelin.mobile.module.product.api.ProductApi2;

import java.util.ArrayList;
import java.util.List;

public class CategoryDetailFragment2 extends BaseFragment {

    private Context context;
    private String categoryId;
    private View rootView;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private View progressBar;
    private View emptyView;
    private LinearLayoutManager layoutManager;
    /**
     * Total product count from the most recent product page, overwritten on every page; compared
     * with offset to decide whether more pages remain and when the footer goes in.
     */
    private int totalCount;
    /**
     * Number of products appended so far, sent as the start index of the next page; refresh sets
     * it back to zero.
     */
    private int offset = 0;
    /**
     * True while either request is in flight, so overlapping calls to loadProducts,
     * loadSecondCategory or refresh return early; only onLoadFinished clears it.
     */
    private boolean loading = false;
    /**
     * Chooses the loader in loadData and blocks scroll paging while true; it becomes true once
     * second categories are shown and false once a non-empty product page arrives.
     */
    private boolean hasSecondary;
    /**
     * Set only by refresh, so a pull-to-refresh load skips the centre progress bar while the swipe
     * spinner is already showing.
     */
    private boolean refreshing;
    private List<MultiplyItem> items = new ArrayList<>();
    private MultiplyItemAdapter adapter;
    /**
     * Becomes true after the first non-empty product page and is never set back to false in this
     * class, including by refresh.
     */
    private boolean loaded = false;
    /**
     * categoryID must hold an integer string, because loadProducts passes it through
     * Integer.parseInt and a non-numeric id throws there.
     */
    public static CategoryDetailFragment2 newInstance(String categoryID, boolean hasSecondary) {
        CategoryDetailFragment2 fragment = new CategoryDetailFragment2();
        Bundle bundle = new Bundle();
        bundle.putString("categoryID", categoryID);
        bundle.putBoolean("hasSecondary", hasSecondary);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            categoryId = getArguments().getString("categoryID");
            hasSecondary = getArguments().getBoolean("hasSecondary");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        // The inflated view is cached in rootView, so when the view is recreated the same tree
        // comes back without inflating again or repeating the first load.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.mproduct_fragment_third_category_detail, container, false);
            initViews(rootView);
        }
        return rootView;
    }

    private void initViews(View rootView) {
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.orange,
                R.color.green, R.color.blue);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        emptyView = rootView.findViewById(R.id.empty);
        progressBar = rootView.findViewById(R.id.progress_bar);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MultiplyItemAdapter(context, items);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Only product mode pages on scroll. A page is requested when scrolling stops, the
                // last item is visible and offset < totalCount. For example, with 20 items and the
                // last visible index 19, 19 + 1 >= 20; with totalCount 45 this loads the page at
                // offset 20.
                if (!hasSecondary) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE
                            && layoutManager.findLastVisibleItemPosition() + 1 >= recyclerView.getLayoutManager().getItemCount()
                            && offset < totalCount) {
                        loadProducts();
                    }
                }
            }
        });
        // Runs after progressBar and the adapter are assigned, because both loaders use them.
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
        // The loading check and set come before the request so a second call made before the
        // callback returns does nothing.
        if (loading) return;
        loading = true;
        if (!refreshing) {
            progressBar.setVisibility(View.VISIBLE);
        }
        AddressApi.getInstance().getSecondCategory(categoryId, new ApiCallbacks.ApiCallback<SecondCategory>() {
            @Override
            public void onSuccess(SecondCategory result) {
                // A non-empty child list adds a spacer item, then one item holding every child.
                // Otherwise the category falls back to products.
                if (result != null && result.getChildren() != null && result.getChildren().size() > 0) {
                    // category header item
                    MultiplyItem topMultiplyItem = new MultiplyItem();
                    topMultiplyItem.setItemType(MultiplyItemAdapter.TYPE_SPACE);
                    items.add(topMultiplyItem);

                    // secondary category item
                    MultiplyItem secondCategoryMultiplyItem = new MultiplyItem();
                    secondCategoryMultiplyItem.setItemType(MultiplyItemAdapter.TYPE_CATEGORIES);
                    secondCategoryMultiplyItem.setChildren(result.getChildren());
                    items.add(secondCategoryMultiplyItem);
                    hasSecondary = true;
                    adapter.notifyDataSetChanged();
                    onLoadFinished();
                } else {
                    // onLoadFinished must run before loadProducts, because it clears loading;
                    // without it loadProducts would return at its guard and nothing would load.
                    onLoadFinished();
                    loadProducts();
                }
            }

            @Override
            public void onFail(Throwable e) {
                // Unlike the product loader, a failure here shows no toast; it only ends the load.
                onLoadFinished();
            }
        });
    }

    private void loadProducts() {
        if (loading) return;
        loading = true;
        if (!refreshing) {
            progressBar.setVisibility(View.VISIBLE);
        }
        // Requests 20 products from offset, with the sort string passed through unchanged. The
        // first call uses offset 0, the next uses whatever offset the previous pages reached.
        ProductApi2.getInstance().getCategoryProducts(Integer.parseInt(categoryId), offset, 20, "priorOrder,-onlineTime", new ApiCallbacks.ApiCallback<MaxResponse<Product>>() {
            @Override
            public void onSuccess(MaxResponse<Product> result) {
                totalCount = result.getCount();
                List<Product> productList = result.getResults();
                if (productList != null && productList.size() > 0) {
                    for (Product product : productList) {
                        // product item
                        MultiplyItem multiplyItem = new MultiplyItem();
                        multiplyItem.setItemType(MultiplyItemAdapter.TYPE_PRODUCT);
                        multiplyItem.setProduct(product);
                        items.add(multiplyItem);
                    }
                    // Advances by the number actually received. For example, pages of 20, 20 and 5
                    // move offset 0 → 20 → 40 → 45.
                    offset = offset + productList.size();
                    loaded = true;
                    hasSecondary = false;
                }

                // The footer goes in once offset reaches the reported total, for example 45 == 45
                // after the third page. A category whose first page is empty leaves loaded false
                // and gets no footer.
                if (loaded && totalCount == offset) {
                    addFooterItem();
                }
                adapter.notifyDataSetChanged();
                onLoadFinished();
            }

            @Override
            public void onFail(Throwable e) {
                // The error toast uses getContext(), not the context field captured in
                // onCreateView.
                ToastUtil.showError(getContext(), e);
                onLoadFinished();
            }
        });

    }

    private void addFooterItem() {
        // Waits 600 ms so the RecyclerView can lay out the new rows first. The footer is then
        // added only when PageIndicatorUtils.isScrollable returns true for the list.
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (PageIndicatorUtils.isScrollable(recyclerView)) {
                    // end-of-list indicator item
                    MultiplyItem footerItem = new MultiplyItem();
                    footerItem.setItemType(MultiplyItemAdapter.TYPE_FOOTER);
                    items.add(footerItem);
                    adapter.notifyDataSetChanged();
                }
            }
        }, 600);
    }

    /**
     * Shared end of every load path, success or failure: it clears both flags and both spinners,
     * then shows the empty view only when items holds nothing.
     */
    private void onLoadFinished() {
        loading = false;
        progressBar.setVisibility(View.GONE);
        refreshing = false;
        refreshLayout.setRefreshing(false);
        if (items.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void refresh() {
        // A refresh is ignored while any load runs. Otherwise it empties the list and tells the
        // adapter before resetting offset, so the next page starts from 0.
        if (refreshing || loading) return;
        refreshing = true;
        items.clear();
        adapter.notifyDataSetChanged();
        offset = 0;
        loadData();
    }
}
