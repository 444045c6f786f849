/*
 * Shows a paged list of shops near the location held by AppConfigManager, 15 per page, with
 * optional keyword search. Pull-to-refresh, load-more and the search bar all funnel into
 * loadShops, which calls one of two BusinessApi methods with the shared shopRespCallback. The mode
 * is shared state: dataOffset, totalCount and isLoadingMore tell the callback whether to replace
 * or append to shops, and searchTerms picks the API. Tapping a shop posts it as a sticky
 * OnStoreItemClickEvent and closes the page.
 */
package com.ixdelin.mobile.module.business.activities.chainstores;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdelin.mobile.module.business.R;
import com.ixdelin.mobile.module.common.activities.BaseActivity;
import com.ixdelin.mobile.module.business.adapters.chainstores.StoreListAdapter;
import com.ixdelin.mobile.module.business.api.BusinessApi;
import com.ixdelin.mobile.module.business.models.chainstores.OnStoreItemClickEvent;
import com.ixdelin.mobile.module.common.AppConfigManager;
import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.models.BusinessShop;
import com.ixdelin.mobile.module.common.models.MaxResponse;
import com.ixdelin.mobile.module.common.utils.PageIndicatorUtils;
import com.ixdelin.mobile.module.common.utils.ToastUtil;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * 门店列表
 * Store listing
 */
public class StoreListActivity extends BaseActivity {

    private EditText searchEditText;
    private ImageView clearSearchButton;
    /**
     * Set to ";" in initSearchBar and stripped from typed queries before searching.
     */
    protected String searchSeparator;
    private SmartRefreshLayout refreshLayout;
    private RecyclerView rv;
    private StoreListAdapter adapter;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Offset of the next page, equal to shops.size() after each successful page and reset to 0
     * before a first page.
     */
    private int dataOffset = 0;
    /**
     * Total number of matching shops reported by the server, compared with shops.size() to decide
     * whether load-more fetches anything.
     */
    private int totalCount;
    /**
     * True while a load-more request is out; the callback then appends instead of replacing the
     * list.
     */
    protected boolean isLoadingMore;
    private View emptyView;
    private boolean isRequesting = false;
    private Toolbar toolbar;
    /**
     * The adapter is built on this list, and every change to it is followed by
     * notifyDataSetChanged.
     */
    private ArrayList<BusinessShop> shops = new ArrayList<>();
    /** The search whose results the list shows, null for the plain nearby listing. */
    private String searchTerms;

