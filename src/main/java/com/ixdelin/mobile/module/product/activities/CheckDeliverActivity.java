/*
 * Checks for a stored token first, and closes with a login prompt when there is none. Otherwise it
 * asks the product API for the order. Only when that call succeeds does it set up the toolbar and
 * fill a vertical RecyclerView with the order's logistics splits, passing the order id to the
 * adapter with them. The context field is assigned in loadOrder and is shared by both callbacks
 * and by showDeliveries.
 */
package com.ixdelin.mobile.module.product.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.utils.ScreenUtils;
import com.ixdelin.mobile.module.common.utils.LocalStore;
import com.ixdelin.mobile.module.common.utils.ToastUtil;
import com.ixdelin.mobile.module.common.widget.SpaceItemDecoration;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.adapters.ExpressAdapter;
import com.ixdelin.mobile.module.product.api.ProductApi2;
import com.ixdelin.mobile.module.product.models.Order;
import com.ixdelin.mobile.module.product.models.OrderSplit;

import java.util.ArrayList;

/**
 * Shows the logistics entries of one order. The order is read by the "order_id" extra and fetched
 * for the signed-in member.
 */
public class CheckDeliverActivity extends BaseProductActivity {
    private String token;
    private String orderId;

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mproduct_activity_check_deliver);

        loadOrder();
    }

    private void loadOrder() {
        // The activity is stored as context before anything else, because the toasts, the
        // callbacks and the dp conversion in showDeliveries all read this field.
        context = this;
        token = LocalStore.getInstance().getToken(context);
        // An empty or missing token counts as signed out. The token is only checked here; the
        // request itself is sent with the stored user id.
        if (TextUtils.isEmpty(token)) {
            ToastUtil.show(context, R.string.toast_please_login_first);
            finish();
            return;
        }
        orderId = getIntent().getStringExtra("order_id");
        // The order is fetched under the member's id. The list is built only in onSuccess. On
        // failure an error toast is shown and the layout stays empty.
        ProductApi2.getInstance().getOrder(LocalStore.getInstance().getUserId(context), orderId, new ApiCallbacks.ApiCallback<Order>() {
            @Override
            public void onSuccess(Order order) {
                showDeliveries(order);
            }

            @Override
            public void onFail(Throwable e) {
                ToastUtil.showError(context, e);
            }
        });
    }

    private void showDeliveries(Order order) {
        // The toolbar is configured only here, so while the request is pending, or after it fails,
        // the toolbar has no title and no up arrow.
        setupToolbar();
        ArrayList<OrderSplit> orderSplits = order.getMemberOrderSplitLogisticsList();
        RecyclerView deliveryList = (RecyclerView) findViewById(R.id.recycler_view);
        LinearLayoutManager llm = new LinearLayoutManager(context);
        deliveryList.setLayoutManager(llm);
        ExpressAdapter expressAdapter = new ExpressAdapter(orderSplits, orderId);
        deliveryList.setAdapter(expressAdapter);
        // The decoration gets 10 dp through its third argument, which is 30 px at density 3.0; the
        // other three arguments are zero.
        deliveryList.addItemDecoration(new SpaceItemDecoration(0, 0, ScreenUtils.dpToPx(context, 10), 0));
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.morder_see_express);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
