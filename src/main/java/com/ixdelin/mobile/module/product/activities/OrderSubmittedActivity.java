/*
 * Shows the orders just submitted, passed in as a serialized list, with one bottom button that
 * either starts payment for all of them or puts their items back in the cart. Each onResume
 * refetches every order, copies the server status into the shared orders list, drops orders whose
 * status becomes 20, hides the confirm area when statuses disagree or none remain, and rewires the
 * button from the first order's status. payOrders joins ids, bill numbers and subjects into one
 * PayActivity request with code 20, and a RESULT_OK for that code opens PaySuccessActivity with
 * the list. When the "check_prize" extra is true, a prize check runs once at creation and may show
 * a dialog.
 */
package com.ixdelin.mobile.module.product.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ixdelin.mobile.module.common.activities.PayActivity;
import com.ixdelin.mobile.module.common.api.AddressApi;
import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.analytics.CategoryNavigator;
import com.ixdelin.mobile.module.common.utils.DialogUtils;
import com.ixdelin.mobile.module.common.utils.ToastUtil;
import com.ixdelin.mobile.module.common.utils.ScreenUtils;
import com.ixdelin.mobile.module.common.utils.LocalStore;
import com.ixdelin.mobile.module.common.models.Item;
import com.ixdelin.mobile.module.common.models.Prize;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.adapters.OrderListAdapter;
import com.ixdelin.mobile.module.product.api.ProductApi2;
import com.ixdelin.mobile.module.product.helpers.CartBadgeUpdater;
import com.ixdelin.mobile.module.product.models.Order;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

