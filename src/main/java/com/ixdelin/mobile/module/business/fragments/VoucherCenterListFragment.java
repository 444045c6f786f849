/*
 * Lists the vouchers of one category in a pull-to-refresh list, fetched 20 at a time with the
 * number of held vouchers as the next offset. loadVouchers is the single entry point for both the
 * first page and later pages, gated by the loading and noMore flags. After every answer, success
 * or failure, onLoadFinished clears loading, stops the spinners, toggles the empty view and
 * redraws the adapter. A refresh restarts at offset 0 and relies on the captured request offset to
 * drop late answers.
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
import android.widget.ProgressBar;

import com.ixdelin.mobile.module.business.R;
import com.ixdelin.mobile.module.business.adapters.VoucherAdapter;
import com.ixdelin.mobile.module.business.api.BusinessApi;
import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.base.BaseFragment;
import com.ixdelin.mobile.module.common.models.MaxResponse;
import com.ixdelin.mobile.module.common.models.Voucher;
import com.ixdelin.mobile.module.common.utils.ScreenUtils;
import com.ixdelin.mobile.module.common.widget.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class VoucherCenterListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private VoucherAdapter adapter;
    private View emptyView;
    private List<Voucher> vouchers = new ArrayList<>();
    /**
     * Offset of the next page. It equals vouchers.size() after each successful answer and is 0
     * after a refresh.
     */
    private int offset = 0;
    private boolean loading;
    /**
     * Set once a page comes back shorter than 20 or empty; only onRefresh clears it.
     */
    private boolean noMore;
    private String categoryId;
    private View rootView;
    private Context context;

    public static VoucherCenterListFragment newInstance(String categoryId) {
        VoucherCenterListFragment fragment = new VoucherCenterListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("category_id", categoryId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // There is no null check here, so the fragment must be built through newInstance for its
        // arguments to exist.
        categoryId = getArguments().getString("category_id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        // The view is inflated once and reused, so initViews and its first load run only for the
        // first view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.mbusiness_fragment_voucher_center_list, container, false);
            initViews(rootView);
        }
        return rootView;
    }

    private void initViews(View view) {
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        emptyView = view.findViewById(R.id.empty);

        recyclerView.addItemDecoration(new SpaceItemDecoration(0, 0, ScreenUtils.dpToPx(context, 12), 0));
        adapter = new VoucherAdapter(vouchers);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        swipeRefreshLayout.setOnRefreshListener(this);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // A page is asked for each time scrolling stops while the list is scrolled away
                // from the top, not only at the bottom. The loading and noMore flags keep repeated
                // stops from sending extra requests once everything is held.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (recyclerView.canScrollVertically(-1)) {
                        if (!noMore && !loading) {
                            loadVouchers();
                        }
                    }
                }
            }
        });

        // The progress bar is shown only for the first load; later pages and refreshes show no
        // centre spinner.
        if (vouchers.isEmpty()) {
            progressBar.setVisibility(View.VISIBLE);
            loadVouchers();
        }
    }

    @Override
    public void onRefresh() {
        // Old vouchers stay on screen until the response arrives, because they are cleared only in
        // `onSuccess` when `offset` is 0. A next page still running is not waited for: its answer
        // no longer counts.
        offset = 0;
        noMore = false;
        loading = false;
        loadVouchers();
    }

    private void loadVouchers() {
        if (loading) {
            return;
        }
        loading = true;
        // Captured so the answer can be checked against the offset current at reply time. Example:
        // a page at offset 40 is in flight, the user refreshes and offset becomes 0; the old reply
        // carries requestOffset 40 and is discarded.
        final int requestOffset = offset;
        BusinessApi.getInstance().getVoucherCenterList(categoryId, requestOffset, 20, "+voucherSort,-createdAt", new ApiCallbacks.ApiCallback<MaxResponse<Voucher>>() {
            @Override
            public void onSuccess(MaxResponse<Voucher> result) {
                // the answer to a page asked for before a refresh started over
                if (requestOffset != offset) {
                    return;
                }
                // At offset 0 the answer replaces the list rather than extending it, both on the
                // first load and after a refresh.
                if (offset == 0) {
                    vouchers.clear();
                }
                if (result.getResults() != null && result.getResults().size() > 0) {
                    vouchers.addAll(result.getResults());
                    // A short page marks the end. Pages of 20, 20 and 7 results give 47 vouchers,
                    // offset 47 and noMore true, so no fourth request is sent.
                    if (result.getResults().size() < 20) {
                        noMore = true;
                    }
                } else {
                    noMore = true;
                }
                offset = vouchers.size();
                onLoadFinished();
            }

            @Override
            public void onFail(Throwable e) {
                // offset and noMore are left as they were, so the next idle scroll retries the
                // same page.
                onLoadFinished();
            }
        });
    }

    private void onLoadFinished() {
        loading = false;
        progressBar.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
        if (vouchers.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        // Both a list replaced after a refresh and an appended page reach the screen through this
        // one call, since every answer ends here.
        adapter.notifyDataSetChanged();
    }
}
