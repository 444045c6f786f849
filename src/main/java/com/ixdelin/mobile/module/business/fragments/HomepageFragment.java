/*
 * Shows a titled list or grid of home-page entries and turns a tap on one into the intent for its
 * screen. The page comes from the "data" JSON argument when one was given, and otherwise from
 * BusinessApi. Either way show() replaces the adapter's entries, stops the spinner, sets the title
 * and toggles the empty view. Subclasses change only the column count, which is read when the grid
 * is built.
 */
package com.ixdelin.mobile.module.business.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.gson.Gson;
import com.ixdelin.mobile.module.business.R;
import com.ixdelin.mobile.module.business.activities.BusinessActivity;
import com.ixdelin.mobile.module.business.activities.chainstores.ChainStoresActivity;
import com.ixdelin.mobile.module.business.activities.knowledge.MyBoughtActivity;
import com.ixdelin.mobile.module.business.api.BusinessApi;
import com.ixdelin.mobile.module.business.models.BusinessHomepage;
import com.ixdelin.mobile.module.common.activities.knowledge.KnowledgeBalanceFillMoneyActivity;
import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.base.BaseFragment;
import com.ixdelin.mobile.module.common.utils.ToastUtil;

import java.util.ArrayList;

/**
 * The business tab's home page: its title and entries, each opening its business screen. The page
 * is the one handed over as JSON ("data", with its own "title"), else the server's.
 */
public class HomepageFragment extends BaseFragment {
    /**
     * From the arguments; when set it wins over the page's own title.
     */
    private String title;
    /**
     * Page JSON from the arguments; when present no request is made.
     */
    private String data;
    private TextView titleView;
    private View emptyView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private EntryAdapter adapter;

    public static HomepageFragment newInstance() {
        return new HomepageFragment();
    }

    public static HomepageFragment newInstance(String title, String data) {
        HomepageFragment fragment = new HomepageFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("data", data);
        fragment.setArguments(bundle);
        return fragment;
    }

    /** Entries per row. */
    protected int getColumnCount() {
        return 1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            title = getArguments().getString("title");
            data = getArguments().getString("data");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mbusiness_fragment_homepage, container, false);
        titleView = (TextView) view.findViewById(R.id.homepage_title);
        emptyView = view.findViewById(R.id.empty);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // getColumnCount is called once here, so a subclass's value takes effect only when the
        // view is built; with 1 column the grid is a plain list.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), getColumnCount()));
        adapter = new EntryAdapter();
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                open((BusinessHomepage.Entry) adapter.getData().get(position));
            }
        });
        recyclerView.setAdapter(adapter);
        refresh();
        return view;
    }

    @Override
    public void refresh() {
        // refresh can be reached before onCreateView has created the adapter and views; it does
        // nothing then.
        if (adapter == null) {
            return;
        }
        // A page handed over in the arguments is parsed with Gson on every refresh, so pulling to
        // refresh redraws the same page without a request.
        if (!TextUtils.isEmpty(data)) {
            show(new Gson().fromJson(data, BusinessHomepage.class));
            return;
        }
        swipeRefreshLayout.setRefreshing(true);
        BusinessApi.getInstance().getHomepage(new ApiCallbacks.ApiCallback<BusinessHomepage>() {
            @Override
            public void onSuccess(BusinessHomepage homepage) {
                show(homepage);
            }

            @Override
            public void onFail(Throwable e) {
                // The toast needs a context, which is null once the fragment is detached.
                if (getContext() != null) {
                    ToastUtil.showError(getContext(), e);
                }
                // A failed load clears the list and shows the empty view, with the title from the
                // arguments or blank.
                show(null);
            }
        });
    }

    private void show(BusinessHomepage homepage) {
        swipeRefreshLayout.setRefreshing(false);
        // Clearing first makes each load replace the entries rather than add to them.
        adapter.getData().clear();
        if (homepage != null && homepage.getEntries() != null) {
            adapter.getData().addAll(homepage.getEntries());
        }
        adapter.notifyDataSetChanged();
        // The argument title comes first, then the page's title, then empty text: an argument
        // title "Deals" shows over any server title, and a null page with no argument title leaves
        // the view blank.
        titleView.setText(!TextUtils.isEmpty(title) ? title : homepage != null ? homepage.getTitle() : "");
        emptyView.setVisibility(adapter.getData().isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void open(BusinessHomepage.Entry entry) {
        Intent intent;
        // String.valueOf lets the switch compare the type as text; an unknown type is only logged
        // and opens nothing.
        switch (String.valueOf(entry.getType())) {
            case "category":
                // Id and flag mean different things per type: for a category the flag becomes
                // "hasSecondary", and for a takeaway shop it becomes "shopClosed", the extras
                // BusinessActivity reads back.
                intent = BusinessActivity.intent(getContext(), BusinessActivity.PAGE_THIRD_CATEGORY)
                        .putExtra("categoryID", entry.getId()).putExtra("hasSecondary", entry.isFlag());
                break;
            case "voucher_center":
                intent = BusinessActivity.intent(getContext(), BusinessActivity.PAGE_VOUCHER_CENTER)
                        .putExtra("category_id", entry.getId());
                break;
            case "waimai":
                intent = BusinessActivity.intent(getContext(), BusinessActivity.PAGE_WAIMAI)
                        .putExtra("shopID", entry.getId()).putExtra("shopClosed", entry.isFlag());
                break;
            case "stores":
                intent = new Intent(getContext(), ChainStoresActivity.class);
                break;
            case "bought":
                intent = new Intent(getContext(), MyBoughtActivity.class);
                break;
            case "gold":
                intent = new Intent(getContext(), KnowledgeBalanceFillMoneyActivity.class);
                break;
            default:
                ToastUtil.log("unknown business entry " + entry.getType());
                return;
        }
        startActivity(intent.putExtra("title", entry.getTitle()));
    }

    private static class EntryAdapter extends BaseQuickAdapter<BusinessHomepage.Entry, BaseViewHolder> {
        EntryAdapter() {
            super(R.layout.mbusiness_item_homepage_entry, new ArrayList<BusinessHomepage.Entry>());
        }

        @Override
        protected void convert(BaseViewHolder helper, BusinessHomepage.Entry item) {
            helper.setText(R.id.entry_title, item.getTitle());
            // A null subtitle is shown as empty text rather than passed on as null.
            helper.setText(R.id.entry_subtitle, item.getSubtitle() == null ? "" : item.getSubtitle());
        }
    }
}
