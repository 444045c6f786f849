/*
 * Shows one order fetched from the server and offers the actions its status allows. onCreate
 * checks for a login token and wires every view. onResume then calls loadOrder while no order is
 * held; its success handler stores the order, binds it with bindOrderData and, for status 4 or 5,
 * pages in recommended products. Each of the four action buttons carries its action in its label:
 * bindOrderData writes the labels per status, and handleActionButton dispatches by matching the
 * tapped label against string resources. Status changes go onto the local order first and are
 * rolled back if the request fails, and finish hands the last known status back to the caller.
 */
package com.ixdelin.mobile.module.product.activities;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.iwgang.countdownview.CountdownView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixdelin.mobile.module.common.activities.PayActivity;
import com.ixdelin.mobile.module.common.api.AddressApi;
import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.utils.ExpressUtils;
import com.ixdelin.mobile.module.common.utils.DialogUtils;
import com.ixdelin.mobile.module.common.utils.ToastUtil;
import com.ixdelin.mobile.module.common.utils.SpanUtils;
import com.ixdelin.mobile.module.common.utils.IntentUtils;
import com.ixdelin.mobile.module.common.utils.OrderUtils;
import com.ixdelin.mobile.module.common.utils.CustomFieldManager;
import com.ixdelin.mobile.module.common.utils.ScreenUtils;
import com.ixdelin.mobile.module.common.utils.LocalStore;
import com.ixdelin.mobile.module.common.utils.CustomAttrUtils;
import com.ixdelin.mobile.module.common.models.AMEvent;
import com.ixdelin.mobile.module.common.models.Item;
import com.ixdelin.mobile.module.common.models.PreSell;
import com.ixdelin.mobile.module.common.models.Prize;
import com.ixdelin.mobile.module.common.models.ProductOrderCustomAttr;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.adapters.OrderRemarkAdapter;
import com.ixdelin.mobile.module.product.api.ProductApi2;
import com.ixdelin.mobile.module.product.helpers.CartBadgeUpdater;
import com.ixdelin.mobile.module.product.helpers.OrderSplitUtils;
import com.ixdelin.mobile.module.product.helpers.RecommendProductAdapter;
import com.ixdelin.mobile.module.product.models.Order;
import com.ixdelin.mobile.module.product.models.ProductArea;
import com.ixdelin.mobile.module.product.models.ProductData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;

import okhttp3.ResponseBody;

/**
 * Handles clicks for the four action buttons, the status text and the express row itself, and
 * onClick tells them apart by view id. Every other row gets its own anonymous listener in
 * setupToolbar, initViews or initBackTop.
 */
public class OrderDetailActivity extends BaseProductActivity implements View.OnClickListener {

    /**
     * The loaded order, null until loadOrder succeeds. updateOrderStatus, deleteOrder and
     * onActivityResult change its status and items in place, so its status can differ from the
     * server's until loadOrder replaces it.
     */
    private Order order;
    /**
     * Read only by initData, where an empty value closes the screen before any view is wired.
     */
    private String userToken;
    /**
     * Set once a recommendation page comes back empty or with fewer than 10 products. Nothing in
     * this class resets it, so paging stops for the rest of the screen's life.
     */
    private boolean reachedBottom = false;
    /**
     * The label each button shows is also its action: handleActionButton matches the text against
     * string resources, so changing a label in bindOrderData changes what the tap does.
     */
    private Button btn1;
    private Button btn2;
    private Button btn3;
    private Button btn4;
    private TextView stateText;
    private RecyclerView productList;
    private TextView orderNoText;
    private TextView totalPriceText;
    private TextView totalLabelText;
    private TextView freightValueText;
    private TextView freightLabelText;
    private View balanceLayout;
    private View prePayCardLayout;
    private View voucherLayout;
    private View manjianLayout;
    private View packageLayout;
    private View vipDiscountLayout;
    private View merchantLayout;
    private View integralLayout;
    private TextView payMoneyText;
    private TextView payMoneyLabelText;
    private TextView discountValueText;
    private TextView balanceValueText;
    private TextView prePayCardValueText;
    private TextView manjianValueText;
    private TextView packageValueText;
    private TextView vipDiscountValueText;
    private TextView merchantValueText;
    private TextView integralValueText;
    private TextView voucherValueText;
    private TextView receiveUserText;
    private TextView receiveUserPhoneText;
    private TextView receiveAddressText;
    private TextView orderTimeText;
    private TextView deliverTypeText;
    private TextView remarksText;
    private View remarkLayout;
    private ProgressBar progressBar;
    private Dialog loadingDialog;
    private RelativeLayout expressLayout;
    private TextView expressDetailText;
    private View preSellPriceLayout;
    private TextView depositPriceText;
    private TextView depositPriceLabelText;
    private TextView depositPriceExpandLabelText;
    private TextView restPriceText;
    private TextView restPriceLabelText;
    private TextView restPayTimeText;
    private TextView timerLabelText;
    private TextView freightTypeText;
    private View deliverSelfLayout;
    private TextView deliverSelfNameText;
    private TextView deliverSelfAddressText;
    private TextView deliverSelfTimeText;
    private TextView receiptHeadingText;
    private TextView receiptNumberText;
    private View receiptNumberDivider;
    private TextView receiptTypeText;
    private TextView receiptContentText;
    private View receiptLayout;
    private View receiptDivider;
    private View restPayTimerLayout;
    private CountdownView timerCountdown;
    /**
     * Created on the first non-empty recommendation page and reused after that; every later page
     * rebinds it to hotAreaLayout with the same recommendArea.
     */
    private RecommendProductAdapter recommendAdapter;
    /**
     * Holds the ProductArea object from the first non-empty page. Later pages are appended to its
     * product list, or replace that list, rather than swapping the object.
     */
    private ProductArea recommendArea;
    /**
     * Offset sent with the next recommendation request. After each non-empty page it is set to the
     * accumulated product count: 10 after a full first page, then 14 after a second page of 4.
     */
    private int loadedProductCount;
    private View hotAreaLayout;
    private View bottomDivider;

    /**
     * The layout must be set before initData runs, because initViews looks up every view in it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mproduct_activity_order_detail);
        initData();
    }

    private void initData() {
        // Without a token the user is asked to log in and the screen is closed. Every order
        // request below passes the signed-in member's id.
        userToken = LocalStore.getInstance().getToken(this);

        if (TextUtils.isEmpty(userToken)) {
            ToastUtil.show(this, R.string.toast_please_login_first);
            finish();
            return;
        }
        // setupToolbar runs first because it assigns remarkButton, which bindOrderData later
        // shows; initViews then wires the remaining views.
        setupToolbar();
        initViews();
    }

    /**
     * The toolbar's generic text view is reused as the remarks entry. It is hidden here, and
     * bindOrderData makes it visible only when the remark resource switch is on and the order
     * status is 4 or 5.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        TextView title = (TextView)toolbar.findViewById(R.id.title);
        title.setText(R.string.activity_order_detail_title);

        remarkButton = (TextView)toolbar.findViewById(R.id.txt);
        remarkButton.setText(R.string.remarks_dialog_title);
        remarkButton.setVisibility(View.GONE);
        remarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // The order arrives asynchronously, so taps before loadOrder succeeds are ignored,
            // here and in the QR code and copy handlers.
            if(order == null){
                return;
            }
                Intent intent = new Intent(OrderDetailActivity.this, OrderRemarkActivity.class);
                intent.putExtra("intent_key_product", order);
                // Request code 22 is handled in onActivityResult, which replaces the order's items
                // with the list the remark screen returns.
                startActivityForResult(intent, 22);
            }
        });

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Returns the current status under intent_order_state_key so the caller can update its copy;
     * deleteOrder sets status 20 just before calling this. When no order was ever loaded, no
     * result is set here.
     */
    @Override
    public void finish() {
        if(order != null) {
            Intent intent = new Intent();
            intent.putExtra("intent_order_state_key", order.getOrderStatus());
            setResult(RESULT_OK, intent);
        }
        super.finish();
    }

