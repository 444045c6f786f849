/*
 * Shows the child categories of one category as a vertical list and reloads them on a swipe or a
 * refresh() call. The category id travels in the arguments, the view is inflated and set up once,
 * and initViews starts the first load with the progress bar showing. loadCategories fetches the
 * second-level categories and rebuilds the shared items list that the adapter reads. Every outcome
 * ends in finishLoading, which clears the loading and refreshing flags and chooses between the
 * list and the empty view.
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

import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.base.BaseFragment;
import com.ixdelin.mobile.module.common.models.MultiplyItem;
import com.ixdelin.mobile.module.common.models.SecondCategory;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.adapters.MultiplyItemAdapter;
import com.ixdelin.mobile.module.product.api.ProductApi2;

import java.util.ArrayList;
import java.util.List;

public class CategoryDetailFragment extends BaseFragment{
    private View rootView;
    private View emptyView;
    private View progressBar;
    private RecyclerView recyclerView;
    private Context context;
    private LinearLayoutManager layoutManager;
    private MultiplyItemAdapter adapter;
    private List<MultiplyItem> items = new ArrayList<>();
    private int categoryId;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * True while a category request is in flight; loadCategories drops new calls until
     * finishLoading clears it.
     */
    private boolean loading = false;
    /**
     * Set by refresh() and cleared in finishLoading, so a second swipe during a refresh is
     * ignored.
     */
    private boolean refreshing;

    public static CategoryDetailFragment newInstance(int categoryId) {
        CategoryDetailFragment fragment = new CategoryDetailFragment();
        Bundle args = new Bundle();
        // Read back under the same key in onCreate; without arguments categoryId stays 0.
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
        // The inflated view is kept on the fragment, so when the view is asked for again the old
        // one is returned and no second load starts.
        if (rootView == null){
            rootView = inflater.inflate(R.layout.mproduct_fragment_third_category_detail, container, false);
            initViews(rootView);
        }
        return rootView;
    }

    private void initViews(View rootView) {
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.orange, R.color.green, R.color.blue);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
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

        progressBar.setVisibility(View.VISIBLE);
        loadCategories();
    }

    private void loadCategories() {
        if (loading) return;
        loading = true;
        ProductApi2.getInstance().getSecondCategories(String.valueOf(categoryId), new ApiCallbacks.ApiCallback<SecondCategory>() {
            @Override
            public void onSuccess(SecondCategory model) {
                // The list is cleared only on success, so a failed refresh keeps showing the
                // earlier rows.
                items.clear();
                if (model != null && model.getSecondary() != null && model.getSecondary().size() > 0) {
                    List<SecondCategory> children = model.getSecondary();
                    // A non-empty answer becomes exactly two rows: a spacer row, then one row
                    // holding all children. With five children the adapter still gets items.size()
                    // == 2.
                    MultiplyItem sliderType = new MultiplyItem();
                    sliderType.setItemType(MultiplyItemAdapter.TYPE_SPACE);
                    items.add(sliderType);

                    MultiplyItem catType = new MultiplyItem();
                    catType.setItemType(MultiplyItemAdapter.TYPE_CATEGORIES);
                    catType.setChildren(children);
                    items.add(catType);

                }

                adapter.notifyDataSetChanged();
                finishLoading();
            }

            @Override
            public void onFail(Throwable e) {
                finishLoading();
            }
        });
    }

    private void finishLoading() {
        loading = false;
        progressBar.setVisibility(View.GONE);
        refreshing = false;
        swipeRefreshLayout.setRefreshing(false);
        // An empty answer, or a first load that failed, leaves items empty and shows the empty
        // view.
        if (items.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void refresh() {
        // Ignored while any load runs; the swipe spinner is then turned off by that load's
        // finishLoading.
        if (refreshing || loading) return;
        refreshing = true;
        loadCategories();
    }
}