    private boolean isInitialized = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mchainstores_activity_store_list);
        initView();
    }

    private void initView() {
        // Runs first because it assigns searchEditText, which hideKeyboard uses further down in
        // this method.
        initSearchBar();
        refreshLayout = (SmartRefreshLayout) findViewById(R.id.srl);
        adapter = new StoreListAdapter(R.layout.mchainsotres_activity_item_store_list, shops);
        rv = (RecyclerView) findViewById(R.id.rv);
        linearLayoutManager = new LinearLayoutManager(this);
        rv.setHasFixedSize(true);
        rv.setLayoutManager(linearLayoutManager);
        rv.setAdapter(adapter);
        adapter.setOnItemChildClickListener(new com.chad.library.adapter.base.BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(com.chad.library.adapter.base.BaseQuickAdapter adapter, View view, int position) {
                // Only taps on the content area count. The row's address and title are tinted as
                // feedback just before the page closes.
                if (view.getId() == R.id.content_area) {
                    ((TextView) view.findViewById(R.id.tv_address)).setTextColor(getResources().getColor(R.color.text_color_high_light));
                    ((TextView) view.findViewById(R.id.title)).setTextColor(getResources().getColor(R.color.text_color_high_light));
                    // A sticky post keeps the event in EventBus, so a subscriber that registers
                    // after this activity finishes still receives the chosen shop.
                    EventBus.getDefault().postSticky(new OnStoreItemClickEvent(shops.get(position)));
                    finish();
                }
            }

        });
        emptyView = findViewById(R.id.shop_empty_view);
        hideKeyboard(searchEditText);
        initListeners();
    }

    private void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the view's window token; the view passed in must already be attached to the window
        // for the keyboard to be dismissed.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }


    private void initListeners() {
        refreshLayout.autoRefresh();
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                refreshData();
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                ToastUtil.log("mList.size() " + shops.size());
                ToastUtil.log("mCount " + totalCount);
                // Example: with 15 shops shown and totalCount 40, the next page is requested at
                // offset 15. With 40 of 40 shown, the footer reports that there is no more data.
                if (shops.size() < totalCount) {
                    isLoadingMore = true;
                    loadShops();
                } else {
                    refreshLayout.setEnableFooterFollowWhenNoMoreData(true);
                    refreshLayout.finishLoadMoreWithNoMoreData();
                }
            }
        });
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Rechecked on every scroll state change: loading more is offered while the list
                // is longer than the screen, as in the other paged lists.
                if (PageIndicatorUtils.isScrollable(recyclerView)) {
                    refreshLayout.setEnableLoadMore(true);
                } else {
                    refreshLayout.setEnableLoadMore(false);
                }
            }
        });

    }

    private void refreshData() {
        // Resets the paging state so the callback treats the reply as a first page. searchTerms is
        // kept, so a refresh during a search reloads the search results.
        ToastUtil.log("refreshData in ShopListFragment");
        refreshLayout.finishLoadMore();
        // Clears an earlier no-more-data state so load-more works again after the refresh.
        refreshLayout.setNoMoreData(false);
        isLoadingMore = false;
        dataOffset = 0;
        totalCount = 0;
        loadShops();
    }

    private ApiCallbacks.ApiCallback<MaxResponse<BusinessShop>> shopRespCallback =
            new ApiCallbacks.ApiCallback<MaxResponse<BusinessShop>>() {
                @Override
                public void onSuccess(MaxResponse<BusinessShop> response) {
                    // First page: finishes the refresh, takes the server count and replaces the
                    // whole list. Example: count 40 with 15 results gives 15 shops and dataOffset
                    // 15.
                    if (!isLoadingMore) {
                        refreshLayout.finishRefresh(true);
                        totalCount = response.getCount();
                        shops.clear();
                        // A null or empty first page shows the empty view instead of the list.
                        if (response.getResults() == null || response.getResults().isEmpty()) {
                            emptyView.setVisibility(View.VISIBLE);
                            rv.setVisibility(View.GONE);
                        } else {
                            shops.addAll(response.getResults());
                            dataOffset = shops.size();
                            rv.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        }
                    } else {
                        refreshLayout.finishLoadMore(true);
                        // An empty load-more page leaves the list and totalCount unchanged. A
                        // non-empty one appends, for example growing the list from 15 to 30 with
                        // dataOffset 30.
                        if (response.getResults() != null && response.getResults().size() > 0) {
                            totalCount = response.getCount();
                            shops.addAll(response.getResults());
                            dataOffset = shops.size();
                        }
                    }
                    // Cleared on every success, so the next reply is read as a first page unless
                    // load-more sets the flag again.
                    isLoadingMore = false;

                    adapter.notifyDataSetChanged();
                    isRequesting = false;
                }

                @Override
                public void onFail(Throwable e) {
                    // Only a failed first page empties the list. A failed load-more keeps the rows
                    // already shown and just stops the footer.
                    if (!isLoadingMore) {
                        shops.clear();
                        rv.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    // Both indicators are finished with failure, since the callback cannot tell
                    // which of them is running.
                    refreshLayout.finishLoadMore(false);
                    refreshLayout.finishRefresh(false);
                    isLoadingMore = false;
                    // Whether the error toast appears is left to shouldShowError.
                    if (shouldShowError()) {
                        ToastUtil.show(StoreListActivity.this, getString(R.string.server_error));
                    }
                    adapter.notifyDataSetChanged();
                    isRequesting = false;
                }
            };

    private void initSearchBar() {
        searchSeparator = ";";
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        searchEditText = (EditText) findViewById(R.id.etv_chain_store_search);
        clearSearchButton = (ImageView) findViewById(com.ixdelin.mobile.module.common.R.id.iv_search_clear);
        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEditText.setText("");
            }
        });

        // Index 0 is the left compound drawable. It is tinted with the hint colour and set back in
        // the same position.
        final Drawable drawable = searchEditText.getCompoundDrawables()[0];
        drawable.setColorFilter(searchEditText.getResources().getColor(R.color.normal_hint_color), PorterDuff.Mode.SRC_ATOP);
        searchEditText.setCompoundDrawables(drawable, null, null, null);

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a search. Empty text starts nothing,
                // but the action is still consumed by returning true.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String initialText = searchEditText.getText().toString();
                    if (!initialText.isEmpty()) {
                        // replaceAll treats the separator as a regular expression; ";" matches
                        // literally, so "tea;shop" is searched as "teashop".
                        String terms = initialText.replaceAll(searchSeparator, "");
                        searchShops(terms);
                    }
                    return true;
                }
                return false;
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Emptying the field, whether by typing or by the clear button setting "", hides
                // the clear button and may return to the nearby listing.
                if (s.length() > 0) {
                    clearSearchButton.setVisibility(View.VISIBLE);
                } else {
                    clearSearchButton.setVisibility(View.GONE);
                    onSearchCleared();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // 返回按钮
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * A search always starts at offset 0 with a page of 15, since resetList runs first. Later
     * pages and refreshes keep searching for the same terms.
     */
    private void searchShops(String searchTerms) {
        resetList();
        // Set after resetList and before loadShops, so loadShops takes the search branch with
        // offset 0.
        this.searchTerms = searchTerms;
        loadShops();
    }

    /** Back to the nearby listing once the search text is cleared. */
    private void onSearchCleared() {
        // Only acts when a search was showing. autoRefresh leads to refreshData, which loads the
        // plain nearby listing because searchTerms is now null.
        if (searchTerms != null) {
            searchTerms = null;
            refreshLayout.autoRefresh();
        }
    }

    /**
     * Performs the same paging reset as refreshData without sending a request, and also hides the
     * keyboard. searchEditText is checked for null before hiding it.
     */
    private void resetList() {
        refreshLayout.finishLoadMore();
        refreshLayout.setNoMoreData(false);
        isLoadingMore = false;
        dataOffset = 0;
        totalCount = 0;
        if (searchEditText != null) {
            hideKeyboard(searchEditText);
        }
    }

    /**
     * Uses the current offset: 0 for the first page and shops.size() for later ones, 15 shops per
     * page, of the search while there is one.
     */
    private void loadShops() {
        // Both coordinates come from the location stored in AppConfigManager when the request is
        // sent.
        double latitude = AppConfigManager.getInstance().getLocation().latitude;
        double longitude = AppConfigManager.getInstance().getLocation().longitude;
        if (searchTerms != null) {
            BusinessApi.getInstance().searchNearbyShops(searchTerms, latitude, longitude, dataOffset, 15, shopRespCallback);
            return;
        }
        BusinessApi.getInstance().getNearbyShops(latitude, longitude, dataOffset, 15, shopRespCallback);
    }
}