public class OrderSubmittedActivity extends BaseProductActivity {
    private ListView orderListView;
    private ArrayList<Order> orders;
    private OrderListAdapter adapter;
    private LinearLayout confirmArea;
    private Button actionButton;
    /**
     * Successful cart additions in the current buyAgain run; reset to zero when a run starts.
     */
    private int pendingCount;
    private Context context;
    /**
     * Status of the first non-removed order answered in the current onResume pass, used as the
     * reference for spotting mixed statuses; 0 means none seen yet.
     */
    private int orderStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mproduct_activity_order_submitted);
        init();
    }

    private void init() {
        context = this;
        orders = (ArrayList<Order>) getIntent().getSerializableExtra("order_list");
        // Calling finish inside onCreate makes Android skip onStart and onResume, so onResume
        // never loops over a missing list.
        if (orders == null || orders.isEmpty()) {
            finish();
        } else {
            if (getIntent().getBooleanExtra("check_prize", false)) {
                requestPrize();
            }
            setupToolbar();
            setupOrderList();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        final String userId = LocalStore.getInstance().getUserId(this);
        // Reset so each resume pass takes its reference status from the first response of that
        // pass.
        orderStatus = 0;
        // One request per order; each response changes shared state on its own, so the button and
        // confirm area follow whichever response arrives last.
        for (final Order order : orders) {
            ProductApi2.getInstance().getOrder(userId, order.getId(), new ApiCallbacks.ApiCallback<Order>() {
                @Override
                public void onSuccess(Order result) {
                    // Tracking fires only when the local copy says 1 and the server now says 2;
                    // once the local status is overwritten below, the same order is not tracked
                    // again on later resumes.
                    if(order.getOrderStatus()==1&&result.getOrderStatus()==2) {
                        CategoryNavigator.trackOrderPaid(OrderSubmittedActivity.this,result.getId(),result.getTotal(),result.getExpress(),result.getTotal()-result.getPayPrice(),"",result.getPayPrice(),result.getPayMethod());
                        for(int i = 0; i < result.getItems().size(); i++) {
                            Item item = result.getItems().get(i);
                            String categories = item.getCategories();
                            // Categories pick the events: empty gives one product event with an
                            // empty category; "a,b" gives category events for "a" and "b" and then
                            // one product event under "a"; a single "a" gives one category and one
                            // product event under "a". Line totals are count times price, e.g. 3
                            // at 500 gives 1500.
                            if(TextUtils.isEmpty(categories)) {
                                CategoryNavigator.trackProductPaid(OrderSubmittedActivity.this,result.getId(),item.getProductId() , item.getTitle(), "",item.getPrice(), item.getCount(), item.getCount() * item.getPrice(),0,"",item.getPrice(),result.getPayMethod());
                            } else if(categories.contains(",")) {
                                String[] category = categories.split(",");
                                for(String c : category) {
                                    CategoryNavigator.trackCategoryPaid(OrderSubmittedActivity.this,result.getId(),item.getProductId(), item.getTitle(),c,item.getPrice(), item.getCount(), item.getCount() * item.getPrice(),0,"",item.getPrice(),result.getPayMethod());
                                }
                                CategoryNavigator.trackProductPaid(OrderSubmittedActivity.this,result.getId(),item.getProductId(), item.getTitle(), category[0],item.getPrice(), item.getCount(), item.getCount() * item.getPrice(),0,"",item.getPrice(),result.getPayMethod());
                            } else {
                                CategoryNavigator.trackCategoryPaid(OrderSubmittedActivity.this,result.getId(),item.getProductId(), item.getTitle(),categories,item.getPrice(), item.getCount(), item.getCount() * item.getPrice(),0,"",item.getPrice(),result.getPayMethod());
                                CategoryNavigator.trackProductPaid(OrderSubmittedActivity.this,result.getId(),item.getProductId(), item.getTitle(), categories,item.getPrice(), item.getCount(), item.getCount() * item.getPrice(),0,"",item.getPrice(),result.getPayMethod());
                            }
                        }
                    }
                    // Overwritten before the checks below, so both this pass and the next resume
                    // compare against the server's value.
                    order.setOrderStatus(result.getOrderStatus());
                    if (result.getOrderStatus() == 20) {
                        // Removing here also changes what the adapter shows and what payOrders,
                        // buyAgain and the success screen receive.
                        orders.remove(order);
                    } else {
                        if (orderStatus == 0) {
                            orderStatus = result.getOrderStatus();
                        }
                        // A status that differs from the reference hides the confirm area; nothing
                        // in this class makes it visible again.
                        if (orderStatus != result.getOrderStatus()) {
                            confirmArea.setVisibility(View.GONE);
                        }
                    }

                    if (orders.isEmpty()) {
                        confirmArea.setVisibility(View.GONE);
                    } else {
                        // Only the first remaining order decides the button: status 1 wires
                        // payment, any other status wires buy-again.
                        if (orders.get(0).getOrderStatus() == 1) {
                            actionButton.setText(R.string.pay_button_title);
                            actionButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    payOrders();
                                }
                            });
                        } else {
                            actionButton.setText(R.string.morder_buy_again);
                            actionButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    buyAgain();
                                }
                            });
                        }
                    }

                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onFail(Throwable err) {

                }
            });
        }
    }

    private void setupOrderList() {
        orderListView = (ListView) findViewById(R.id.my_order_list);
        confirmArea = (LinearLayout) findViewById(R.id.order_confirm_area);
        adapter = new OrderListAdapter(this, orders);
        orderListView.setAdapter(adapter);
        orderListView.setEmptyView(findViewById(R.id.my_order_empty_view));

        actionButton = (Button) findViewById(R.id.order_btn);
        // Wiring before any refresh uses the first order's pay method: 4 gives the pay action,
        // anything else buy-again; onResume replaces it when a response arrives.
        if(orders.get(0).getPayMethod()==4){
            actionButton.setText(R.string.pay_button_title);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    payOrders();
                }
            });
        } else  {
            actionButton.setText(R.string.morder_buy_again);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buyAgain();
                }
            });
        }
    }

    // 支付标题按订单中商品名字
    private String buildSubject(Order order) {

        // Each item adds its title, a space, its count formatted through the pay string resource,
        // and a comma; replaceUnit then rewrites the units and the last character is cut. An order
        // with no items gives "" here.
        List<Item> list = order.getItems();
        String subject = "";
        for (int i = 0; i < list.size(); i++) {
            Item bean = list.get(i);
            String title = bean.getTitle();
            subject = subject + title + " " + String.format(getString(R.string.activity_my_order_product_pay), bean.getCount()) + ",";
        }
        String result = ScreenUtils.replaceUnit(context, subject, context.getString(R.string.productUnit));
        // Guards the cut below, which would otherwise index before the start of an empty string.
        if(result.length()==0) return "";
        subject = result.substring(0, result.length() - 1);
        return subject;
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.activity_main_tab_order);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    private void payOrders() {
        // Example: orders "a" and "b" give ids "a,b", bill numbers joined the same way, subjects
        // joined by ";", and a price that is the sum of both pay prices.
        String ids = "";
        String bilNums = "";
        String subjects = "";
        long price = 0;
        for (Order order : orders) {
            ids = ids + order.getId() + ",";
            price += order.getPayPrice();
            bilNums = bilNums + order.getBillNum() + ",";
            subjects = subjects + buildSubject(order) + ";";
        }
        // Each substring drops the one trailing separator the loop added.
        ids = ids.substring(0, ids.length() - 1);
        bilNums = bilNums.substring(0, bilNums.length() - 1);
        subjects = subjects.substring(0, subjects.length() - 1);

        Intent intent = new Intent(this, PayActivity.class);
        intent.putExtra("orderId", ids);
        intent.putExtra("bilNum", bilNums);
        intent.putExtra("order_price", price);
        intent.putExtra("order_subject", subjects);
        intent.putExtra("payType", 0);
        // Request code 20 is the one onActivityResult matches to open the success screen.
        startActivityForResult(intent, 20);
    }

    private void buyAgain() {
        // Each order asks for its own confirmation, and only confirmed orders call addToCart; the
        // cart opens only when successes equal the list size, so one declined or failed order
        // means this run never opens it.
        pendingCount = 0;
        for (final Order order : orders) {
            CartBadgeUpdater.confirmBuyAgain(this, order, new CartBadgeUpdater.OnConfirmListener() {
                @Override
                public void onConfirm() {
                    ProductApi2.getInstance().addToCart(CartBadgeUpdater.buildCartBody(order), new ApiCallbacks.ApiCallback<ResponseBody>() {
                        @Override
                        public void onSuccess(ResponseBody result) {
                            // The cart opens once, when the last order's items are in.
                            if (++pendingCount == orders.size()) {
                                ToastUtil.showAddToCartSuccess(OrderSubmittedActivity.this);
                                Intent intent=new Intent();
                                // The cart is opened through a URI built from the app's own scheme
                                // plus the "ixdelin.action.goto" action.
                                intent.setData(Uri.parse(getString(R.string.app_id).concat("://module.product.cart")));
                                intent.setAction("ixdelin.action.goto");
                                startActivity(intent);
                            }
                        }

                        @Override
                        public void onFail(Throwable err) {
                            // Each failed order toasts on its own; earlier successes stay in the
                            // cart.
                            ToastUtil.showError(OrderSubmittedActivity.this, err);
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed payments leave this screen as it is.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 20:
                    Intent intent = new Intent(this, PaySuccessActivity.class);
                    // Sends the list as it stands after any removals made by onResume.
                    intent.putExtra("orders", orders);
                    startActivity(intent);
                    break;
            }
        }
    }

    private void requestPrize(){
        // All listed order ids go out in one prize check.
        ArrayList<String> ids = new ArrayList<>();
        for (Order order: orders) {
            ids.add(order.getId());
        }
        AddressApi.getInstance().checkPrize(1, 1, ids.toArray(new String[0]), new ApiCallbacks.ApiCallback<Prize>() {
            @Override
            public void onSuccess(Prize result) {
                // A dialog appears only for a non-null prize with a non-zero id; failures are
                // ignored.
                if(result != null && result.getId() != 0) {
                    DialogUtils.showPrizeDialog(OrderSubmittedActivity.this, result.getId());
                }
            }

            @Override
            public void onFail(Throwable err) {

            }
        });
    }
}