    /**
     * Looks up the views of the header, product list and footer and wires their listeners. Nothing
     * here reads the order, which arrives later through loadOrder.
     */
    private void initViews() {
        // Used only by updateOrderStatus, which shows it while the status request runs.
        loadingDialog = DialogUtils.createLoadingDialog(this);
        progressBar = (ProgressBar) findViewById(R.id.order_detail_progress);

        btn1 = (Button) findViewById(R.id.order_detail_btn1);
        btn2 = (Button) findViewById(R.id.order_detail_btn2);
        btn3 = (Button) findViewById(R.id.order_detail_btn3);
        btn4 = (Button) findViewById(R.id.order_detail_btn4);
        btn1.setOnClickListener(this);
        btn2.setOnClickListener(this);
        btn3.setOnClickListener(this);
        btn4.setOnClickListener(this);

        productList = (RecyclerView) findViewById(R.id.order_detail_products);
        productList.setLayoutManager(new LinearLayoutManager(this));

        View head = findViewById(R.id.head);
        stateText = (TextView) head.findViewById(R.id.order_detail_state);
        receiveUserText = (TextView) head.findViewById(R.id.order_receive_user);
        receiveUserPhoneText = (TextView) head.findViewById(R.id.order_receive_user_phone);
        receiveAddressText = (TextView) head.findViewById(R.id.order_receive_address);
        stateText.setOnClickListener(this);
        expressLayout = (RelativeLayout) head.findViewById(R.id.order_express_layout);

        // Opens QrCodeActivity with the order's bill number under the bill_num extra.
        View orderQrCodeLayout = head.findViewById(R.id.order_qrcode_layout);
        orderQrCodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(order == null){
                    return;
                }
                Intent intent = new Intent(OrderDetailActivity.this,QrCodeActivity.class);
                intent.putExtra("bill_num",order.getBillNum());
                startActivity(intent);
            }
        });

        expressLayout.setOnClickListener(this);
        expressDetailText = (TextView) head.findViewById(R.id.order_express_detail);

        final View foot = findViewById(R.id.footer);
        // The support integer resource decides the customer-service row: a value below 1001 makes
        // the row open IntentUtils.getSupportIntent, and any other value hides it.
        if (getResources().getInteger(R.integer.support) < 1001) {
            foot.findViewById(R.id.order_service_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any exception from building or starting the support intent, such as no app
                    // being able to handle it, is printed, and the tap has no further effect.
                    try {
                        startActivity(IntentUtils.getSupportIntent(OrderDetailActivity.this));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            foot.findViewById(R.id.order_service_layout).setVisibility(View.GONE);
        }
        orderNoText = (TextView) foot.findViewById(R.id.order_detail_no);
        totalPriceText = (TextView) foot.findViewById(R.id.order_total_price_data);
        totalLabelText = (TextView) foot.findViewById(R.id.order_total_price_label);
        freightValueText = (TextView) foot.findViewById(R.id.order_transfer_price_data);
        freightLabelText = (TextView) foot.findViewById(R.id.order_transfer_price_label);
        discountValueText = (TextView) foot.findViewById(R.id.order_off_price_data);
        voucherValueText = (TextView) foot.findViewById(R.id.order_off_voucher_data);
        manjianValueText = (TextView) foot.findViewById(R.id.manjian_data);
        packageValueText = (TextView) foot.findViewById(R.id.package_data);
        vipDiscountValueText = (TextView) foot.findViewById(R.id.vip_discount_data);
        merchantValueText = (TextView) foot.findViewById(R.id.merchant_data);
        integralValueText = (TextView) foot.findViewById(R.id.order_off_integral_data);
        balanceValueText = (TextView) foot.findViewById(R.id.order_off_balance_data);
        prePayCardValueText = (TextView) foot.findViewById(R.id.pre_pay_card_data);
        voucherLayout = foot.findViewById(R.id.voucher_layout);
        manjianLayout = foot.findViewById(R.id.manjian_layout);
        packageLayout = foot.findViewById(R.id.package_layout);
        vipDiscountLayout = foot.findViewById(R.id.vip_discount_layout);
        merchantLayout = foot.findViewById(R.id.merchant_layout);
        integralLayout = foot.findViewById(R.id.integral_layout);
        balanceLayout = foot.findViewById(R.id.balance_layout);
        prePayCardLayout = foot.findViewById(R.id.pre_pay_card_layout);
        payMoneyText = (TextView) foot.findViewById(R.id.order_pay_money);
        payMoneyLabelText = (TextView) foot.findViewById(R.id.order_pay_money_label);
        orderTimeText = (TextView) foot.findViewById(R.id.order_detail_time);
        deliverTypeText = (TextView) foot.findViewById(R.id.order_detail_deliver_type);
        preSellPriceLayout = findViewById(R.id.pre_sell_price_layout);
        depositPriceText = (TextView) findViewById(R.id.deposit_price);
        depositPriceLabelText = (TextView) findViewById(R.id.deposit_price_label);
        depositPriceExpandLabelText = (TextView) findViewById(R.id.deposit_price_expand_label);
        restPriceText = (TextView) findViewById(R.id.rest_price);
        restPriceLabelText = (TextView) findViewById(R.id.rest_price_label);
        restPayTimeText = (TextView) findViewById(R.id.rest_pay_time);
        restPayTimerLayout = findViewById(R.id.rest_pay_timer);
        timerLabelText = (TextView) findViewById(R.id.timer_label);
        timerCountdown = (CountdownView) findViewById(R.id.timer_countdown);
        freightTypeText = (TextView) foot.findViewById(R.id.order_detail_freight_type);
        deliverSelfLayout = foot.findViewById(R.id.order_detail_deliver_self_layout);
        deliverSelfNameText = (TextView) foot.findViewById(R.id.order_detail_deliver_self_name);
        deliverSelfAddressText = (TextView) foot.findViewById(R.id.order_detail_deliver_self_address);
        deliverSelfTimeText = (TextView) foot.findViewById(R.id.order_detail_deliver_self_time);
        remarksText = (TextView) foot.findViewById(R.id.order_detail_remarks);
        remarkLayout = foot.findViewById(R.id.remark_layout);

        customFieldLayout = (LinearLayout) foot.findViewById(R.id.ll_custom_field);
        customFieldEditLayout = foot.findViewById(R.id.rl_custom_field_edit);
        customEditText = (TextView) foot.findViewById(R.id.tv_custom_edit);
        customEditDoneText = (TextView) foot.findViewById(R.id.tv_custom_edit_done);

        // The edit row stays hidden until bindOrderData finds user-editable custom fields on an
        // order with status 1 or 2.
        customFieldEditLayout.setVisibility(View.GONE);
        customEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rebinds the fields with mode 0 for editing and swaps the Edit label for Done.
                // bindOrderData reveals this row only after it has created customFieldHelper and
                // loaded customAttrs.
                customFieldHelper.bindFields(customFieldLayout, customAttrs, 0, true, true);
                customEditText.setVisibility(View.GONE);
                customEditDoneText.setVisibility(View.VISIBLE);
            }
        });
        customEditDoneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCustomFields();
            }
        });

        receiptLayout = foot.findViewById(R.id.receipt_layout);
        receiptDivider = foot.findViewById(R.id.receipt_divider);
        receiptNumberDivider = foot.findViewById(R.id.receipt_number_divider);
        receiptHeadingText = (TextView) foot.findViewById(R.id.order_detail_receipt_heading);
        receiptNumberText = (TextView) foot.findViewById(R.id.order_detail_receipt_number);
        receiptTypeText = (TextView) foot.findViewById(R.id.order_detail_receipt_type);
        receiptContentText = (TextView) foot.findViewById(R.id.order_detail_receipt_content);

        View copyBtn = foot.findViewById(R.id.copy_btn);
        copyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(order == null){
                    return;
                }
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // The bill number is both the clip's label and its text.
                ClipData clip = ClipData.newPlainText(order.getBillNum(), order.getBillNum());
                clipboard.setPrimaryClip(clip);
                ToastUtil.show(OrderDetailActivity.this, R.string.activity_order_detail_copy_success);
            }
        });

        bottomDivider = foot.findViewById(R.id.bottom_divider);
        hotAreaLayout = foot.findViewById(R.id.hot_area);
        hotAreaLayout.setVisibility(View.GONE);
        // Recommendation paging: when scrolling settles and the list cannot move further down, the
        // next page is requested for orders with status 4 or 5. Once reachedBottom is set, the
        // same gesture instead fills the load-more footer with the end-of-list text, if that text
        // is still empty.
        productList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (!recyclerView.canScrollVertically(1)) {
                        // loadingMore blocks overlapping requests. It is cleared on failure and
                        // after a non-empty page. After an empty page, reachedBottom stops
                        // further loads instead.
                        if (!loadingMore && !reachedBottom) {
                            loadingMore = true;
                            if(order.getOrderStatus() == 4 || order.getOrderStatus() == 5) {
                                loadRecommendProducts();
                            }
                        } else if (reachedBottom) {
                            // The footer is looked up by id on each idle event and may be absent,
                            // in which case nothing is shown.
                            View footer = findViewById(R.id.load_more_footer);
                            if (footer != null) {
                                TextView text = (TextView) footer;
                                if (TextUtils.isEmpty(text.getText().toString())) {
                                    text.setText(R.string.all_already_reach_bottom);
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (backTopButton != null && productList.getChildAt(0) != null) {
                    if (productList.getChildAt(0).getTop() + backTopOffset < 0) {
                        backTopButton.setVisibility(View.VISIBLE);
                    } else {
                        backTopButton.setVisibility(View.GONE);
                    }
                }
            }
        });

        initBackTop();
    }

    /**
     * Toolbar height from ScreenUtils, set in initBackTop; onScrolled adds it to the first child's
     * top to decide when the back-to-top button appears.
     */
    private int backTopOffset;
    private TextView pageText;
    private ImageButton backTopButton;
    /**
     * Rebuilt by bindOrderData on every bind; onActivityResult notifies it after changing the
     * order's items.
     */
    private OrderRemarkAdapter productAdapter;
    /**
     * Assigned in setupToolbar, before initViews runs, and shown by bindOrderData.
     */
    private TextView remarkButton;

    /**
     * Called last in initViews, once productList exists, because a tap on the button scrolls
     * productList to position 0. The page label is hidden here and nothing in this class shows it
     * again.
     */
    private void initBackTop() {
        backTopOffset = ScreenUtils.getToolbarHeight(this);
        pageText = (TextView) findViewById(R.id.page);
        backTopButton = (ImageButton) findViewById(R.id.back_top);
        pageText.setVisibility(View.GONE);
        backTopButton.setVisibility(View.GONE);
        backTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                productList.scrollToPosition(0);
            }
        });
    }

    /**
     * Created in bindOrderData only for non-presell orders that have custom attribute definitions.
     * onActivityResult forwards unmatched request codes to it when it exists.
     */
    private CustomFieldManager customFieldHelper;
    /**
     * Attribute definitions from CustomAttrUtils. Their values are filled from the order's custom
     * fields in bindOrderData and overwritten after a successful submit.
     */
    private ArrayList<ProductOrderCustomAttr> customAttrs;
    private LinearLayout customFieldLayout;
    private TextView customEditText;
    private TextView customEditDoneText;
    private View customFieldEditLayout;

    /**
     * Sends only the bill number and the collected field values. A validation failure stops before
     * any request and leaves the form in edit mode; a server failure shows the error and also
     * leaves Done visible, so the user can submit again.
     */
    private void submitCustomFields() {
        if (!customFieldHelper.validate(this)) {
            return;
        }
        final Order post = new Order();
        post.setBillNum(order.getBillNum());
        post.setCustomFields(customFieldHelper.collectFields());

        ProductApi2.getInstance().submitCustomFields(post, new ApiCallbacks.ApiCallback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                // The fields show the values just saved.
                for (ProductOrderCustomAttr attr : customAttrs) {
                    if (post.getCustomFields().containsKey(attr.getKey())) {
                        // Each saved value is stored as a one-element list, because the posted map
                        // holds a single string per key. Mode 1 then redraws the fields and the
                        // Edit label returns.
                        attr.setValue(Arrays.asList(post.getCustomFields().get(attr.getKey())));
                    }
                }
                customFieldHelper.bindFields(customFieldLayout, customAttrs, 1, true, true);
                customEditText.setVisibility(View.VISIBLE);
                customEditDoneText.setVisibility(View.GONE);
            }

            @Override
            public void onFail(Throwable e) {
                ToastUtil.showError(OrderDetailActivity.this, e);
            }
        });
    }

    private boolean loadingMore;

    /**
     * Requests the order_over product area, 10 products starting at loadedProductCount. A first
     * call from loadOrder at offset 0 that gets 10 results shows the section, sets the count to 10
     * and leaves paging open. A scroll-triggered call that then gets 4 more appends them, sets the
     * count to 14 and sets reachedBottom.
     */
    private void loadRecommendProducts() {
        ProductApi2.getInstance().getProductArea("order_over",
                loadedProductCount, 10, new ApiCallbacks.ApiCallback<ProductArea>() {
                    @Override
                    public void onSuccess(ProductArea productArea) {
                        // A non-empty page shows the section and hides the bottom divider; a null
                        // area, a null list or an empty list goes to the else branch.
                        if (productArea != null && productArea.getProducts() != null && !productArea.getProducts().isEmpty()) {
                            hotAreaLayout.setVisibility(View.VISIBLE);
                            bottomDivider.setVisibility(View.GONE);
                            if (recommendArea == null) {
                                recommendArea = productArea;
                                loadingMore = false;
                            } else {
                                // loadingMore is true for scroll-triggered loads, which append. A
                                // call from loadOrder, which does not set loadingMore, replaces
                                // the list when no scroll load is pending.
                                if (loadingMore) {
                                    recommendArea.getProducts().addAll(productArea.getProducts());
                                } else {
                                    recommendArea.getProducts().clear();
                                    recommendArea.getProducts().addAll(productArea.getProducts());
                                }
                                loadingMore = false;
                            }
                            if (recommendAdapter == null) {
                                recommendAdapter = new RecommendProductAdapter(CartBadgeUpdater.createLayoutManager(OrderDetailActivity.this, 5)).setLoopEnabled(true);
                            }
                            recommendAdapter.bind(hotAreaLayout, recommendArea);
                            // A page shorter than the requested 10 ends paging, so no further
                            // request is made.
                            if (productArea.getProducts().size() < 10) {
                                reachedBottom = true;
                            }
                            loadedProductCount = recommendArea.getProducts().size();
                        } else {
                            // An empty or missing page also ends paging. If nothing was ever
                            // loaded, the section is hidden and the divider restored; otherwise
                            // the earlier pages stay on screen.
                            reachedBottom = true;
                            if (loadedProductCount == 0) {
                                hotAreaLayout.setVisibility(View.GONE);
                                bottomDivider.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    @Override
                    public void onFail(Throwable e) {
                        loadingMore = false;
                        hotAreaLayout.setVisibility(View.GONE);
                        bottomDivider.setVisibility(View.VISIBLE);
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A guest's screen is already closing, with its views never set up.
        if (order == null && !isFinishing()) {
            loadOrder();
        }
    }

    /**
     * Writes the whole order into the views and can run several times: after loadOrder, after a
     * successful status update, and after a review result. The order must be non-null, and the
     * branches for statuses 2 to 7 and for presell orders read the first item, so those orders
     * need at least one item.
     */
    private void bindOrderData() {
        // Split orders show the express row, and split type 0 also gets a summary text here.
        // onClick opens CheckDeliverActivity for split type 1 and ExpressActivity otherwise.
        if (OrderSplitUtils.isSplitOrder(order)) {
            expressLayout.setVisibility(View.VISIBLE);
            if (order.getOrderSplitType() == 0) {
                expressDetailText.setText(OrderSplitUtils.getSplitDisplayText(order));
            }
        }
        orderNoText.setText(String.format(getString(R.string.morder_activity_my_order_no), order.getBillNum()));

        btn1.setVisibility(View.VISIBLE);
        btn2.setVisibility(View.GONE);
        order.getCustomFields();

        // All four buttons are made visible before the switch, so each status case only has to
        // hide the buttons it does not use.
        btn1.setVisibility(View.VISIBLE);
        btn2.setVisibility(View.VISIBLE);
        btn3.setVisibility(View.VISIBLE);
        btn4.setVisibility(View.VISIBLE);

        // Each status sets the header text and the labels of the buttons it keeps. A status
        // without a case keeps all four buttons visible with whatever labels they already had.
        switch (order.getOrderStatus()) {
            case 1:
                // With presell type 2 the pay button gets the reserve-pay label, which
                // handleActionButton turns into a deposit payment with the bill number suffixed
                // _dj and payType 21.
                if(order.getPresellType() == 2) {
                    stateText.setText(R.string.morder_activity_my_order_state_need_pay_deposit);
                    btn3.setText(R.string.pre_sell_reserve_pay);
                    btn4.setVisibility(View.GONE);
                }else {
                    stateText.setText(R.string.morder_activity_my_order_state_need_pay);
                    // When OrderUtils reports the order id as pending confirmation, the header
                    // switches to the wait-confirm text and the confirm area is hidden.
                    if (OrderUtils.isPendingConfirm(order.getId())) {
                        stateText.setText(R.string.activity_order_wait_confirm_pay);
                        findViewById(R.id.order_detail_confirm_area).setVisibility(View.GONE);
                    }
                    btn3.setText(R.string.pay_button_title);
                    btn4.setVisibility(View.GONE);
                }
                btn1.setText(R.string.morder_cancel_order);
                btn2.setVisibility(View.GONE);
                break;
            case 2:
                stateText.setText(R.string.morder_activity_my_order_state_deliver);
                // && binds tighter than ||, so the button hides for a group item, or when
                // afterSaleStatus is above 3 while afterSaleState is not 1. With group id 0,
                // afterSaleStatus 4 and afterSaleState 0 it hides; with afterSaleState 1 it stays
                // and reads as applying.
                if(order.getItems().get(0).getGroupId() > 0 || order.getAfterSaleStatus() > 3 && order.getAfterSaleState() != 1){
                    btn1.setVisibility(View.GONE);
                }else {
                    // Both labels lead to the same refund and after-sale branch of
                    // handleActionButton, which picks its dialog text from payMethod again.
                    if (order.getPayMethod() == 1) {
                        btn1.setText(getString(R.string.morder_apply_after_sale));
                    } else {
                        btn1.setText(getString(R.string.morder_apply_return_money));
                    }
                    if (order.getAfterSaleState() == 1 || order.getAfterSaleStatus() == 4 || order.getAfterSaleStatus() == 5) {
                        btn1.setText(getString(R.string.morder_applying_after_sale));
                    }
                }
                btn2.setText(R.string.morder_buy_again);
                btn3.setVisibility(View.GONE);
                btn4.setVisibility(View.GONE);
                break;
            case 3:
                stateText.setText(R.string.morder_activity_my_order_state_delivered);
                btn2.setText(R.string.morder_buy_again);
                btn3.setText(R.string.morder_received_confirm);
                // Here the hide test uses afterSaleState == 0: group id 0, afterSaleStatus 5 and
                // state 0 hide the button, while state 2 keeps it, labelled as applying because
                // afterSaleStatus is 5.
                if(order.getItems().get(0).getGroupId() > 0|| order.getAfterSaleStatus() > 3 && order.getAfterSaleState() == 0){
                    btn1.setVisibility(View.GONE);
                }else {
                    btn1.setText(getString(R.string.morder_apply_after_sale));
                    if (order.getAfterSaleState() == 1 || order.getAfterSaleStatus() == 4 || order.getAfterSaleStatus() == 5) {
                        btn1.setText(getString(R.string.morder_applying_after_sale));
                    }
                }
                btn4.setVisibility(View.GONE);
                break;
            case 4:
                stateText.setText(R.string.morder_activity_my_order_state_commented);
                btn1.setText(R.string.morder_delete_order);
                if (order.getAfterSaleState() == 1 || order.getRefundStatus() == 1) {
                    btn1.setVisibility(View.GONE);
                }
                btn3.setText(R.string.morder_buy_again);
                // The review button depends on an integer resource equal to 1; any other value
                // hides it.
                if (getResources().getInteger(R.integer.order_is_comment_available) == 1) {
                    btn4.setText(R.string.morder_review_order);
                } else {
                    btn4.setVisibility(View.GONE);
                }
                if(order.getItems().get(0).getGroupId() > 0 || order.getAfterSaleStatus() > 3 && order.getAfterSaleState() == 0){
                    btn2.setVisibility(View.GONE);
                }else {
                    btn2.setText(R.string.morder_apply_after_sale);
                    if (order.getAfterSaleState() == 1 || order.getAfterSaleStatus() == 4 || order.getAfterSaleStatus() == 5) {
                        btn2.setText(getString(R.string.morder_applying_after_sale));
                    }
                }
                break;
            // Status 13 keeps only btn3, labelled buy again.
            case 13:
                stateText.setText(R.string.morder_activity_my_order_state_half_shipped);
                btn1.setVisibility(View.GONE);
                btn2.setVisibility(View.GONE);
                btn3.setText(R.string.morder_buy_again);
                btn4.setVisibility(View.GONE);
                break;
            case 5:
                stateText.setText(R.string.morder_activity_my_order_state_commented);
                btn1.setText(R.string.morder_delete_order);
                if (order.getAfterSaleState() == 1 || order.getRefundStatus() == 1) {
                    btn1.setVisibility(View.GONE);
                }
                if(order.getItems().get(0).getGroupId() > 0 || order.getAfterSaleStatus() > 3 && order.getAfterSaleState() == 0){
                    btn2.setVisibility(View.GONE);
                }else {
                    btn2.setText(R.string.morder_apply_after_sale);
                    if (order.getAfterSaleState() == 1 || order.getAfterSaleStatus() == 4 || order.getAfterSaleStatus() == 5) {
                        btn2.setText(getString(R.string.morder_applying_after_sale));
                    }
                }
                btn3.setText(R.string.morder_buy_again);
                btn4.setVisibility(View.GONE);
                break;
            // Statuses 6 and 7 share one layout. The after-sale button also hides when payTime is
            // 0 or negative. Otherwise it reads as return-money only for status 6 with a payMethod
            // other than 1. The group-join-again label goes through the same branch as buy again.
            case 6:
            case 7:
                stateText.setText(R.string.morder_activity_my_order_state_canceled_self);
                btn1.setText(R.string.morder_delete_order);
                if (order.getAfterSaleState() == 1 || order.getRefundStatus() == 1) {
                    btn1.setVisibility(View.GONE);
                }
                if (order.getItems().get(0).getGroupId() > 0 || order.getAfterSaleStatus() > 3 && order.getAfterSaleState() == 0 || order.getPayTime() <= 0) {
                    btn2.setVisibility(View.GONE);
                } else {
                    if (order.getPayMethod() != 1 && order.getOrderStatus() == 6) {
                        btn2.setText(getString(R.string.morder_apply_return_money));
                    } else {
                        btn2.setText(getString(R.string.morder_apply_after_sale));
                    }
                    if (order.getAfterSaleState() == 1 || order.getAfterSaleStatus() == 4 || order.getAfterSaleStatus() == 5) {
                        btn2.setText(getString(R.string.morder_applying_after_sale));
                    }
                }
                btn3.setText(R.string.morder_group_join_again);
                btn4.setVisibility(View.GONE);
                break;
            // Only the invite button is kept; handleActionButton opens the group detail with
            // show_share_dialog set.
            case 8:
                stateText.setText(R.string.morder_activity_my_order_state_wait_group);
                btn1.setVisibility(View.GONE);
                btn2.setVisibility(View.GONE);
                btn3.setText(R.string.morder_group_invite);
                btn4.setVisibility(View.GONE);
                break;
            case 9:
                stateText.setText(R.string.morder_activity_my_order_state_canceled);
                btn1.setText(R.string.morder_delete_order);
                btn2.setVisibility(View.GONE);
                btn3.setText(R.string.morder_group_join_again);
                btn4.setVisibility(View.GONE);
                break;
            // For both statuses btn3 offers the rest payment: for 18 handleActionButton opens
            // PreSellOrderConfirmActivity with the order, and for 19 it goes straight to
            // PayActivity with the pay price.
            case 18:
            case 19:
                stateText.setText(R.string.morder_activity_my_order_state_need_pay_rest);
                btn1.setVisibility(View.GONE);
                btn2.setVisibility(View.GONE);
                btn3.setText(R.string.pre_sell_rest_pay);
                btn4.setVisibility(View.GONE);
                break;
        }

        // Sums the item counts for the total label, so items of 2 and 3 give 5; ScreenUtils then
        // appends the unit string.
        int count = 0;
        for (Item item : order.getItems()) {
            count += item.getCount();
        }
        totalLabelText.setText(String.format(getString(R.string.activity_my_order_total_label), count));
        ScreenUtils.appendUnit(totalLabelText, getString(R.string.productUnit));


        // Freight is taken out of the goods total because it has its own row: a total of 5000 with
        // freight 500 shows 4500.
        long totalPrice = order.getTotal() - order.getFreightFee();
        totalPriceText.setText(String.format(getString(R.string.activity_my_order_total), ScreenUtils.formatPrice(totalPrice)));
        boolean hasIntegralShop = false;
        int integralShopAmount = 0;
        // The integral flag belongs to the order, so either every item's integral amount is summed
        // or none is: items of 300 and 200 give 500 when the flag is set and 0 otherwise.
        for (Item item : order.getItems()) {
            if (order.isIntegralShopFlag()) {
                hasIntegralShop = true;
                integralShopAmount += item.getIntegralShopAmount();
            }
        }
        ScreenUtils.setTotalPriceStyle(totalPriceText, R.color.r_color_major, hasIntegralShop, integralShopAmount, totalPrice);

        freightLabelText.setText(getString(R.string.activity_my_order_freight_label));
        // Freight is divided by 100 before formatting, so 1250 reaches the format string as 12.5,
        // while the other amounts go through ScreenUtils.formatPrice.
        freightValueText.setText(String.format(getString(R.string.activity_my_order_freight), order.getFreightFee() / 100f));
        ScreenUtils.highlightPrice(freightValueText);

        // Every deduction row uses the same template. Rows whose amount is 0 are hidden further
        // down, after their text has been set.
        manjianValueText.setText(String.format(getString(R.string.activity_my_order_vip), ScreenUtils.formatPrice(order.getSpecialOfferFee())));
        ScreenUtils.highlightPrice(manjianValueText);
        packageValueText.setText(String.format(getString(R.string.activity_my_order_vip), ScreenUtils.formatPrice(order.getActivityPackageFee())));
        ScreenUtils.highlightPrice(packageValueText);
        vipDiscountValueText.setText(String.format(getString(R.string.activity_my_order_vip), ScreenUtils.formatPrice(order.getMemberDiscountFee())));
        ScreenUtils.highlightPrice(vipDiscountValueText);
        voucherValueText.setText(String.format(getString(R.string.activity_my_order_vip), ScreenUtils.formatPrice(order.getVoucherFee())));
        ScreenUtils.highlightPrice(voucherValueText);
        integralValueText.setText(String.format(getString(R.string.activity_my_order_vip), ScreenUtils.formatPrice(order.getIntegralActualFee())));
        ScreenUtils.highlightPrice(integralValueText);
        balanceValueText.setText(String.format(getString(R.string.activity_my_order_vip), ScreenUtils.formatPrice(order.getBalanceFee())));
        ScreenUtils.highlightPrice(balanceValueText);
        prePayCardValueText.setText(String.format(getString(R.string.activity_my_order_vip), ScreenUtils.formatPrice(order.getPrepayCardConsumeFee())));
        ScreenUtils.highlightPrice(prePayCardValueText);
        // The discount row is the text view's parent, and it is hidden here directly when the
        // discount is 0.
        if (order.getDiscountFee() == 0) {
            ((View) discountValueText.getParent()).setVisibility(View.GONE);
        } else {
            discountValueText.setText(String.format(getString(R.string.activity_my_order_vip), ScreenUtils.formatPrice(order.getDiscountFee())));
            ScreenUtils.highlightPrice(discountValueText);
        }
        merchantValueText.setText(String.format(getString(R.string.activity_my_order_vip), ScreenUtils.formatPrice(order.getMerchantDiscountFee())));
        ScreenUtils.highlightPrice(merchantValueText);

        // The default pay amount. The presell branch below overwrites both text and label in its
        // deposit and rest cases.
        payMoneyText.setText(String.format(getString(R.string.activity_my_order_total), ScreenUtils.formatPrice(order.getPayPrice())));
        ScreenUtils.highlightPrice(payMoneyText);

        // Each row with a zero amount is hidden; a presell order whose offsetFinalPaymentAt is 0
        // or less also hides all of them below, whatever their amounts.
        if (order.getIntegralActualFee() == 0) {
            integralLayout.setVisibility(View.GONE);
        }
        if (order.getBalanceFee() == 0) {
            balanceLayout.setVisibility(View.GONE);
        }
        if (order.getPrepayCardConsumeFee() == 0) {
            prePayCardLayout.setVisibility(View.GONE);
        }
        if (order.getVoucherFee() == 0) {
            voucherLayout.setVisibility(View.GONE);
        }
        if (order.getSpecialOfferFee() == 0) {
            manjianLayout.setVisibility(View.GONE);
        }
        if (order.getActivityPackageFee() == 0) {
            packageLayout.setVisibility(View.GONE);
        }
        if (order.getMemberDiscountFee() == 0) {
            vipDiscountLayout.setVisibility(View.GONE);
        }
        if (order.getMerchantDiscountFee() == 0) {
            merchantLayout.setVisibility(View.GONE);
        }

        // The timer row is hidden by default and shown again only in the presell branch, when the
        // first item carries PreSell data.
        restPayTimerLayout.setVisibility(View.GONE);

        // Presell type 2 shows the deposit and rest prices. While offsetFinalPaymentAt is 0 or
        // less, every deduction row, including discount, is hidden whatever its amount.
        if (order.getPresellType() == 2) {
            preSellPriceLayout.setVisibility(View.VISIBLE);
            if (order.getOffsetFinalPaymentAt()<=0) {
                integralLayout.setVisibility(View.GONE);
                balanceLayout.setVisibility(View.GONE);
                prePayCardLayout.setVisibility(View.GONE);
                voucherLayout.setVisibility(View.GONE);
                manjianLayout.setVisibility(View.GONE);
                packageLayout.setVisibility(View.GONE);
                vipDiscountLayout.setVisibility(View.GONE);
                merchantLayout.setVisibility(View.GONE);
                ((View) discountValueText.getParent()).setVisibility(View.GONE);
            }

            // A positive deposit deduction shows the expanded label and strikes through the
            // deposit price. Otherwise the label is made INVISIBLE, which keeps its space in the
            // layout.
            if (order.getDepositDeductionPrice() > 0) {
                depositPriceExpandLabelText.setVisibility(View.VISIBLE);
                depositPriceExpandLabelText.setText(String.format(getString(R.string.morder_activity_my_order_expand_label), ScreenUtils.formatPrice(order.getDepositDeductionPrice())));
                ScreenUtils.strikeThrough(depositPriceText);
            } else {
                depositPriceExpandLabelText.setVisibility(View.INVISIBLE);
            }
            depositPriceText.setText(String.format(getString(R.string.activity_my_order_product_price), ScreenUtils.formatPrice(order.getDepositPrice())));
            ScreenUtils.highlightPrice(depositPriceText);
            restPriceText.setText(String.format(getString(R.string.activity_my_order_product_price), ScreenUtils.formatPrice(order.getFinalPaymentPrice())));
            ScreenUtils.highlightPrice(restPriceText);
            // The rest-payment start time comes from the first item's PreSell and is formatted
            // with a pattern read from a string resource; the code below compares the same value
            // with System.currentTimeMillis as epoch milliseconds.
            restPayTimeText.setText(new SimpleDateFormat(getString(R.string.pre_sell_rest_pay_time)).format(new Date(order.getItems().get(0).getPresell().getFinalPaymentStartAt())));

            // A depositPayTime of 0 highlights the deposit and makes the pay row show the deposit
            // price. Otherwise, when offsetFinalPaymentAt is 0 or less, the rest price is
            // highlighted and the countdown logic runs.
            if (order.getDepositPayTime() == 0) {
                depositPriceText.setTextColor(getResources().getColor(R.color.text_color_high_light));
                depositPriceLabelText.setTextColor(getResources().getColor(R.color.text_color_high_light));
                depositPriceExpandLabelText.setTextColor(getResources().getColor(R.color.text_color_high_light));
                restPriceText.setTextColor(getResources().getColor(R.color.r_color_major));
                restPriceLabelText.setTextColor(getResources().getColor(R.color.r_color_major));
                payMoneyLabelText.setText(R.string.morder_activity_my_order_deposit_label);
                payMoneyText.setText(String.format(getString(R.string.activity_my_order_total), ScreenUtils.formatPrice(order.getDepositPrice())));
                ScreenUtils.highlightPrice(payMoneyText);
            } else if (order.getOffsetFinalPaymentAt() <= 0) {
                depositPriceText.setTextColor(getResources().getColor(R.color.text_color_black));
                depositPriceLabelText.setTextColor(getResources().getColor(R.color.text_color_black));
                depositPriceExpandLabelText.setTextColor(getResources().getColor(R.color.normal_hint_color));
                restPriceText.setTextColor(getResources().getColor(R.color.text_color_high_light));
                restPriceLabelText.setTextColor(getResources().getColor(R.color.text_color_high_light));
                if (order.getOffsetFinalPaymentAt() > 0) {
                    payMoneyLabelText.setText(R.string.activity_order_actual_pay);
                    payMoneyText.setText(String.format(getString(R.string.activity_my_order_total), ScreenUtils.formatPrice(order.getPayPrice())));
                } else {
                    payMoneyLabelText.setText(R.string.morder_activity_my_order_rest_label);
                    payMoneyText.setText(String.format(getString(R.string.activity_my_order_total), ScreenUtils.formatPrice(order.getFinalPaymentPrice())));
                }
                ScreenUtils.highlightPrice(payMoneyText);

                // The timer runs only when the first item carries PreSell data. btn3 starts
                // disabled and greyed, and the branches below pick one of five windows by
                // comparing the current time with the payment start and end.
                final PreSell preSell = order.getItems().get(0).getPresell();
                if (preSell != null) {
                    restPayTimerLayout.setVisibility(View.VISIBLE);
                    btn3.setEnabled(false);
                    btn3.setBackgroundResource(R.drawable.btn_order_normal);
                    btn3.setTextColor(getResources().getColor(R.color.r_color_assist_2));
                    // More than one day (86,400,000 ms) before the start, the label shows the
                    // whole days left, rounded up, the countdown is hidden and the button stays
                    // disabled.
                    if (preSell.getFinalPaymentStartAt() - System.currentTimeMillis() > 24 * 60 * 60 * 1000) {
                        // Rounds up: 36 hours left is 129,600,000 ms, or 1.5 days, and is shown as
                        // 2.
                        int days = (int) Math.ceil((preSell.getFinalPaymentStartAt() - System.currentTimeMillis()) / (24 * 60 * 60 * 1000d));
                        String formatText = String.format(getString(R.string.morder_pre_sell_rest_pay_to_begin), days);
                        // The highlight covers the first place in the formatted text where the day
                        // number's digits appear.
                        int pos = formatText.indexOf(String.valueOf(days));
                        timerLabelText.setText(SpanUtils.highlightSpan(this, formatText, R.color.panic_color, pos, pos + String.valueOf(days).length()));
                        timerCountdown.setVisibility(View.GONE);
                    } else if (preSell.getFinalPaymentStartAt() - System.currentTimeMillis() >= 0) {
                        timerLabelText.setText(R.string.morder_pre_sell_rest_pay_to_begin_hour);
                        timerCountdown.setVisibility(View.VISIBLE);
                        timerCountdown.start(preSell.getFinalPaymentStartAt() - System.currentTimeMillis());
                        timerCountdown.setOnCountdownEndListener(new CountdownView.OnCountdownEndListener() {
                            @Override
                            public void onEnd(CountdownView cv) {
                                btn3.setEnabled(true);
                                btn3.setBackgroundResource(R.drawable.btn_order_normal_light);
                                btn3.setTextColor(getResources().getColor(R.color.bg_btn));

                                // If the end has already passed when the start countdown finishes,
                                // only the button's enabled look is applied and the label stays as
                                // it was.
                                if (preSell.getFinalPaymentEndAt() - System.currentTimeMillis() > 24 * 60 * 60 * 1000) {
                                    btn3.setEnabled(true);
                                    int days = (int) Math.ceil((preSell.getFinalPaymentEndAt() - System.currentTimeMillis()) / (24 * 60 * 60 * 1000d));
                                    String formatText = String.format(getString(R.string.morder_pre_sell_rest_pay_to_end), days);
                                    int pos = formatText.indexOf(String.valueOf(days));
                                    timerLabelText.setText(SpanUtils.highlightSpan(OrderDetailActivity.this, formatText, R.color.panic_color, pos, pos + String.valueOf(days).length()));
                                    timerCountdown.setVisibility(View.GONE);
                                } else if (preSell.getFinalPaymentEndAt() - System.currentTimeMillis() >= 0) {
                                    btn3.setEnabled(true);
                                    timerLabelText.setText(R.string.morder_pre_sell_rest_pay_to_end_hour);
                                    timerCountdown.setVisibility(View.VISIBLE);
                                    timerCountdown.start(preSell.getFinalPaymentEndAt() - System.currentTimeMillis());
                                    timerCountdown.setOnCountdownEndListener(new CountdownView.OnCountdownEndListener() {
                                        @Override
                                        public void onEnd(CountdownView cv) {
                                            btn3.setEnabled(false);
                                            btn3.setBackgroundResource(R.drawable.btn_order_normal);
                                            btn3.setTextColor(getResources().getColor(R.color.r_color_assist_2));
                                            restPayTimerLayout.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            }
                        });
                    } else if (preSell.getFinalPaymentEndAt() - System.currentTimeMillis() > 24 * 60 * 60 * 1000) {
                        btn3.setEnabled(true);
                        btn3.setBackgroundResource(R.drawable.btn_order_normal_light);
                        btn3.setTextColor(getResources().getColor(R.color.bg_btn));
                        int days = (int) Math.ceil((preSell.getFinalPaymentEndAt() - System.currentTimeMillis()) / (24 * 60 * 60 * 1000d));
                        String formatText = String.format(getString(R.string.morder_pre_sell_rest_pay_to_end), days);
                        int pos = formatText.indexOf(String.valueOf(days));
                        timerLabelText.setText(SpanUtils.highlightSpan(this, formatText, R.color.panic_color, pos, pos + String.valueOf(days).length()));
                        timerCountdown.setVisibility(View.GONE);
                    } else if (preSell.getFinalPaymentEndAt() - System.currentTimeMillis() >= 0) {
                        btn3.setEnabled(true);
                        btn3.setBackgroundResource(R.drawable.btn_order_normal_light);
                        btn3.setTextColor(getResources().getColor(R.color.bg_btn));
                        timerLabelText.setText(R.string.morder_pre_sell_rest_pay_to_end_hour);
                        timerCountdown.setVisibility(View.VISIBLE);
                        timerCountdown.start(preSell.getFinalPaymentEndAt() - System.currentTimeMillis());
                        timerCountdown.setOnCountdownEndListener(new CountdownView.OnCountdownEndListener() {
                            @Override
                            public void onEnd(CountdownView cv) {
                                btn3.setEnabled(false);
                                btn3.setBackgroundResource(R.drawable.btn_order_normal);
                                btn3.setTextColor(getResources().getColor(R.color.r_color_assist_2));
                                restPayTimerLayout.setVisibility(View.GONE);
                                stateText.setText(R.string.morder_activity_my_order_state_canceled_self);
                            }
                        });
                    } else {
                        btn3.setEnabled(true);
                        btn3.setBackgroundResource(R.drawable.btn_order_normal_light);
                        btn3.setTextColor(getResources().getColor(R.color.bg_btn));
                        restPayTimerLayout.setVisibility(View.GONE);
                    }
                }
            }
        }

        // A zone code of 0 hides the receiver block; any other value shows name, phone and street.
        if (order.getZoneCode() == 0) {
            findViewById(R.id.receiver_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.receiver_layout).setVisibility(View.VISIBLE);
            receiveUserText.setText(String.format(getString(R.string.activity_order_detail_receive_user), order.getName()));
            receiveUserPhoneText.setText(order.getTel());
            String address = order.getStreet();
            receiveAddressText.setText(String.format(getString(R.string.activity_order_detail_receive_address), address));
        }
        // getCreatedAt is passed straight to SimpleDateFormat.format, which accepts a Date or a
        // Number of epoch milliseconds; the pattern is year-month-day with a 24-hour time.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        orderTimeText.setText(String.format(getString(R.string.activity_order_detail_order_time), format.format(order.getCreatedAt())));

        // Holds the label picked by payMethod for the row formatted below. Codes 1 to 6 each have
        // a branch, and any other code leaves the value empty.
        String deliverType = "";
        if (order.getPayMethod() == 1) {
            deliverType = getString(R.string.activity_order_detail_pay_type_0);
        } else if (order.getPayMethod() == 2) {
            deliverType = getString(R.string.activity_order_detail_pay_type_1);
        } else if (order.getPayMethod() == 3) {
            deliverType = getString(R.string.activity_order_detail_pay_type_2);
        } else if (order.getPayMethod() == 4) {
            deliverType = getString(R.string.activity_order_detail_pay_online);
        } else if (order.getPayMethod() == 6) {
            deliverType = getString(R.string.ord_activity_order_detail_pay_pal);
        } else if (order.getPayMethod() == 5) {
            deliverType = getString(R.string.union_pay_type);
        }
        deliverTypeText.setText(String.format(getString(R.string.activity_order_detail_deliver_type), deliverType));
        // The express name comes from ExpressUtils, but the distribution alias replaces it when
        // one is present. Express 5 with distribution info shows the pickup block with point name,
        // address and service time.
        freightTypeText.setText(String.format(getString(R.string.activity_order_detail_delivery_type), ExpressUtils.getExpressName(this, order.getExpress())));
        if (order.getDistInfo() != null) {
            if (order.getDistInfo().getExpressAlias() != null) {
                freightTypeText.setText(String.format(getString(R.string.activity_order_detail_delivery_type), order.getDistInfo().getExpressAlias()));
            }
            if (order.getExpress() == 5) {
                deliverSelfLayout.setVisibility(View.VISIBLE);
                deliverSelfNameText.setText(String.format(getString(R.string.activity_order_detail_delivery_point_name), order.getDistInfo().getDeliveryPointName()));
                deliverSelfAddressText.setText(String.format(getString(R.string.activity_delivery_point_address), order.getDistInfo().getDeliveryPointAddress()));
                deliverSelfTimeText.setText(String.format(getString(R.string.activity_delivery_point_time), order.getDistInfo().getDeliveryPointServerTime()));
            } else {
                deliverSelfLayout.setVisibility(View.GONE);
            }
        }
        // The no-remarks placeholder is formatted in, but the row is hidden right after, so only a
        // non-empty remark is ever visible.
        remarksText.setText(String.format(getString(R.string.activity_order_detail_remarks),
                TextUtils.isEmpty(order.getRemarks()) ? getString(R.string.activity_order_detail_no_string) : order.getRemarks()));
        if ((TextUtils.isEmpty(order.getRemarks()))) {
            remarkLayout.setVisibility(View.GONE);
        }

        // An empty receipt heading hides the whole receipt section and its divider. With a
        // heading, the number row and its divider appear only when a number exists, and type and
        // content fall back to the placeholder string.
        if ((TextUtils.isEmpty(order.getReceiptHeading()))) {
            receiptLayout.setVisibility(View.GONE);
            receiptDivider.setVisibility(View.GONE);
        } else {
            receiptHeadingText.setText(String.format(getString(R.string.activity_order_detail_receipt_heading),
                    TextUtils.isEmpty(order.getReceiptHeading()) ? getString(R.string.activity_order_detail_no_string) : order.getReceiptHeading()));
            if (!TextUtils.isEmpty(order.getReceiptNumber())) {
                receiptNumberText.setText(String.format(getString(R.string.activity_order_detail_receipt_number), order.getReceiptNumber()));
            } else {
                receiptNumberText.setVisibility(View.GONE);
                receiptNumberDivider.setVisibility(View.GONE);
            }
            receiptTypeText.setText(String.format(getString(R.string.activity_order_detail_receipt_type),
                    TextUtils.isEmpty(order.getReceiptType()) ? getString(R.string.activity_order_detail_no_string) : order.getReceiptType()));
            receiptContentText.setText(String.format(getString(R.string.activity_order_detail_receipt_content),
                    TextUtils.isEmpty(order.getReceiptContent()) ? getString(R.string.activity_order_detail_no_string) : order.getReceiptContent()));
        }

        // Rebuilt on every bind with the order and its items. For request 22, onActivityResult
        // changes order.getItems() in place and then calls notifyDataSetChanged on this adapter.
        productAdapter = new OrderRemarkAdapter(this, order, order.getItems());
        productList.setAdapter(productAdapter);

        //条件调节开关来控制是否能够使用
        if(1 ==  getResources().getInteger(R.integer.order_is_remark_available)
                && (order.getOrderStatus() == 4 || order.getOrderStatus() == 5)){
            remarkButton.setVisibility(View.VISIBLE);
        }

        // Custom fields apply only to non-presell orders (type 0) that have attribute definitions.
        // A stored value that starts with [ and ends with ] is parsed as a JSON string array, and
        // any other value becomes a single entry: ["red","blue"] gives two values, while red gives
        // one.
        LinkedHashMap<String, String> customFieldMap = order.getCustomFields();
        customAttrs = CustomAttrUtils.loadCustomAttrs(this);
        boolean showEdit = false;
        if(customAttrs != null&&customAttrs.size() > 0 && order.getPresellType() == 0) {
            customFieldHelper = new CustomFieldManager(this);
            for (ProductOrderCustomAttr attrs : customAttrs) {
                if (customFieldMap != null && customFieldMap.containsKey(attrs.getKey())) {
                    String value = customFieldMap.get(attrs.getKey());
                    if (value.startsWith("[") && value.endsWith("]")){
                        Gson gson = new Gson();
                        ArrayList<String> values = gson.fromJson(value, new TypeToken<ArrayList<String>>(){}.getType());
                        attrs.setValue(values);
                    }else {
                        attrs.setValue(Arrays.asList(value));
                    }
                }
                // The edit row appears when at least one attribute is user-editable and not
                // console-only, and then only for status 1 or 2.
                if (!attrs.isOnlyConsoleFillInSwitch() && attrs.isAllowUserEdit()) {
                    showEdit = true;
                }
            }
            customFieldHelper.bindFields(customFieldLayout, customAttrs, 1, true, true);
            if (showEdit && (order.getOrderStatus() == 1 || order.getOrderStatus() == 2)) {
                customFieldEditLayout.setVisibility(View.VISIBLE);
                customEditText.setVisibility(View.VISIBLE);
                customEditDoneText.setVisibility(View.GONE);
            } else {
                customFieldEditLayout.setVisibility(View.GONE);
            }
        }else {
            customFieldEditLayout.setVisibility(View.GONE);
            customFieldLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the spinner, hides the list and fetches the order named by the id extra for the stored
     * user id. On success the order is stored before checkPrize and bindOrderData run, since both
     * read it. On failure the error is shown and the screen closes.
     */
    private void loadOrder() {
        progressBar.setVisibility(View.VISIBLE);
        productList.setVisibility(View.GONE);
        String orderId = getIntent().getStringExtra("id");
        ProductApi2.getInstance().getOrder(LocalStore.getInstance().getUserId(this), orderId, new ApiCallbacks.ApiCallback<Order>() {
            @Override
            public void onSuccess(Order apiOrder) {
                order = apiOrder;
                // The check_prize extra stays on the intent, so every successful load, including
                // reloads after a status update, asks about a prize again.
                if (getIntent().getBooleanExtra("check_prize", false)) {
                    checkPrize();
                }
                progressBar.setVisibility(View.GONE);
                productList.setVisibility(View.VISIBLE);
                bindOrderData();
                // Only orders with status 4 or 5 page in recommendations; the scroll listener
                // applies the same test.
                if(apiOrder.getOrderStatus() == 4 || apiOrder.getOrderStatus() == 5) {
                    loadRecommendProducts();
                }
            }

            @Override
            public void onFail(Throwable e) {
                ToastUtil.showError(OrderDetailActivity.this, e);
                progressBar.setVisibility(View.GONE);
                finish();
            }
        });
    }

    /**
     * The action buttons pass their current label to handleActionButton, and the express row opens
     * tracking for the order.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.order_detail_btn1) {
            handleActionButton(btn1.getText().toString());
        } else if (view.getId() == R.id.order_detail_btn2) {
            handleActionButton(btn2.getText().toString());
        } else if (view.getId() == R.id.order_express_layout) {
            // Split type 1 opens CheckDeliverActivity by order id; any other order opens
            // ExpressActivity with the tracking number and company code.
            if (order.getOrderSplitType() == 1) {
                Intent intent = new Intent(OrderDetailActivity.this, CheckDeliverActivity.class);
                intent.putExtra("order_id", order.getId());
                startActivity(intent);
            } else {
                Intent intent = new Intent(OrderDetailActivity.this, ExpressActivity.class);
                intent.putExtra("id", order.getExpressNum());
                intent.putExtra("type", order.getExpressCompanyCode());
                intent.putExtra("order_id", order.getId());
                startActivity(intent);
            }
        } else if (view.getId() == R.id.order_detail_btn3) {
            handleActionButton(btn3.getText().toString());
        } else if (view.getId() == R.id.order_detail_btn4) {
            handleActionButton(btn4.getText().toString());
        }
    }

    /**
     * Branches are tried in order and the first label equal to the action wins, so two actions
     * whose resource strings read the same would always take the earlier branch. A label that
     * matches none does nothing.
     */
    private void handleActionButton(String action) {
        if (action.equals(getString(R.string.morder_delete_order))) {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            builder.setMessage(R.string.ord_dialog_delete_content);
            // Deletion happens only after confirmation, and the dialog closes right after the
            // request is sent.
            builder.setPositiveButton(R.string.ord_dialog_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteOrder();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.ord_dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } else if (action.equals(getString(R.string.morder_cancel_order))) {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            builder.setMessage(R.string.ord_dialog_cancel_content);
            builder.setPositiveButton(R.string.ord_dialog_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling sets status 6 through updateOrderStatus, which applies it locally
                    // first and reverts it on failure.
                    updateOrderStatus(6, 0);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.ord_dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } else if (action.equals(getString(R.string.pay_button_title))) {
            // Pays the full pay price with a subject built from the items. A group item switches
            // payType to 5, and RESULT_OK under request 20 opens PaySuccessActivity.
            Intent intent = new Intent(OrderDetailActivity.this, PayActivity.class);
            intent.putExtra("orderId", order.getId());
            intent.putExtra("bilNum", order.getBillNum());
            intent.putExtra("order_price", order.getPayPrice());
            intent.putExtra("order_subject", buildPaySubject());
            if (order.getItems().get(0).getGroupId() > 0) {
                intent.putExtra("payType", 5);
            } else {
                intent.putExtra("payType", 0);
            }
            startActivityForResult(intent, 20);
        } else if (action.equals(getString(R.string.morder_buy_again)) || action.equals(getString(R.string.morder_group_join_again))) {
            // A group order reopens its product page through the deep link built from app_id; any
            // other order asks for confirmation and then puts its items back into the cart.
            if (order.getItems().get(0).getGroupId() > 0) {
                Intent intent = new Intent();
                intent.setData(Uri.parse(getString(R.string.app_id).concat("://module.product.detail")));
                intent.setAction("ixdelin.action.goto");
                intent.putExtra("id", order.getItems().get(0).getProductId());
                startActivity(intent);
            } else {
                CartBadgeUpdater.confirmBuyAgain(OrderDetailActivity.this, order, new CartBadgeUpdater.OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        reorderToCart(order);
                    }
                });
            }
        } else if (action.equals(getString(R.string.morder_received_confirm))) {
            // Confirming receipt moves the order to status 4 without a confirmation dialog.
            updateOrderStatus(4, 0);
        } else if (action.equals(getString(R.string.morder_group_invite))) {
            Intent intent = new Intent();
            intent.setData(Uri.parse(getString(R.string.app_id).concat("://module.product.group.detail")));
            intent.setAction("ixdelin.action.goto");
            intent.putExtra("group_id", order.getItems().get(0).getGroupId());
            intent.putExtra("product_id", order.getItems().get(0).getProductId());
            intent.putExtra("show_share_dialog", true);
            startActivity(intent);
        } else if (action.equals(getString(R.string.morder_review_order))) {
            // Each item becomes a ProductData for the review screen, with the product id turned
            // into a string by concatenation. RESULT_OK under request 10 sets status 5 and
            // rebinds.
            ArrayList<ProductData> products = new ArrayList<>();
            for(Item item :order.getItems()){
                ProductData data = new ProductData();
                data.setId(item.getProductId()+"");
                data.setPrice(item.getPrice());
                data.setCount(item.getCount());
                data.setTitle(item.getTitle());
                data.setImageUrl(item.getCoverIcon());
                data.setAttrContent(item.getCustomAttrInfo());
                data.setIntegralShopFlag(order.isIntegralShopFlag());
                data.setIntegralShopAmount(item.getIntegralShopAmount());
                products.add(data);
            }
            Intent intent = new Intent(OrderDetailActivity.this, CommentActivity.class);
            intent.putExtra("intent_order_id_key", order.getId());
            intent.putExtra("intent_order_bill_num", order.getBillNum());
            intent.putExtra("intent_product_data_key", products);
            startActivityForResult(intent, 10);
        } else if (action.equals(getString(R.string.morder_group_detail))) {
            Intent intent = new Intent();
            intent.setData(Uri.parse(getString(R.string.app_id).concat("://module.product.group.detail")));
            intent.setAction("ixdelin.action.goto");
            intent.putExtra("group_id", order.getItems().get(0).getGroupId());
            intent.putExtra("product_id", order.getItems().get(0).getProductId());
            startActivity(intent);
        } else if (action.equals(getString(R.string.morder_apply_return_money)) || action.equals(getString(R.string.morder_apply_after_sale))) {
            if (order.getOrderStatus() == 2) {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                builder.setMessage(order.getPayMethod() == 1 ? R.string.morder_apply_after_sale_message : R.string.morder_apply_return_money_message);
                builder.setPositiveButton(R.string.ord_dialog_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        applyRefund();
                        dialog.dismiss();

                    }
                });
                builder.setNegativeButton(R.string.ord_dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            } else if (order.getOrderStatus() == 6 || order.getOrderStatus() == 7) {
                applyRefund();
            } else {
                if (order.getItems().size() == 1) {
                    if (order.getOrderStatus() == 3) {
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                        builder.setMessage(R.string.ac_activity_my_order_product_dialog_content);
                        builder.setPositiveButton(R.string.ac_activity_my_order_product_dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // updateOrderStatus sets status 4 on the local order before its
                                // request returns, so the order_status extra below already carries
                                // 4 even if the server later rejects the change.
                                updateOrderStatus(4, 0);
                                dialog.dismiss();
                                Intent intent = new Intent();
                                intent.setData(Uri.parse(getString(R.string.app_id).concat("://module.account.service.detail")));
                                intent.setAction("ixdelin.action.goto");
                                intent.putExtra("order_item", order.getItems().get(0));
                                intent.putExtra("order_bill_num", order.getBillNum());
                                // Integer.valueOf requires the order id to be a numeric string;
                                // any other value throws NumberFormatException.
                                intent.putExtra("order_id", Integer.valueOf(order.getId()));
                                intent.putExtra("pay_type", order.getPayMethod());
                                intent.putExtra("order_status", order.getOrderStatus());
                                intent.putExtra("need_fresh", false);
                                startActivity(intent);
                            }
                        });
                        builder.setNegativeButton(R.string.ac_activity_my_order_product_dialog_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    } else {
                        Intent intent = new Intent();
                        intent.setData(Uri.parse(getString(R.string.app_id).concat("://module.account.service.detail")));
                        intent.setAction("ixdelin.action.goto");
                        intent.putExtra("order_item", order.getItems().get(0));
                        intent.putExtra("order_bill_num", order.getBillNum());
                        intent.putExtra("order_id", Integer.valueOf(order.getId()));
                        intent.putExtra("pay_type", order.getPayMethod());
                        intent.putExtra("order_status", order.getOrderStatus());
                        intent.putExtra("need_fresh", false);
                        startActivity(intent);
                    }
                } else {
                    gotoAfterSaleService(false);
                }
            }
        } else if (action.equals(getString(R.string.morder_applying_after_sale))) {
            if (order.getOrderStatus() != 6 && order.getOrderStatus() != 7) {
                if (order.getItems().size() == 1) {
                    Intent intent = new Intent();
                    intent.setData(Uri.parse(getString(R.string.app_id).concat("://module.account.progress.detail")));
                    intent.setAction("ixdelin.action.goto");
                    intent.putExtra("order_id", order.getId());
                    startActivity(intent);
                } else {
                    gotoAfterSaleService(true);
                }
            } else if (order.getAfterSaleStatus() != 5 && order.getItems().size() != 1) {
                gotoAfterSaleService(true);
            } else {
                Intent intent = new Intent();
                intent.setData(Uri.parse(getString(R.string.app_id).concat("://module.account.refund.progress.detail")));
                intent.setAction("ixdelin.action.goto");
                intent.putExtra("order_id", order.getId());
                startActivity(intent);
            }
        }else if(action.equals(getString(R.string.pre_sell_reserve_pay))) {
            // Pays the deposit: the bill number gets a _dj suffix, the amount is the deposit price
            // and payType is 21. On RESULT_OK for request 20, onActivityResult copies the deposit
            // into the pay price before showing the success screen.
            Intent intent = new Intent(OrderDetailActivity.this, PayActivity.class);
            intent.putExtra("orderId", order.getId());
            intent.putExtra("bilNum", order.getBillNum() + "_dj");
            intent.putExtra("order_price", order.getDepositPrice());
            intent.putExtra("order_subject", buildPaySubject());
            intent.putExtra("payType", 21);
            startActivityForResult(intent, 20);
        }else if(action.equals(getString(R.string.pre_sell_rest_pay))) {
            // Status 18 goes through PreSellOrderConfirmActivity with the whole order; any other
            // status, which bindOrderData limits to 19, pays the pay price directly.
            if(order.getOrderStatus() == 18) {
                Intent intent = new Intent(OrderDetailActivity.this, PreSellOrderConfirmActivity.class);
                intent.putExtra("intent_key_order_data", order);
                startActivity(intent);
            }else{
                Intent intent = new Intent(OrderDetailActivity.this, PayActivity.class);
                intent.putExtra("orderId", order.getId());
                intent.putExtra("bilNum", order.getBillNum());
                intent.putExtra("order_price", order.getPayPrice());
                intent.putExtra("order_subject", buildPaySubject());
                intent.putExtra("payType", 0);
                startActivityForResult(intent, 20);
            }
        }
    }

    /**
     * A multi-item order whose afterSaleStatus is 2 or 3 goes to the after-sale list. Every other
     * case opens the refund screen for the whole order, whose id must parse as an int.
     */
    private void applyRefund() {
        if (order.getItems().size() > 1 && (order.getAfterSaleStatus() == 2 || order.getAfterSaleStatus() == 3)) {
            gotoAfterSaleService(false);
        } else {
            Intent intent = new Intent();
            intent.setData(Uri.parse(getString(R.string.app_id).concat("://module.account.after.sale.refund")));
            intent.setAction("ixdelin.action.goto");
            intent.putExtra("order_id", Integer.parseInt(order.getId()));
            intent.putExtra("need_fresh", false);
            startActivity(intent);
        }
    }

    /**
     * Opens the after-sale service list for this bill number and passes progress on as
     * show_progress.
     */
    private void gotoAfterSaleService(boolean progress) {
        Intent intent = new Intent();
        intent.setData(Uri.parse(getString(R.string.app_id).concat("://module.account.service")));
        intent.setAction("ixdelin.action.goto");
        intent.putExtra("bill_num", order.getBillNum());
        intent.putExtra("show_progress", progress);
        startActivity(intent);
    }

    /**
     * Each item adds its title and formatted count followed by a comma. The result is shortened by
     * ScreenUtils.replaceUnit and its final character dropped. No items give an empty string.
     */
    private String buildPaySubject() {
        String subject = "";
        for (Item item : order.getItems()) {
            subject += item.getTitle() + " " + String.format(getString(R.string.activity_my_order_product_pay), item.getCount()) + ",";
        }
        subject = ScreenUtils.replaceUnit(this, subject, getString(R.string.productUnit));
        subject = subject.length() == 0 ? "" : subject.substring(0, subject.length() - 1);
        return subject;
    }

    /**
     * No progress is shown before the request. Success marks the order with status 20, which
     * finish returns to the caller, and posts a sticky BCOrder event, so subscribers that register
     * later still receive it. Failure leaves the screen as it was and shows no message.
     */
    private void deleteOrder() {
        ProductApi2.getInstance().deleteOrder(LocalStore.getInstance().getUserId(this), order.getId(), new ApiCallbacks.ApiCallback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                order.setOrderStatus(20);
                progressBar.setVisibility(View.GONE);
                org.greenrobot.eventbus.EventBus.getDefault().postSticky(new AMEvent.BCOrder());
                finish();
            }

            @Override
            public void onFail(Throwable e) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The new status is set on the order before the request, and the previous one is kept to
     * restore on failure. Success rebinds, calls applyRefund when status 6 comes with action 1,
     * then reloads from the server, which rebinds again. Failure restores the status without
     * rebinding, and the views still match because they were not rebound before the request.
     * Confirming receipt from status 3 sets 4, and a rejected request puts 3 back.
     */
    private void updateOrderStatus(final int status, final int action) {
        final int previousStatus = order.getOrderStatus();
        order.setOrderStatus(status);
        loadingDialog.show();
        ProductApi2.getInstance().updateOrderStatus(LocalStore.getInstance().getUserId(this), String.valueOf(order.getId()), status, new ApiCallbacks.ApiCallback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                loadingDialog.dismiss();
                bindOrderData();
                if (status == 6 && action == 1) {
                    applyRefund();
                }
                loadOrder();
            }

            @Override
            public void onFail(Throwable e) {
                ToastUtil.show(OrderDetailActivity.this, R.string.toast_update_order_error);
                loadingDialog.dismiss();
                order.setOrderStatus(previousStatus);
            }
        });
    }

    /**
     * Only RESULT_OK results are handled. Request 10 sets status 5 and rebinds, 20 opens
     * PaySuccessActivity with the order, and 22 replaces the items with the returned list, so it
     * needs the returned intent to carry that list. Any other code goes to customFieldHelper when
     * it exists.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 10) {
            order.setOrderStatus(5);
            bindOrderData();
        } else if (requestCode == 20) {
            Intent intent = new Intent(OrderDetailActivity.this, PaySuccessActivity.class);
            // For a presell order still at status 1, the button on offer was reserve-pay, so the
            // pay price is set to the deposit before the success screen reads the order.
            if(order.getPresellType() == 2 && order.getOrderStatus() == 1) {
                order.setPayPrice(order.getDepositPrice());
            }
            intent.putExtra("order", order);
            startActivity(intent);
        }else if(requestCode == 22){
            order.getItems().clear();
            order.getItems().addAll((ArrayList<Item>) data.getSerializableExtra("intent_key_product_list"));
            productAdapter.notifyDataSetChanged();
        }else if(customFieldHelper != null){
            customFieldHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds the cart body from the order with CartBadgeUpdater. On success it shows the cart
     * toast and opens the cart through the deep link built from app_id; a failure only shows the
     * error.
     */
    private void reorderToCart(Order order) {
        ProductApi2.getInstance().addToCart(CartBadgeUpdater.buildCartBody(order), new ApiCallbacks.ApiCallback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                ToastUtil.showAddToCartSuccess(OrderDetailActivity.this);
                Intent intent = new Intent();
                intent.setData(Uri.parse(getString(R.string.app_id).concat("://module.product.cart")));
                intent.setAction("ixdelin.action.goto");
                startActivity(intent);
            }

            @Override
            public void onFail(Throwable e) {
                ToastUtil.showError(OrderDetailActivity.this, e);
            }
        });
    }

    /**
     * Asks the address API whether this single order earned a prize. A dialog appears only for a
     * non-null prize with a non-zero id, and failures are ignored.
     */
    private void checkPrize() {
        ArrayList<String> orderIds = new ArrayList<>();
        orderIds.add(order.getId());
        AddressApi.getInstance().checkPrize(1, 1, orderIds.toArray(new String[0]), new ApiCallbacks.ApiCallback<Prize>() {
            @Override
            public void onSuccess(Prize prize) {
                if (prize == null || prize.getId() == 0) return;
                DialogUtils.showPrizeDialog(OrderDetailActivity.this, prize.getId());
            }

            @Override
            public void onFail(Throwable e) {
                
            }
        });
    }
}
