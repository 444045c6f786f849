/*
 * Lists the user's purchases in pages of 10 inside a pull-to-refresh layout. A refresh resets the
 * offset to 0 and marks the next response to replace the list, while load-more asks for the next
 * page starting at loadedCount. Each response goes to showResults, which creates the adapter on
 * first use and then either shows an empty view or appends the results and updates loadedCount and
 * the no-more-data flag. Tapping a row's remark control opens the comment screen for that order,
 * and a successful return reloads the list; tapping the row opens the product.
 */
package com.ixdelin.mobile.module.business.activities.knowledge;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;

import com.ixdelin.mobile.module.business.R;
import com.ixdelin.mobile.module.common.activities.BaseActivity;
import com.ixdelin.mobile.module.product.activities.CommentActivity;
import com.ixdelin.mobile.module.business.adapters.MyBoughtAdapter;
import com.ixdelin.mobile.module.business.api.BusinessApi;
import com.ixdelin.mobile.module.business.models.MyBought;
import com.ixdelin.mobile.module.product.models.ProductData;
import com.ixdelin.mobile.module.business.utils.ProductNavigator;
import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.utils.ToastUtil;
import com.ixdelin.mobile.module.common.models.MaxResponse;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;

public class MyBoughtActivity extends BaseActivity {

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private SmartRefreshLayout refreshLayout;
    private MyBoughtAdapter adapter;
    /**
     * True between a pull-to-refresh and its response, so that response clears the old rows before
     * adding its own.
     */
    private boolean isRefreshing;
    private View emptyView;

    /**
     * Offset for the next page: the number of rows now in the adapter, reset to 0 on refresh.
     */
    private int loadedCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maccount_activity_my_bought);
        initToolbar();
        initViews();
    }

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_bought);
        refreshLayout = (SmartRefreshLayout) findViewById(R.id.srl_bought);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                isRefreshing = true;
                loadedCount = 0;
                // A refresh asks for the first 10 rows from offset 0.
                loadBoughtPage(loadedCount, 10);
                // The spinner closes after a fixed 800 ms, not when the request returns.
                refreshLayout.finishRefresh(800);
            }
        });

        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // Load-more clears isRefreshing so its response appends rather than replaces; the
                // spinner closes after 1000 ms whatever the request does.
                refreshLayout.finishLoadMore(1000);
                isRefreshing = false;
                loadBoughtPage(loadedCount, 10);
            }
        });
        // Starts a refresh as soon as the screen opens, which loads the first page.
        refreshLayout.autoRefresh();
    }

    private void loadBoughtPage(int skip, int size) {
        BusinessApi.getInstance().getMyBought(skip, size, new ApiCallbacks.ApiCallback<MaxResponse<MyBought>>() {
            @Override
            public void onSuccess(MaxResponse<MyBought> response) {
                // Old rows are cleared only when the refresh response arrives, so they stay
                // visible while it loads.
                if (isRefreshing) {
                    isRefreshing = false;
                    if (adapter != null) {
                        adapter.getData().clear();
                    }
                }
                // A null response leaves the list as it is.
                if (response != null) {
                    showResults(response);
                }
            }

            @Override
            public void onFail(Throwable throwable) {
                // With null, showResults shows the empty view only if no rows are loaded;
                // otherwise existing rows stay and the list is only redrawn.
                showResults(null);
                ToastUtil.log(throwable.toString());
                ToastUtil.show(MyBoughtActivity.this, throwable.toString());
            }
        });
    }

    /**
     * Creates the adapter and its click handling on first use, then either shows the empty view or
     * appends the page and updates paging state, and always redraws the list.
     */
    private void showResults(final MaxResponse<MyBought> response) {
        if (adapter == null) {
            adapter = new MyBoughtAdapter(R.layout.maccount_item_my_bought);
            adapter.setOnItemChildClickListener(new com.chad.library.adapter.base.BaseQuickAdapter.OnItemChildClickListener() {
                @Override
                public void onItemChildClick(com.chad.library.adapter.base.BaseQuickAdapter baseQuickAdapter, View view, int position) {
                    if (view.getId() == R.id.tv_goto_remark) {
                        // the tapped row of the list shown (all pages), not of the first page
                        MyBought bought = (MyBought) baseQuickAdapter.getData().get(position);
                        Intent intent = new Intent(MyBoughtActivity.this, CommentActivity.class);
                        intent.putExtra("intent_order_id_key", bought.getOrderId());
                        intent.putExtra("intent_order_bill_num", bought.getBillNum());
                        ProductData productData = new ProductData();
                        productData.setTitle(bought.getTitle());
                        productData.setId(String.valueOf(bought.getProductId()));
                        productData.setCount(1);
                        // The product fields are filled from the purchase, with a fixed count,
                        // price and product type.
                        productData.setPrice(100);
                        productData.setProductType(2);
                        productData.setImageUrl(bought.getCoverIcon());
                        ArrayList<ProductData> products = new ArrayList<>();
                        products.add(productData);
                        intent.putExtra("intent_product_data_key", products);
                        // Request code 10 is matched in onActivityResult to reload the list after
                        // a successful comment.
                        startActivityForResult(intent, 10);
                    } else if (view.getId() == R.id.layout_item_bought) {
                        MyBought bought = (MyBought) baseQuickAdapter.getData().get(position);
                        ProductNavigator.openProduct(MyBoughtActivity.this, String.valueOf(bought.getProductId()));
                    }
                }
            });
            recyclerView.setAdapter(adapter);
        }
        // The empty view is used only when this response has no results and nothing was loaded
        // before. An empty page after earlier pages goes to the branch below, adds nothing and
        // leaves loadedCount unchanged.
        if ((response == null || response.getResults().isEmpty()) &&
                adapter.getData().size() == 0) {
            if (emptyView == null) {
                emptyView = LayoutInflater.from(this).inflate(R.layout.mcommon_item_empty_view, null);
            }
            adapter.setEmptyView(emptyView);
        } else if (response != null) {
            adapter.getData().addAll(response.getResults());
            loadedCount = adapter.getData().size();
            // Example: with a total count of 25, the loaded rows go to 10, 20, then 25; only after
            // the third page is 25 > 25 false, which turns load-more off.
            if (response.getCount() > loadedCount) {
                refreshLayout.setNoMoreData(false);
            } else {
                refreshLayout.setNoMoreData(true);
            }
        }
        // Redrawn in every case, including when a refresh cleared the rows and nothing was added.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result other than RESULT_OK, or any other request code, leaves the list unchanged.
        if (resultCode == RESULT_OK && requestCode == 10) {
            if (refreshLayout != null) {
                refreshLayout.autoRefresh();
            }
        }
    }
}
