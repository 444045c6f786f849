/*
 * Lists one product's reviews of one type code, ten at a time, and fetches the next ten when the
 * list is scrolled to its end. loadComments requests from an offset equal to the number of reviews
 * already held. Its answer replaces the list on a first load or is appended when loadingNextPage
 * is set, and finishLoading resets both flags and shows the empty view when nothing came back. The
 * server's total count decides whether a scroll to the end loads more or shows a one-time end
 * toast.
 */
package com.ixdelin.mobile.module.product.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.utils.ToastUtil;
import com.ixdelin.mobile.module.common.models.Comment;
import com.ixdelin.mobile.module.common.models.MaxResponse;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.adapters.review.CommentAdapter;
import com.ixdelin.mobile.module.product.api.ProductApi2;

import java.util.ArrayList;
import java.util.List;

public class ReviewListFragment extends Fragment {
    private View rootView;
    private String productId;
    private int type;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private ProgressBar progressBar;
    private Context context;

    private LinearLayoutManager layoutManager;
    private List<Comment> comments = new ArrayList<>();
    private CommentAdapter adapter;
    private boolean loading = false;
    /**
     * Set by the scroll listener before a page request. It tells onSuccess to append rather than
     * replace and keeps further scroll events from asking again.
     */
    private boolean loadingNextPage;
    /**
     * Replaced by the server count on each successful answer; before that it allows paging while
     * fewer than 10 reviews are held.
     */
    private int totalCount = 10;

    private boolean bottomToastShown;

    public static ReviewListFragment newInstance(String productId, int type) {
        ReviewListFragment fragment = new ReviewListFragment();
        Bundle args = new Bundle();
        args.putString("productId", productId);
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            productId = getArguments().getString("productId");
            type = getArguments().getInt("type");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.mproduct_frag_review, container, false);
            initViews(rootView);
        }
        return rootView;
    }

    private void initViews(View rootView) {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.review_recyclerview);
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        emptyView = (TextView) rootView.findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

        adapter = new CommentAdapter(context, comments);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Fires when scrolling stops with the last row showing: with 10 rows, a last
                // visible index of 9 gives 9 + 1 >= 10.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && layoutManager.findLastVisibleItemPosition() + 1 >= recyclerView.getLayoutManager().getItemCount()
                        && !loadingNextPage) {
                    // With a total of 23, pages load at offsets 0, 10 and 20, and the next scroll
                    // to the end shows the toast once.
                    if (comments.size() < totalCount) {
                        loadingNextPage = true;
                        loadComments();
                    } else {
                        if (!bottomToastShown && comments.size() > 0) {
                            bottomToastShown = true;
                            ToastUtil.show(context, R.string.all_already_reach_bottom);
                        }
                    }
                }
            }
        });
        if (comments.isEmpty())
            loadComments();
    }

    private void loadComments() {
        if (loading) return;
        loading = true;
        progressBar.setVisibility(View.VISIBLE);
        // Offset comments.size() and page size 10: the offset is 0 for the first page, then the
        // current count, so appended results follow on in order.
        ProductApi2.getInstance().getComments(productId, type, comments.size(), 10, new ApiCallbacks.ApiCallback<MaxResponse<Comment>>() {
            @Override
            public void onSuccess(MaxResponse<Comment> model) {
                totalCount = model.getCount();
                // A first load clears the list before filling it; a next-page load keeps it.
                if (!loadingNextPage)
                    comments.clear();
                if (model != null && model.getResults() != null && model.getResults().size() > 0) {
                    comments.addAll(model.getResults());
                }
                adapter.notifyDataSetChanged();
                finishLoading();
            }

            @Override
            public void onFail(Throwable e) {
                // After a failure the flags are reset, so scrolling to the end again retries the
                // same offset.
                ToastUtil.show(context, context.getString(R.string.server_error));
                finishLoading();
            }
        });
    }

    private void finishLoading() {
        progressBar.setVisibility(View.GONE);
        if (comments.isEmpty()) emptyView.setVisibility(View.VISIBLE);
        else {
            emptyView.setVisibility(View.GONE);
        }

        loadingNextPage = false;
        loading = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
