/*
 * Runs the confirm screen for a pre-sale order, which is paid as a deposit and then a final
 * payment. It either builds a new order from product data passed in the intent, or resumes an
 * existing order that is passed in or fetched by id. loadIntentData fills productData or order,
 * then runs setupToolbar and bindViews, and bindViews ends in updateAddressAndFreight. That method
 * loads the address, the receipt setting and the price rows, builds the single fee request in
 * feeList, and then loads the freight template for a new order or fetches a fee quote for an
 * existing one. Every later choice (address, delivery mode, delivery point, voucher, payment
 * switches) writes into feeList.get(0) and asks refreshOrderFee for a new server quote. Confirm
 * runs checkOrder, then submits or updates the order and opens PayActivity, whose result leads to
 * the success screen or closes this screen.
 */
package com.ixdelin.mobile.module.product.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.model.LatLng;
import com.ixdelin.mobile.module.common.AppConfigManager;
import com.ixdelin.mobile.module.common.activities.AddAddressActivity;
import com.ixdelin.mobile.module.common.activities.AddressActivity;
import com.ixdelin.mobile.module.common.activities.PayActivity;
import com.ixdelin.mobile.module.common.activities.WebViewActivity;
import com.ixdelin.mobile.module.common.api.AddressApi;
import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.utils.ExpressUtils;
import com.ixdelin.mobile.module.common.utils.DialogUtils;
import com.ixdelin.mobile.module.common.utils.ToastUtil;
import com.ixdelin.mobile.module.common.utils.ImageLoader;
import com.ixdelin.mobile.module.common.utils.LocationUtils;
import com.ixdelin.mobile.module.common.utils.PreferenceUtils;
import com.ixdelin.mobile.module.common.utils.ScreenUtils;
import com.ixdelin.mobile.module.common.utils.ImageUrlUtils;
import com.ixdelin.mobile.module.common.utils.IdCardUtils;
import com.ixdelin.mobile.module.common.utils.LocalStore;
import com.ixdelin.mobile.module.common.utils.AddressCache;
import com.ixdelin.mobile.module.common.models.AMEvent;
import com.ixdelin.mobile.module.common.models.Address;
import com.ixdelin.mobile.module.common.models.Freight;
import com.ixdelin.mobile.module.common.models.FreightMode;
import com.ixdelin.mobile.module.common.models.Item;
import com.ixdelin.mobile.module.common.models.Product;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.api.ProductApi2;
import com.ixdelin.mobile.module.product.models.DeliveryPoint;
import com.ixdelin.mobile.module.product.models.Order;
import com.ixdelin.mobile.module.product.models.OrderFee;
import com.ixdelin.mobile.module.product.models.ProductData;
import com.ixdelin.mobile.module.product.models.Receipt;
import com.ixdelin.mobile.module.product.models.ReqOrderFee;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick serves as the click listener for the address, freight, self-fetch, receipt, remarks,
 * voucher and confirm rows and tells them apart by view id. A row only reaches it once bindViews
 * or setupVoucherLayout has registered this activity on it.
 */
public class PreSellOrderConfirmActivity extends BaseProductActivity implements View.OnClickListener {

    private View addressLayout, addressChooseView, realNameLayout, identityLayout;
    private View expressTypeChooseView, selfFetchLayout, fetchAddressChooseView;
    private TextView inputAddressView, nameView, telView, streetView, fetchAddressView, bottomAddressView, receiptView;
    private View locationAddressDetailView, receiptLayout;
    private EditText doorNumberInput, identityInput, realNameInput;

    private View voucherLayout, voucherArrow;
    private TextView vipDiscountView, vipOrderDiscountView;
    private TextView voucherValueView, voucherCountView, restPayTimeView;

    private TextView payTypeView, remarksView;
    private Button confirmButton;
    private TextView productDetailInfoView, depositPriceLabel,depositExpandLabel, restPriceLabel, realPriceView, expressTypeView, deliverFeeLabel, deliverFeeView, depositPriceView, restPriceView;
    private TextView integralUsedView, integralRuleView, balanceUsedView, prePayUsedView;


    /**
     * The one product this screen handles. It comes straight from the intent for a new order, or
     * is rebuilt from the order's first item by fillProductFromOrder.
     */
    private ProductData productData;
    private Product product;
    /**
     * Non-null means the screen is resuming an existing order, and many branches switch on this.
     * The submit callback also assigns it, so the payment result can pass the created order on.
     */
    private Order order;
    /**
     * The receiver address currently shown. It is set by showAddress, or directly by the location
     * lookup, and may stay null when no address is known.
     */
    private Address address;

    private SwitchCompat integralSwitch, balanceSwitch, prePaySwitch, depositAgreeSwitch;

    /**
     * Address id chosen before this screen opened: the intent's passed_address_id or the order's
     * receiver id. loadDefaultAddress prefers it over the stored default.
     */
    private String addressId;
    private Context context;

    private View freightLayout, preSellPriceLayout;
    private View integralLayout, integralDetailLayout, balanceLayout, prePayCardLayout, vipDiscountLayout,vipOrderDiscountLayout;
    private String userId;
    private String payTypeZeroText, payOnlineText;
    /**
     * The four receipt values are set from ReceiptActivity's result (request 200) and reset to
     * null when it returns an empty array. They travel to and from that screen as one array
     * ordered type, heading, content, number.
     */
    private String receiptType;
    private String receiptContent;
    private String receiptHeading;
    private String receiptNumber;
    /**
     * Always holds exactly one request, built by initFeeRequest, and the rest of the code only
     * reads index 0. updateAddressAndFreight creates it synchronously before the first quote or
     * freight refresh runs.
     */
    private List<ReqOrderFee> feeList;
    /**
     * Latest server quote. Confirming an existing order copies its amounts into the order, so it
     * must have arrived by then.
     */
    private OrderFee orderFee;
    /**
     * Delivery modes on offer for a new order; index 0 is the default selection. It stays null
     * until loadFreightTemplate runs and is never filled for existing orders.
     */
    private List<FreightMode> freightModes;
    /**
     * Freight template. It stays null until loadFreightTemplate has an answer, and showAddress
     * only refreshes delivery modes once it is set.
     */
    private Freight freight;
    private List<ProductData> productList;

    private ImageView productIconView;
    private TextView productTitleView;
    private TextView productNoView;
    private TextView productPriceView;
    private TextView productAttrView;


    /**
     * Created on demand by startLocation for a single location fix, and only after the location
     * permission is granted.
     */
    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = null;

    /**
     * Only sets the layout. All other setup starts in loadIntentData, which in the order-id case
     * returns before any view is bound and finishes in the network callback.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.morder_activity_pre_sell_order_confirm);
        loadIntentData();
    }

    /**
     * Builds the one fee request from the current state, with balance, prepaid card and integral
     * off and no voucher. An existing order supplies zone, express mode and delivery point. A new
     * order takes the zone from an address only if one is already known, and sets express to -10
     * when the product has no freight template id, to 0 when it has one, and to -2 whenever the
     * product needs no posting.
     */
    private void initFeeRequest() {
        feeList = new ArrayList<>();
        ReqOrderFee reqOrderFee = new ReqOrderFee();
        reqOrderFee.setBalanceSwitch(false);
        reqOrderFee.setPrepayCardSwitch(false);
        reqOrderFee.setIntegralSwitch(false);
        reqOrderFee.setVoucherId("");
        if (order != null) {
            reqOrderFee.setZoneCode(order.getZoneCode());
            reqOrderFee.setExpress(order.getExpress());
            if (order.getDistInfo() != null) {
                reqOrderFee.setDeliveryPointName(order.getDistInfo().getDeliveryPointName());
                reqOrderFee.setDeliveryPointId(order.getDistInfo().getDeliveryPointId());
            }
        } else {
            if (address != null) {
                reqOrderFee.setZoneCode(address.getZoneCode());
            }
            if (TextUtils.isEmpty(productData.getFreightId())) {
                // These negative express values are never sent as they are: refreshOrderFee sends
                // 0 for anything below -1. For example, -10 and -2 both go out as 0, while -1 is
                // sent unchanged.
                reqOrderFee.setExpress(-10);
            } else {
                reqOrderFee.setExpress(0);
            }
            if (!productData.isNeedPost()) {
                reqOrderFee.setExpress(-2);
            }
        }
        ArrayList<ReqOrderFee.Item> feeItems = new ArrayList<>();
        ReqOrderFee.Item feeItem = new ReqOrderFee.Item();
        feeItem.setCount(productData.getCount());
        feeItem.setPresellType(productData.getPresell().getPresellType());
        feeItem.setPresellId(productData.getPresell().getId());
        feeItem.setCustomAttrKey(productData.getCustomAttrKey());
        // The product id is stored as a string but sent as a number, so it must parse as an
        // integer or Integer.valueOf throws.
        feeItem.setProductId(Integer.valueOf(productData.getId()));
        feeItems.add(feeItem);
        reqOrderFee.setItems(feeItems);
        reqOrderFee.setPresellType(productData.getPresell().getPresellType());
        feeList.add(reqOrderFee);
    }

    /**
     * Asks the server for a fee quote and repaints the price rows. Each request is cloned so that
     * turning express values below -1 into 0 only changes what is sent; feeList keeps -10 or -2,
     * which the submit code later reads itself.
     */
    public void refreshOrderFee() {
        List<ReqOrderFee> requestList = new ArrayList<>();
        for (ReqOrderFee fee : feeList) {
            ReqOrderFee feeCopy = fee.clone();
            if (feeCopy.getExpress() < -1) {
                feeCopy.setExpress(0);
            }
            requestList.add(feeCopy);
        }
        ProductApi2.getInstance().getOrderFee(userId, requestList, new ApiCallbacks.ApiCallback<OrderFee>() {
            @Override
            public void onSuccess(OrderFee entity) {
                if (entity != null) {
                    orderFee = entity;
                    // A new order only refreshes the freight row. Amounts arrive in cents, so a
                    // freight fee of 1250 shows as 12.50.
                    if (order == null) {
                        String deliverFeeText = String.format(getString(R.string.activity_my_order_freight),
                                orderFee.getItemsResult().get(0).getFreightFee() / 100f);
                        deliverFeeText = ScreenUtils.replaceMoneyUnit(context, deliverFeeText);
                        deliverFeeView.setText(deliverFeeText);
                    } else {
                        // The voucher row becomes visible only when at least one voucher is
                        // usable. With a count of 0 the row keeps whatever state it already had.
                        if (orderFee.getItemsResult().get(0).getAvailableVoucherCount() > 0) {
                            voucherLayout.setVisibility(View.VISIBLE);
                            if (orderFee.getItemsResult().get(0).getAvailableVoucherCount() > 0) {
                                voucherCountView.setVisibility(View.VISIBLE);
                                voucherCountView.setText(String.format(context.getString(R.string.pro_activity_order_confirm_adapter_available_voucher_count),
                                        orderFee.getItemsResult().get(0).getAvailableVoucherCount()));
                                if (orderFee.getItemsResult().get(0).getMaxVoucherFee() > 0) {
                                    voucherValueView.setVisibility(View.VISIBLE);
                                    voucherValueView.setText(String.format(context.getString(R.string.pro_activity_order_confirm_adapter_voucher_price),
                                            orderFee.getItemsResult().get(0).getMaxVoucherFee() / 100f));
                                    ScreenUtils.highlightPrice(voucherValueView);
                                    voucherValueView.setTextColor(context.getResources().getColor(R.color.normal_font_color));
                                } else {
                                    voucherValueView.setVisibility(View.GONE);
                                }
                            } else {
                                voucherCountView.setVisibility(View.GONE);
                                voucherValueView.setVisibility(View.VISIBLE);
                                voucherValueView.setText(R.string.pro_activity_order_confirm_adapter_no_voucher);
                                voucherValueView.setTextColor(context.getResources().getColor(R.color.normal_hint_color));
                            }
                        }
                        // Three integral states: the switch is on, so the used amount and rule
                        // show; the user has integral but this item accepts none, so only the
                        // not-supported text shows; otherwise both rows are hidden.
                        if (feeList.get(0).isIntegralSwitch()) {
                            integralUsedView.setVisibility(View.VISIBLE);
                            integralDetailLayout.setVisibility(View.VISIBLE);
                            integralUsedView.setText(String.format(context.getString(R.string.pro_activity_order_confirm_adapter_integral_used),
                                    orderFee.getItemsResult().get(0).getMaxIntegral()));
                            integralRuleView.setText(String.format(context.getString(R.string.pro_activity_order_confirm_adapter_integral_rule),
                                    orderFee.getTotalIntegral(),
                                    orderFee.getIntegralForOneYuan(),
                                    orderFee.getItemsResult().get(0).getAvailableIntegral()));
                        } else if (orderFee.getTotalIntegral() > 0
                                && orderFee.getItemsResult().get(0).getAvailableIntegral() == 0) {
                            integralDetailLayout.setVisibility(View.GONE);
                            integralUsedView.setText(context.getString(R.string.pro_activity_order_confirm_adapter_integral_no_support_show));
                        } else {
                            integralUsedView.setVisibility(View.GONE);
                            integralDetailLayout.setVisibility(View.GONE);
                        }
                        if (feeList.get(0).isBalanceSwitch()) {
                            balanceUsedView.setVisibility(View.VISIBLE);
                            balanceUsedView.setText(String.format(context.getString(R.string.pro_activity_order_confirm_adapter_balance_used),
                                    orderFee.getItemsResult().get(0).getMaxBalance() / 100f));
                        } else {
                            balanceUsedView.setVisibility(View.GONE);
                        }
                        if (feeList.get(0).isPrepayCardSwitch()) {
                            prePayUsedView.setVisibility(View.VISIBLE);
                            prePayUsedView.setText(String.format(context.getString(R.string.pro_activity_order_confirm_adapter_pre_pay_card_used),
                                    orderFee.getItemsResult().get(0).getMaxPrepay() / 100f));
                            ScreenUtils.highlightPrice(prePayUsedView);
                        } else {
                            prePayUsedView.setVisibility(View.GONE);
                        }
                        // The two discount rows are only ever made visible here, never hidden
                        // again, so a later quote with a zero discount leaves the earlier text in
                        // place.
                        if (orderFee.getItemsResult().get(0).getMemberDiscountFee() > 0L) {
                            vipDiscountLayout.setVisibility(View.VISIBLE);
                            vipDiscountView.setText(String.format(context.getString(R.string.activity_my_order_vip),
                                    ScreenUtils.formatPrice(orderFee.getItemsResult().get(0).getMemberDiscountFee())));
                            ScreenUtils.highlightPrice(vipDiscountView);
                        }
                        if (orderFee.getItemsResult().get(0).getLevelDiscountFee() > 0L) {
                            vipOrderDiscountLayout.setVisibility(View.VISIBLE);
                            vipOrderDiscountView.setText(String.format(context.getString(R.string.activity_my_order_vip),
                                    ScreenUtils.formatPrice(orderFee.getItemsResult().get(0).getLevelDiscountFee())));
                            ScreenUtils.highlightPrice(vipOrderDiscountView);
                        }
                        // For an existing order, rebuilds the deposit summary from the quoted real
                        // price and colours the amount inside it.
                        int hightLightColor = context.getResources().getColor(R.color.text_color_high_light);
                        String depositSummary = String.format(context.getString(R.string.pre_sell_deposit_summary_info),
                                productData.getCount(),
                                ScreenUtils.formatPrice(orderFee.getItemsResult().get(0).getRealPrice()));
                        depositSummary = ScreenUtils.replaceMoneyUnit(context, depositSummary);
                        String unit = context.getResources().getString(R.string.money_unit);
                        SpannableString spannableString = new SpannableString(depositSummary);
                        int unitIndex = depositSummary.indexOf(unit);
                        int dotIndex = depositSummary.indexOf(".");
                        // Colours from the first money-unit sign through two characters past the
                        // first dot, clamped to the text end. For example, with the unit at 10,
                        // the dot at 13 and a length of 20, characters 10 to 15 are coloured.
                        // Nothing is coloured if the unit is empty, missing, or comes after the
                        // first dot.
                        if (!TextUtils.isEmpty(unit) && unitIndex >= 0 && unitIndex < dotIndex && dotIndex > unitIndex
                                && dotIndex < depositSummary.length()) {
                            int endIndex = dotIndex + 3 > depositSummary.length() ? depositSummary.length() : dotIndex + 3;
                            spannableString.setSpan(new ForegroundColorSpan(hightLightColor), unitIndex,
                                    endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        productDetailInfoView.setText(spannableString);
                        String realPrice = String.format(getString(R.string.activity_order_confirm_real_price),
                                ScreenUtils.formatPrice(orderFee.getItemsResult().get(0).getRealPrice()));
                        realPrice = ScreenUtils.replaceMoneyUnit(context, realPrice);
                        SpannableString realPriceSpan = new SpannableString(realPrice);
                        // The colour starts seven characters before the end of the unformatted
                        // resource string and runs to the end of the formatted text, so the
                        // highlighted range depends on that resource's wording.
                        realPriceSpan.setSpan(new ForegroundColorSpan(hightLightColor),
                                getString(R.string.activity_order_confirm_real_price).length() - 7,
                                realPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        realPriceView.setText(realPriceSpan);
                        ScreenUtils.highlightPrice(realPriceView);
                    }
                }
            }

            @Override
            public void onFail(Throwable error) {
                // The failure message is parsed as JSON. One particular error code shows the
                // panic-buy message and closes the screen. A message that is not JSON only reaches
                // printStackTrace, with no toast.
                try {
                    if ("42034".equals(new JSONObject(error.getMessage()).optString("errorCode"))) {
                        ToastUtil.show(context, R.string.panic_buy_error);
                        ((Activity) context).finish();
                    } else {
                        ToastUtil.showError(context, error);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 显示实付金额
     */
    private void showRealPrice() {
        String realPriceFormat = getString(R.string.activity_order_confirm_real_price);
        String realPrice = String.format(realPriceFormat, ScreenUtils.formatPrice(order == null
                ? productData.getCount() * productData.getPresell().getDepositPrice() : order.getPayPrice()));
        realPrice = ScreenUtils.replaceMoneyUnit(context, realPrice);
        int hightLightColor = getResources().getColor(R.color.text_color_high_light);
        SpannableString spannableString = new SpannableString(realPrice);
        spannableString.setSpan(new ForegroundColorSpan(hightLightColor),
                getString(R.string.activity_order_confirm_real_price).length() - 7,
                realPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        realPriceView.setText(spannableString);
        ScreenUtils.highlightPrice(realPriceView);
    }

    private void showProductInfo() {
        // The deduction note appears only when a deposit deduction price is set, and shows the
        // deduction times the count.
        if (productData.getPresell().getDepositDeductionPrice() > 0L) {
            depositExpandLabel.setText(String.format(getString(R.string.morder_activity_my_order_expand_label),
                    ScreenUtils.formatPrice(productData.getPresell().getDepositDeductionPrice() * productData.getCount())));
            ScreenUtils.highlightPrice(depositPriceView);
        } else {
            depositExpandLabel.setText("");
        }
        ImageLoader.with(context).load(ImageUrlUtils.getResizedUrl(context, productData.getImageUrl(), 86, 86))
                .crop(true).placeholder(R.mipmap.def_item).into(productIconView);
        productTitleView.setText(productData.getTitle());
        productNoView.setText(String.format(context.getString(R.string.activity_my_order_product_no),
                productData.getCount()));
        productPriceView.setText(String.format(context.getString(R.string.activity_my_order_product_price),
                ScreenUtils.formatPrice(productData.getPrice())));
        ScreenUtils.highlightPrice(productPriceView);
        productAttrView.setText(productData.getAttrContent());
        depositPriceView.setText(String.format(context.getString(R.string.activity_my_order_product_price),
                ScreenUtils.formatPrice(productData.getCount() * productData.getPresell().getDepositPrice())));
        ScreenUtils.highlightPrice(depositPriceView);
        // Final payment is the price minus the deduction price, or minus the deposit when no
        // deduction is set, times the count. For example, price 30000, deposit 5000, deduction
        // 8000 and count 2 give 44000; with deduction 0 they give 50000. An existing order shows
        // its own final payment price instead.
        long restPrice = (productData.getPrice() - (productData.getPresell().getDepositDeductionPrice() == 0L
                ? productData.getPresell().getDepositPrice()
                : productData.getPresell().getDepositDeductionPrice())) * productData.getCount();
        long finalPaymentPrice = order != null ? order.getFinalPaymentPrice() : restPrice;
        restPriceView.setText(String.format(context.getString(R.string.activity_my_order_product_price),
                ScreenUtils.formatPrice(finalPaymentPrice)));
        ScreenUtils.highlightPrice(restPriceView);
        // The final-payment start timestamp is formatted with a date pattern taken from string
        // resources.
        restPayTimeView.setText(new SimpleDateFormat(getString(R.string.pre_sell_rest_pay_time))
                .format(new Date(productData.getPresell().getFinalPaymentStartAt())));
        // Only an existing order whose deposit pay time is 0 highlights the final-payment row and
        // turns the deposit row black. New orders and orders with a deposit pay time highlight the
        // deposit row.
        if (order != null && order.getDepositPayTime() == 0L) {
            depositPriceView.setTextColor(getResources().getColor(R.color.text_color_black));
            depositPriceLabel.setTextColor(getResources().getColor(R.color.text_color_black));
            depositExpandLabel.setTextColor(getResources().getColor(R.color.normal_hint_color));
            restPriceView.setTextColor(getResources().getColor(R.color.text_color_high_light));
            restPriceLabel.setTextColor(getResources().getColor(R.color.text_color_high_light));
        } else {
            depositPriceView.setTextColor(getResources().getColor(R.color.text_color_high_light));
            depositPriceLabel.setTextColor(getResources().getColor(R.color.text_color_high_light));
            depositExpandLabel.setTextColor(getResources().getColor(R.color.text_color_high_light));
            restPriceView.setTextColor(getResources().getColor(R.color.r_color_major));
            restPriceLabel.setTextColor(getResources().getColor(R.color.r_color_major));
        }
    }

    /**
     * Only existing orders call this, so the voucher row of a new order never opens the voucher
     * list.
     */
    private void setupVoucherLayout() {
        voucherLayout.setOnClickListener(this);
    }

    /**
     * Reads one of three intent extras in a fixed priority. Product data means a new order. Order
     * data means an existing order available right away. An order id means an existing order
     * fetched from the network.
     */
    private void loadIntentData() {
        context = this;
        payTypeZeroText = getString(R.string.activity_order_detail_pay_type_0);
        payOnlineText = getString(R.string.activity_order_detail_pay_online);

        userId = LocalStore.getInstance().getUserId(this);
        // intent中传入了商品数据
        if (getIntent().hasExtra("intent_key_product_data")) {
            addressId = getIntent().getStringExtra("passed_address_id");
            productData = (ProductData) getIntent().getSerializableExtra("intent_key_product_data");
            productList = new ArrayList<>();
            productList.add(productData);
            findViewById(R.id.address_notice).setVisibility(View.VISIBLE);
        } else if (getIntent().hasExtra("intent_key_order_data")) {    // intent中传入订单数据
            order = (Order) getIntent().getSerializableExtra("intent_key_order_data");
            fillProductFromOrder();
        } else if (getIntent().hasExtra("intent_key_order_id")) { // intent中传入订单ID
            String orderId = getIntent().getStringExtra("intent_key_order_id");
            ProductApi2.getInstance().getOrder(userId, orderId, new ApiCallbacks.ApiCallback<Order>() {
                @Override
                public void onSuccess(Order o) {
                    order = o;
                    fillProductFromOrder();
                    setupToolbar();
                    bindViews();
                }

                @Override
                public void onFail(Throwable error) {
                    ToastUtil.showError(PreSellOrderConfirmActivity.this, error);
                }
            });
            return; // 加载数据异步进行，此处先行返回，待加载完成后再进行设置Toolbar和绑定控件
        }

        setupToolbar();
        bindViews();
    }

    /**
     * Rebuilds productData from the order's first item only, so later code can treat both modes
     * the same way. The receiver id becomes addressId, so a missing id of 0 becomes the string
     * "0".
     */
    private void fillProductFromOrder() {
        addressId = String.valueOf(order.getReceiverAddressId());
        productData = new ProductData();
        Item item = order.getItems().get(0);
        productData.setPresell(item.getPresell());
        productData.setCount(item.getCount());
        productData.setId(String.valueOf(item.getProductId()));
        productData.setTitle(item.getTitle());
        productData.setImageUrl(item.getCoverIcon());
        // The attribute key and its text are copied only when a key exists; otherwise they keep
        // the new ProductData's defaults.
        if (!TextUtils.isEmpty(item.getCustomAttrKey())){
            productData.setCustomAttrKey(item.getCustomAttrKey());
            productData.setAttrContent(item.getCustomAttrInfo());
        }
        productData.setSerialNumber(item.getSerialNumber());
        productData.setPrice(item.getPrice());
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.activity_order_confirm_title);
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
     * Finds every view, fills the parts that need no network, and registers click handlers. It
     * relies on productData being set, and it ends by starting the address, freight and fee
     * loading.
     */
    private void bindViews() {
        addressLayout = findViewById(R.id.address_layout);
        addressChooseView = findViewById(R.id.order_addr_choose);
        inputAddressView = (TextView) findViewById(R.id.order_confirm_input_address);
        nameView = (TextView) findViewById(R.id.order_confirm_name);
        telView = (TextView) findViewById(R.id.order_confirm_tel);
        streetView = (TextView) findViewById(R.id.order_confirm_street);
        identityLayout = findViewById(R.id.order_identity);
        realNameLayout = findViewById(R.id.order_real_name);
        identityInput = (EditText) findViewById(R.id.et_identity);
        realNameInput = (EditText) findViewById(R.id.et_real_name);
        // Real-name and ID rows appear only when the resource flag is 1 and the user is not a
        // guest. They are prefilled from locally stored values, and only when those values are
        // strings.
        if (getResources().getInteger(R.integer.support_receiver_id_info) == 1
                && !LocalStore.getInstance().isGuest(this)) {
            identityLayout.setVisibility(View.VISIBLE);
            realNameLayout.setVisibility(View.VISIBLE);

            Object realname = LocalStore.getInstance().getValue(this, "realname");
            if (realname != null && realname instanceof String) {
                realNameInput.setText((String) realname);
            }
            Object identity = LocalStore.getInstance().getValue(this, "identity");
            if (identity != null && identity instanceof String) {
                identityInput.setText((String) identity);
            }
        } else {
            identityLayout.setVisibility(View.GONE);
            realNameLayout.setVisibility(View.GONE);
        }
        bottomAddressView = (TextView) findViewById(R.id.order_confirm_bottom_address);
        locationAddressDetailView = findViewById(R.id.location_address_detail);
        doorNumberInput = (EditText) findViewById(R.id.door_number_input);

        // Starts with the "input address" placeholder showing and the name, phone and street rows
        // hidden; showAddress swaps them once an address arrives.
        inputAddressView.setVisibility(View.VISIBLE);

        nameView.setVisibility(View.GONE);
        telView.setVisibility(View.GONE);
        streetView.setVisibility(View.GONE);

        payTypeView = (TextView) findViewById(R.id.order_confirm_pay_type);
        // The payment type is fixed to online payment and its chooser arrow is hidden.
        payTypeView.setText(payOnlineText);
        findViewById(R.id.iv_pay_type_arrow).setVisibility(View.GONE);

        receiptLayout = findViewById(R.id.order_confirm_receipt_rl);
        receiptLayout.setOnClickListener(this);
        receiptView = (TextView) findViewById(R.id.order_confirm_receipt);

        remarksView = (TextView) findViewById(R.id.order_confirm_remarks);
        findViewById(R.id.order_confirm_remarks_rl).setOnClickListener(this);

        productIconView = (ImageView) findViewById(R.id.item_order_product_icon);
        productTitleView = (TextView) findViewById(R.id.item_order_product_title);
        productNoView = (TextView) findViewById(R.id.item_order_product_no);
        productPriceView = (TextView) findViewById(R.id.item_order_product_price);
        productAttrView = (TextView) findViewById(R.id.item_order_product_attr);

        preSellPriceLayout = findViewById(R.id.pre_sell_price_layout);
        depositPriceView = (TextView) findViewById(R.id.deposit_price);
        depositPriceLabel = (TextView) findViewById(R.id.deposit_price_label);
        depositExpandLabel = (TextView) findViewById(R.id.deposit_price_expand_label);
        restPriceView = (TextView) findViewById(R.id.rest_price);
        restPriceLabel = (TextView) findViewById(R.id.rest_price_label);
        restPayTimeView = (TextView) findViewById(R.id.rest_pay_time);
        deliverFeeLabel = (TextView) findViewById(R.id.deliver_fee_label);
        deliverFeeView = (TextView) findViewById(R.id.deliver_fee);

        // 代金券使用情况
        voucherLayout = findViewById(R.id.voucher_layout);
        voucherCountView = (TextView) findViewById(R.id.order_voucher_count);
        voucherValueView = (TextView) findViewById(R.id.order_voucher_value);
        voucherArrow = findViewById(R.id.order_voucher_arrow);

        // 配送方式
        freightLayout = findViewById(R.id.freight_layout);
        expressTypeView = (TextView) findViewById(R.id.express_type);
        expressTypeChooseView = findViewById(R.id.express_type_choose);
        selfFetchLayout = findViewById(R.id.self_fetch_layout);
        fetchAddressView = (TextView) findViewById(R.id.fetch_address);
        fetchAddressChooseView = findViewById(R.id.fetch_address_choose);

        // 会员折扣
        vipDiscountLayout = findViewById(R.id.vip_discount_layout);
        vipDiscountView = (TextView) findViewById(R.id.vip_discount_value);

        vipOrderDiscountLayout = findViewById(R.id.vip_order_discount_layout);
        vipOrderDiscountView = (TextView) findViewById(R.id.vip_order_discount_value);

        // 积分使用情况
        integralLayout = findViewById(R.id.integral_layout_0);
        integralSwitch = (SwitchCompat) findViewById(R.id.integral_switch);
        integralDetailLayout = findViewById(R.id.integral_layout_2);
        integralRuleView = (TextView) findViewById(R.id.integral_rule);
        integralUsedView = (TextView) findViewById(R.id.integral_used);

        // 余额使用情况
        balanceLayout = findViewById(R.id.balance_layout_0);
        balanceSwitch = (SwitchCompat) findViewById(R.id.balance_switch);
        balanceUsedView = (TextView) findViewById(R.id.balance_used);

        // 预付卡使用情况
        prePayCardLayout = findViewById(R.id.pre_pay_card_layout);
        prePaySwitch = (SwitchCompat) findViewById(R.id.pre_pay_switch);
        prePayUsedView = (TextView) findViewById(R.id.label_pre_pay_used);

        productDetailInfoView = (TextView) findViewById(R.id.product_detail_info);
        // Gives the first deposit summary: count times deposit for a new order, or the order's pay
        // price for an existing one. The colouring uses the same unit-to-two-decimals rule as
        // refreshOrderFee, which overwrites this text for existing orders.
        String depositSummary = context.getString(R.string.pre_sell_deposit_summary_info);
        depositSummary = String.format(depositSummary, productData.getCount()
                , ScreenUtils.formatPrice(order == null ? productData.getCount() * productData.getPresell().getDepositPrice()
                        : order.getPayPrice()));
        depositSummary = ScreenUtils.replaceMoneyUnit(context,depositSummary);
        int hightLightColor = context.getResources().getColor(R.color.text_color_high_light);
        String unit = context.getResources().getString(R.string.money_unit);
        SpannableString spannableString = new SpannableString(depositSummary);
        int unitIndex = depositSummary.indexOf(unit);
        int dotIndex = depositSummary.indexOf(".");
        if (!TextUtils.isEmpty(unit) && unitIndex >= 0 && unitIndex < dotIndex && dotIndex > unitIndex
                && dotIndex < depositSummary.length()) {
            int endIndex = dotIndex + 3 > depositSummary.length() ? depositSummary.length() : dotIndex + 3;
            spannableString.setSpan(new ForegroundColorSpan(hightLightColor), unitIndex,
                    endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        productDetailInfoView.setText(spannableString);

        depositAgreeSwitch = (SwitchCompat) findViewById(R.id.deposit_agree_switch);
        // The agreement link fetches a JSON body and opens its "content" field in WebViewActivity.
        // Any failure to read or parse the body ends in a toast with the empty string resource.
        findViewById(R.id.deposit_agree_label_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddressApi.getInstance().getPresellAgreement(new ApiCallbacks.ApiCallback<ResponseBody>() {
                    @Override
                    public void onSuccess(ResponseBody responseBody) {
                        try {
                            JSONObject jsonObject = new JSONObject(new String(responseBody.bytes()));
                            String content = jsonObject.getString("content");
                            Intent webViewIntent = new Intent(context, WebViewActivity.class);
                            webViewIntent.putExtra("intent_key_title", context.getString(R.string.pro_activity_detail_group_rule_action));
                            webViewIntent.putExtra("intent_key_content", content);
                            context.startActivity(webViewIntent);
                        } catch (Exception e) {
                            ToastUtil.show(context, R.string.empty);
                        }
                    }

                    @Override
                    public void onFail(Throwable error) {
                        ToastUtil.showError(context, error);
                    }
                });
            }
        });

        realPriceView = (TextView) findViewById(R.id.order_confirm_price_real);

        confirmButton = (Button) findViewById(R.id.order_confirm_btn);
        confirmButton.setOnClickListener(this);

        // 新订单可点击选择地址和配送方式，已有订单则隐藏选择箭头
        if (order == null) {
            addressLayout.setOnClickListener(this);
            freightLayout.setOnClickListener(this);
            selfFetchLayout.setOnClickListener(this);
            String deliverFeeText = String.format(getString(R.string.activity_my_order_freight), 0f);
            deliverFeeText = ScreenUtils.replaceMoneyUnit(context,deliverFeeText);
            deliverFeeView.setText(deliverFeeText);
        } else {
            String deliverFeeText = String.format(getString(R.string.activity_my_order_freight), order.getFreightFee() / 100f);
            deliverFeeText = ScreenUtils.replaceMoneyUnit(context,deliverFeeText);
            deliverFeeView.setText(deliverFeeText);
            addressChooseView.setVisibility(View.GONE);
            expressTypeChooseView.setVisibility(View.GONE);
            fetchAddressChooseView.setVisibility(View.GONE);
            findViewById(R.id.deposit_agree_layout).setVisibility(View.GONE);
            loadProductDetail();
        }

        updateAddressAndFreight();
    }

    /**
     * Fetches the product of the order's first item and shows the balance, integral and
     * prepaid-card rows only when both the app resource flags and the product allow them. Each
     * switch writes its state into the fee request and asks for a new quote. If the fetch fails,
     * none of these switches gets a listener.
     */
    private void loadProductDetail() {
        ProductApi2.getInstance().getProduct(String.valueOf(order.getItems().get(0).getProductId()), new ApiCallbacks.ApiCallback<Product>() {
            @Override
            public void onSuccess(Product p) {
                product = p;
                if (context.getResources().getInteger(R.integer.balance_available) == 1
                        && !product.isHideBalancePay()) {
                    balanceLayout.setVisibility(View.VISIBLE);
                    balanceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            feeList.get(0).setBalanceSwitch(isChecked);
                            refreshOrderFee();
                        }
                    });
                }
                if (context.getResources().getInteger(R.integer.integral_available) == 1
                        && product.isIntegralExchangePermit()) {
                    integralLayout.setVisibility(View.VISIBLE);
                    integralSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            feeList.get(0).setIntegralSwitch(isChecked);
                            refreshOrderFee();
                        }
                    });
                }
                if (product.isSupportPrepayCard()) {
                    prePayCardLayout.setVisibility(View.VISIBLE);
                    prePaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            feeList.get(0).setPrepayCardSwitch(isChecked);
                            refreshOrderFee();
                        }
                    });
                }
            }

            @Override
            public void onFail(Throwable error) {
            }
        });
    }

    /**
     * Loads the address and delivery details, then runs the pricing steps in a fixed order.
     * initFeeRequest must come before loadFreightTemplate and refreshOrderFee, because both read
     * feeList.get(0).
     */
    private void updateAddressAndFreight() {
        if (order != null) {
            // An order with a receiver id fetches that address asynchronously and shows its
            // express name, or the alias when one is set. It shows the self-fetch point when the
            // express value is 5. Without a receiver id the address and freight rows are hidden,
            // which lets checkOrder skip the address check.
            if (order.getReceiverAddressId() > 0) {
                AddressApi.getInstance().getAddress(userId, String.valueOf(order.getReceiverAddressId()),
                        new ApiCallbacks.ApiCallback<Address>() {
                    @Override
                    public void onSuccess(Address result) {
                        showAddress(result);
                    }

                    @Override
                    public void onFail(Throwable error) {
                        ToastUtil.log("getAddress throwable : " + error.getMessage());
                    }
                });
                expressTypeView.setText(ExpressUtils.getExpressName(this, order.getExpress()));
                if (order.getDistInfo() != null) {
                    if (!TextUtils.isEmpty(order.getDistInfo().getExpressAlias())) {
                        expressTypeView.setText(order.getDistInfo().getExpressAlias());
                    }
                    if (order.getExpress() == 5) {
                        selfFetchLayout.setVisibility(View.VISIBLE);
                        fetchAddressView.setText(order.getDistInfo().getDeliveryPointName());
                    }
                }
            } else {
                addressLayout.setVisibility(View.GONE);
                freightLayout.setVisibility(View.GONE);
            }
        } else {
            // Starts the location-based address lookup; it does nothing unless the
            // current-location flag is on and location services are enabled.
            locateCurrentAddress();
            // With the current-location flag on and location services enabled, the default
            // address is not loaded here. locateCurrentAddress loads it once the located address
            // turns out to have an id.
            if (productData.isNeedPost()) {
                if (!getResources().getBoolean(R.bool.current_location_address) || !LocationUtils.isLocationEnabled(this)) {
                    loadDefaultAddress(null);
                }
            } else {
                // A product that needs no posting hides the address and freight rows, so no
                // address is loaded and checkOrder accepts a missing address.
                addressLayout.setVisibility(View.GONE);
                freightLayout.setVisibility(View.GONE);
            }
        }

        loadReceiptStatus();
        showRealPrice();
        showProductInfo();
        initFeeRequest();
        if (order == null) {
            loadFreightTemplate();
        } else {
            setupVoucherLayout();
            refreshOrderFee();
        }
    }

    /**
     * Only runs with the current-location flag on and location services enabled. Showing the
     * door-number detail view here makes showAddress split the street from the door number. With
     * no cached location it asks for permission, and a successful fix calls this method again,
     * which then takes the lookup branch.
     */
    private void locateCurrentAddress() {
        if (getResources().getBoolean(R.bool.current_location_address) && LocationUtils.isLocationEnabled(this)) {
            locationAddressDetailView.setVisibility(View.VISIBLE);
            if (AppConfigManager.getInstance().getLocation() != null) {
                AddressApi.getInstance().getAddressByLocation(AppConfigManager.getInstance().getLocation().latitude,
                        AppConfigManager.getInstance().getLocation().longitude,
                        new ApiCallbacks.ApiCallback<Address>() {
                    @Override
                    public void onSuccess(Address result) {
                        // A located address without an id is treated as new: it is given the
                        // user's name and stored phone. A located address with an id is passed to
                        // loadDefaultAddress, which may restore its cached delivery point. Both
                        // cases then display it.
                        address = result;
                        if (TextUtils.isEmpty(result.getId())) {
                            address.setName(LocalStore.getInstance().getUserName(PreSellOrderConfirmActivity.this));
                            address.setTel((String) LocalStore.getInstance().getValue(PreSellOrderConfirmActivity.this, "phone"));
                            address.setLatitude(result.getLatitude());
                            address.setLongitude(result.getLongitude());
                        } else {
                            loadDefaultAddress(result.getId());
                        }
                        showAddress(address);
                    }

                    @Override
                    public void onFail(Throwable error) {
                    }
                });
            } else {
                requestLocationPermission();
            }
        }
    }

    /**
     * The receipt row is shown only when the setting reports show == 1. A null setting or any
     * failure hides it.
     */
    private void loadReceiptStatus() {
        ProductApi2.getInstance().getReceiptSetting(new ApiCallbacks.ApiCallback<Receipt>() {
            @Override
            public void onSuccess(Receipt receipt) {
                if (receipt != null && receipt.getShow() == 1) {
                    receiptLayout.setVisibility(View.VISIBLE);
                } else {
                    receiptLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFail(Throwable error) {
                receiptLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Picks the address id in priority order: the id passed in, then the stored default id, then
     * the last cached id. Nothing happens without both a user id and an address id.
     */
    private void loadDefaultAddress(String locatedAddressId) {
        String currentUserId = LocalStore.getInstance().getUserId(this);
        String defaultAddressId = LocalStore.getInstance().getDefaultAddressId(this);
        if (!TextUtils.isEmpty(addressId)) {
            defaultAddressId = addressId;
        }
        if (TextUtils.isEmpty(defaultAddressId)) {
            defaultAddressId = AddressCache.getLastAddressId(context);
        }
        ToastUtil.log("initDefaultAddress userId / addrId : " + currentUserId + " / " + defaultAddressId);
        if (!TextUtils.isEmpty(currentUserId) && !TextUtils.isEmpty(defaultAddressId)) {
            // Called with null from the default path, it fetches and shows the chosen address.
            // Called with a located id, it does not fetch. It only restores the cached delivery
            // point, and only when the located id equals the chosen id: located "12" with chosen
            // "12" loads the point, while chosen "15" does nothing.
            if (locatedAddressId == null) {
                AddressApi.getInstance().getAddress(currentUserId, defaultAddressId, new ApiCallbacks.ApiCallback<Address>() {
                    @Override
                    public void onSuccess(Address result) {
                        showAddress(result);
                    }

                    @Override
                    public void onFail(Throwable error) {
                        ToastUtil.log("getAddress throwable : " + error.getMessage());
                    }
                });
            }
            if (locatedAddressId != null && locatedAddressId.equals(defaultAddressId)) {
                loadDeliveryPoint(defaultAddressId);
            }
        }
    }

    /**
     * Restores the self-fetch point last cached for this address into the fee request. It changes
     * neither the shown point name nor the quote. With no cached point id it returns without a
     * request.
     */
    private void loadDeliveryPoint(String selectedAddressId) {
        String deliveryPointId = AddressCache.getDeliveryPointId(context, selectedAddressId);
        if (TextUtils.isEmpty(deliveryPointId)) {
            return;
        }
        ProductApi2.getInstance().getDeliveryPoint(deliveryPointId, new ApiCallbacks.ApiCallback<DeliveryPoint>() {
            @Override
            public void onSuccess(DeliveryPoint point) {
                if (point != null) {
                    feeList.get(0).setDeliveryPointId(point.getObjectId());
                    feeList.get(0).setDeliveryPointName(point.getName());
                }
            }

            @Override
            public void onFail(Throwable error) {
            }
        });
    }

    /**
     * A product without a freight template id, and a failed template fetch, both fall back to an
     * empty Freight. Either way freight becomes non-null, so a later showAddress can compute
     * modes. When no address is known yet, the refresh waits for showAddress. A successful but
     * null result leaves freight null.
     */
    private void loadFreightTemplate() {
        freightModes = new ArrayList<>();
        if (TextUtils.isEmpty(productData.getFreightId())) {
            freight = new Freight();
            if (address != null) {
                refreshFreightModes();
            }
            return;
        }
        ProductApi2.getInstance().getFreightTemplate(productData.getFreightId(), new ApiCallbacks.ApiCallback<Freight>() {
            @Override
            public void onSuccess(Freight result) {
                ToastUtil.log("getFreightTemplate freight : " + result);
                if (result != null) {
                    freight = result;
                    if (address != null) {
                        refreshFreightModes();
                    }
                }
            }

            @Override
            public void onFail(Throwable error) {
                ToastUtil.log("getFreightTemplate throwable : " + error.getMessage());
                freight = new Freight();
                if (address != null) {
                    refreshFreightModes();
                }
            }
        });
    }

    /**
     * Rebuilds the delivery modes, resets the selection to the first mode, and asks for a new
     * quote. A region-supporting template gives the modes for the address zone code; otherwise the
     * template's own list is used.
     */
    private void refreshFreightModes() {
        freightModes.clear();
        if (freight.isRegionSupport()) {
            freightModes.addAll(freight.getModeList(address == null ? "" : String.valueOf(address.getZoneCode())));
        } else if (freight.getFreightModes() != null) {
            for (FreightMode mode : freight.getFreightModes()) {
                freightModes.add(mode);
            }
        }
        // When no mode applies, one fallback mode is added. A region-supporting template that is
        // not free gets -1, which is sent as -1. Every other case gets -10, which refreshOrderFee
        // sends as 0 and submit stores as 0.
        if (freightModes.isEmpty()) {
            FreightMode mode = new FreightMode();
            if (freight.isRegionSupport() && !freight.isFree()) {
                mode.setExpress(-1);
            } else {
                mode.setExpress(-10);
            }
            freightModes.add(mode);
        }
        feeList.get(0).setExpress(freightModes.get(0).getExpress());
        expressTypeView.setText(TextUtils.isEmpty(freightModes.get(0).getAlias())
                ? ExpressUtils.getExpressName(context, freightModes.get(0).getExpress())
                : freightModes.get(0).getAlias());
        // The chooser arrow shows only with two or more modes, matching the freight row's click
        // handler, which ignores taps at one mode or fewer.
        if (freightModes.size() <= 1) {
            expressTypeChooseView.setVisibility(View.GONE);
        } else {
            expressTypeChooseView.setVisibility(View.VISIBLE);
        }
        // Express value 5 is the one that shows the self-fetch row, and checkOrder requires a
        // delivery point for it.
        if (feeList.get(0).getExpress() == 5) {
            selfFetchLayout.setVisibility(View.VISIBLE);
            fetchAddressView.setText(feeList.get(0).getDeliveryPointName());
        } else {
            selfFetchLayout.setVisibility(View.GONE);
        }
        refreshOrderFee();
    }

    /**
     * Makes the given address current and fills the address rows. It copies the zone code into the
     * fee request only when it is positive. When the freight template is already loaded, it
     * recomputes delivery modes, which also fetches a new quote; this is what reprices a new order
     * after an address change.
     */
    private void showAddress(Address newAddress) {
        address = newAddress;
        inputAddressView.setVisibility(View.GONE);
        nameView.setVisibility(View.VISIBLE);
        telView.setVisibility(View.VISIBLE);
        streetView.setVisibility(View.VISIBLE);
        nameView.setText(address.getName());
        telView.setText(address.getTel());
        streetView.setText(address.getDetailAddress());
        bottomAddressView.setText(String.format(getString(R.string.order_bottom_address),
                address.getDetailAddress()));
        // With the current-location detail row visible, the street row drops the door number and
        // the door number goes into its own input.
        if (locationAddressDetailView.getVisibility() == View.VISIBLE) {
            streetView.setText(address.getDetailAddressWithOutDoor());
            doorNumberInput.setText(address.getStreetNum());
        } else {
            streetView.setText(address.getDetailAddress());
        }
        if (address.getZoneCode() > 0) {
            feeList.get(0).setZoneCode(address.getZoneCode());
        }
        if (freight != null) {
            refreshFreightModes();
        }
    }

    /**
     * The lint warning about an ignored return value is suppressed because the permission
     * subscription is never kept. A denial posts a LocateFail event on the default EventBus
     * instead of starting location.
     */
    @SuppressLint("CheckResult")
    private void requestLocationPermission() {
        new com.tbruyelle.rxpermissions2.RxPermissions(this).request(new String[]{"android.permission.ACCESS_FINE_LOCATION"}).subscribe(new io.reactivex.functions.Consumer<Boolean>() {
            @Override
            public void accept(Boolean granted) throws Exception {
                ToastUtil.log("RxPermissions granted " + granted);
                if (granted) {
                    startLocation();
                } else {
                    EventBus.getDefault().post(new AMEvent.LocateFail());
                }
            }
        });
    }

    /**
     * Requests a single, most recent location fix with address details. Error code 0 caches the
     * coordinates in AppConfigManager and repeats the address lookup. Any other code shows the
     * location error text in a dialog.
     */
    private void startLocation() {
        locationOption = new AMapLocationClientOption();
        locationOption.setOnceLocation(true);
        locationOption.setOnceLocationLatest(true);
        locationOption.setNeedAddress(true);
        locationClient = new AMapLocationClient(getApplicationContext());
        locationClient.setLocationOption(locationOption);
        locationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation location) {
                ToastUtil.log("onLocationChanged : " + location);
                if (location != null) {
                    if (location.getErrorCode() == 0) {
                        double latitude = location.getLatitude();
                        double longitude = location.getLongitude();
                        LatLng latLng = new LatLng(latitude, longitude);
                        AppConfigManager.getInstance().setLocation(latLng);
                        locateCurrentAddress();
                    } else {
                        ToastUtil.log("location Error, ErrCode:" + location.getErrorCode() + ", errInfo:"
                                + location.getErrorInfo());
                        DialogUtils.showMessageDialog(PreSellOrderConfirmActivity.this, location.getErrorInfo(), true);
                    }
                }
            }
        });
        locationClient.startLocation();
    }

    @Override
    public void onClick(View view) {
        // With any stored address ids, the address list opens for choosing, with the current
        // address marked (request 10). Otherwise the add-address form opens, prefilled with the
        // current address (request 11). onActivityResult handles both results the same way.
        if (view.getId() == R.id.address_layout) {
            Object addressIds = LocalStore.getInstance().getValue(this, "addressIds");
            if (addressIds instanceof JSONArray && ((JSONArray) addressIds).length() > 0) {
                Intent intent = new Intent(this, AddressActivity.class);
                intent.putExtra("intent_choose_key", true);
                intent.putExtra("intent_show_selected", true);
                if (address != null) {
                    intent.putExtra("intent_selected_address_id", address.getId());
                }
                startActivityForResult(intent, 10);
            } else {
                Intent intent = new Intent(this, AddAddressActivity.class);
                intent.putExtra("INTENT_KEY_SHOW_SAVE_AND_USE", true);
                intent.putExtra("intent_address_key", address);
                startActivityForResult(intent, 11);
            }
        } else {
            int typeIndex = 0;
            if (view.getId() == R.id.order_confirm_receipt_rl) {
                Intent intent = new Intent(context, ReceiptActivity.class);
                // Sends the current receipt values in the order type, heading, content, number;
                // onActivityResult reads the reply in that same order.
                intent.putExtra("receipt", new String[]{receiptType, receiptHeading, receiptContent, receiptNumber});
                startActivityForResult(intent, 200);
            } else if (view.getId() == R.id.order_confirm_remarks_rl) {
                // The remarks row shows a hint string when empty, so that exact hint text counts
                // as empty input.
                String remarks = remarksView.getText().toString()
                        .equals(getString(R.string.activity_order_confirm_remarks_hint))
                        ? "" : remarksView.getText().toString();
                DialogUtils.showInputDialog(this, getString(R.string.remarks_dialog_title),
                        getString(R.string.remarks_dialog_hint), remarks, new DialogUtils.InputCallback() {
                    @Override
                    public void onInput(String text) {
                        remarksView.setText(text);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            } else if (view.getId() == R.id.order_confirm_btn) {
                if (checkOrder()) {
                    ApiCallbacks.ApiCallback<Order> orderCallback = new ApiCallbacks.ApiCallback<Order>() {
                        @Override
                        public void onSuccess(Order result) {
                            // An existing order whose payment comes back as 0 skips PayActivity
                            // and opens the success screen directly. The order field is not
                            // replaced in that case.
                            if (order != null && result.getPayPrice() == 0L) {
                                Intent intent = new Intent(PreSellOrderConfirmActivity.this, PaySuccessActivity.class);
                                intent.putExtra("order", result);
                                startActivity(intent);
                                return;
                            }
                            order = result;
                            Intent intent = new Intent(PreSellOrderConfirmActivity.this, PayActivity.class);
                            intent.putExtra("orderId", result.getId());
                            intent.putExtra("bilNum", result.getBillNum());
                            // Builds the payment subject from each item's title and formatted
                            // count, each entry followed by a comma.
                            String subject = "";
                            for (Item item : result.getItems()) {
                                subject = subject + item.getTitle() + " "
                                        + String.format(getString(R.string.activity_my_order_product_pay),
                                        item.getCount()) + ",";
                            }
                            intent.putExtra("order_subject",
                                    ScreenUtils.replaceUnit(context, subject, context.getString(R.string.productUnit)));
                            // Once the deposit pay time is set, the full pay price is charged with
                            // pay type 0. Before that, the deposit price is charged with pay type
                            // 21 and the bill number gets the suffix "_dj".
                            if (result.getDepositPayTime() > 0L) {
                                intent.putExtra("payType", 0);
                                intent.putExtra("order_price", result.getPayPrice());
                            } else {
                                intent.putExtra("payType", 21);
                                intent.putExtra("bilNum", result.getBillNum() + "_dj");
                                intent.putExtra("order_price", result.getDepositPrice());
                            }
                            startActivityForResult(intent, 40);
                        }

                        @Override
                        public void onFail(Throwable error) {
                            ToastUtil.showError(context, error);
                        }
                    };
                    if (order == null) {
                        Order newOrder = new Order();
                        // Of the sentinel express values, only -10 becomes 0 here; -1 and -2 are
                        // sent unchanged. A delivery point is attached only for express value 5.
                        newOrder.setExpress(feeList.get(0).getExpress());
                        if (newOrder.getExpress() == -10) {
                            newOrder.setExpress(0);
                        } else if (newOrder.getExpress() == 5) {
                            newOrder.setDeliveryPointId(feeList.get(0).getDeliveryPointId());
                        }
                        newOrder.setRemarks(remarksView.getText().toString()
                                .equals(getString(R.string.activity_order_confirm_remarks_hint))
                                ? "" : remarksView.getText().toString());
                        // Receipt fields are sent only when a heading is set, and that heading is
                        // also stored in preferences. Otherwise type, content and heading are sent
                        // as empty strings.
                        if (!TextUtils.isEmpty(receiptHeading)) {
                            newOrder.setReceiptType(receiptType);
                            newOrder.setReceiptContent(receiptContent);
                            newOrder.setReceiptHeading(receiptHeading);
                            newOrder.setReceiptNumber(receiptNumber);
                            PreferenceUtils.putString(this, "", "receipt_heading", receiptHeading);
                        } else {
                            newOrder.setReceiptType("");
                            newOrder.setReceiptContent("");
                            newOrder.setReceiptHeading("");
                        }
                        newOrder.setPayMethod(4);
                        Item item = new Item();
                        item.setPresellType(productData.getPresell().getPresellType());
                        item.setCount(productData.getCount());
                        item.setProductId(Integer.valueOf(productData.getId()));
                        item.setTitle(productData.getTitle());
                        if (!TextUtils.isEmpty(productData.getCustomAttrKey())) {
                            item.setCustomAttrKey(productData.getCustomAttrKey());
                            item.setCustomAttrInfo(productData.getAttrContent());
                        }
                        item.setSerialNumber(productData.getSerialNumber());
                        // Joins the product's type list with commas, for example ["red", "L"]
                        // becomes "red,L".
                        String typeText = "";
                        if (productData.getType() != null) {
                            for (; typeIndex < productData.getType().size(); typeIndex++) {
                                typeText = typeText.concat(productData.getType().get(typeIndex));
                                if (typeIndex < productData.getType().size() - 1) {
                                    typeText = typeText.concat(",");
                                }
                            }
                        }
                        item.setCategories(typeText);
                        // The item carries the deposit price as its price, while the order total
                        // is the product's unit price.
                        item.setPrice(productData.getPresell().getDepositPrice());
                        ArrayList<Item> items = new ArrayList<>();
                        items.add(item);
                        newOrder.setItems(items);
                        newOrder.setTotal(productData.getPrice());
                        newOrder.setPresellType(productData.getPresell().getPresellType());
                        // A receiver address is attached only for products that need posting, and
                        // its id must parse as an integer.
                        if (address != null && productData.isNeedPost()) {
                            newOrder.setReceiverAddressId(Integer.parseInt(address.getId()));
                            newOrder.setZoneCode(address.getZoneCode());
                        }
                        ProductApi2.getInstance().submitOrder(userId, newOrder, orderCallback);
                    } else {
                        // An existing order takes its discount, voucher, balance, prepaid-card,
                        // integral and total amounts from the latest quote in orderFee, so this
                        // relies on refreshOrderFee having succeeded at least once.
                        OrderFee.ItemsResult itemsResult = orderFee.getItemsResult().get(0);
                        order.setDiscountFee(itemsResult.getLevelDiscountFee());
                        order.setMemberDiscountFee(itemsResult.getMemberDiscountFee());
                        order.setVoucherId(feeList.get(0).getVoucherId());
                        order.setBalanceFee(itemsResult.getMaxBalance());
                        order.setPrepayCardConsumeFee(itemsResult.getMaxPrepay());
                        order.setIntegral(itemsResult.getMaxIntegral());
                        order.setTotal(orderFee.getTotalRealPrice());
                        ProductApi2.getInstance().updateOrder(userId, order, orderCallback);
                    }
                }
            } else if (view.getId() == R.id.freight_layout) {
                // Only opens a chooser when there are at least two modes; the currently selected
                // express value decides which entry starts checked.
                if (freightModes == null || freightModes.size() <= 1) {
                    return;
                }
                String[] aliases = new String[freightModes.size()];
                int checkedIndex = 0;
                int index = 0;
                for (FreightMode mode : freightModes) {
                    aliases[index] = mode.getAlias();
                    if (mode.getExpress() == feeList.get(0).getExpress()) {
                        checkedIndex = index;
                    }
                    index++;
                }
                new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                        .setTitle(R.string.activity_order_confirm_dialog_title)
                        .setSingleChoiceItems(aliases, checkedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int express = freightModes.get(which).getExpress();
                        feeList.get(0).setExpress(express);
                        expressTypeView.setText(freightModes.get(which).getAlias());
                        // Choosing any mode other than 5 hides the self-fetch row and clears the
                        // delivery point, so a point from an earlier self-fetch choice is never
                        // sent with another mode.
                        if (express == 5) {
                            selfFetchLayout.setVisibility(View.VISIBLE);
                        } else {
                            selfFetchLayout.setVisibility(View.GONE);
                            feeList.get(0).setDeliveryPointId("");
                            feeList.get(0).setDeliveryPointName("");
                            fetchAddressView.setText(feeList.get(0).getDeliveryPointName());
                        }
                        refreshOrderFee();
                        dialog.dismiss();
                    }
                }).setNegativeButton(context.getString(R.string.receipt_dialog_cancel),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
            } else if (view.getId() == R.id.self_fetch_layout) {
                Intent intent = new Intent(context, DeliveryPointActivity.class);
                // Coordinates are passed as boxed Doubles, or null when no address is known; the
                // currently selected point id is passed so the list can mark it (request 30).
                intent.putExtra("address_id", address == null ? null : address.getId());
                intent.putExtra("intent_key_latitude", address == null ? null : Double.valueOf(address.getLatitude()));
                intent.putExtra("intent_key_longitude", address != null ? Double.valueOf(address.getLongitude()) : null);
                intent.putExtra("selected_id", feeList.get(0).getDeliveryPointId());
                startActivityForResult(intent, 30);
            } else if (view.getId() == R.id.voucher_layout) {
                Intent intent = new Intent(context, OrderVoucherListActivity.class);
                // The voucher list works on product position 0 with the fee request's items and
                // current voucher id; its result comes back as request 20.
                intent.putExtra("product_position", 0);
                intent.putExtra("voucher_id", feeList.get(0).getVoucherId());
                intent.putParcelableArrayListExtra("products", feeList.get(0).getItems());
                startActivityForResult(intent, 20);
            }
        }
    }

    /**
     * Validation for both modes. An address with an id is required while the address row shows;
     * it is hidden for products that need no posting and for orders without a receiver address.
     */
    private boolean checkOrder() {
        if (addressLayout.getVisibility() == View.GONE || (address != null && address.getId() != null)) {
            // Identity is checked only when that row is on screen: both fields must be non-blank
            // and the ID must pass IdCardUtils.isValid.
            if (identityLayout.isShown()) {
                if (TextUtils.isEmpty(realNameInput.getText().toString().trim())) {
                    showIdentityNoticeDialog();
                    return false;
                }
                String identity = identityInput.getText().toString().trim();
                if (TextUtils.isEmpty(identity)) {
                    showIdentityNoticeDialog();
                    return false;
                }
                if (!IdCardUtils.isValid(identity)) {
                    ToastUtil.show(this, getString(R.string.text_indentity_number_error));
                    return false;
                }
            }
            if (payTypeView.getText().toString()
                    .equals(getString(R.string.activity_order_confirm_pay_choose))) {
                ToastUtil.show(this, R.string.activity_order_confirm_no_pay_chose);
                confirmButton.setEnabled(true);
                return false;
            }
            // Every fee request with express value 5 must carry a delivery point id.
            for (ReqOrderFee fee : feeList) {
                if (fee.getExpress() == 5 && TextUtils.isEmpty(fee.getDeliveryPointId())) {
                    ToastUtil.show(this, R.string.activity_order_confirm_toast_self_fetch);
                    return false;
                }
            }
            // For a new order, an unchecked deposit agreement opens a dialog. Agreeing checks the
            // switch and clicks confirm again, so the whole validation runs once more and now
            // passes this step.
            if (!depositAgreeSwitch.isChecked() && order == null) {
                new AlertDialog.Builder(this).setTitle(R.string.text_notice)
                        .setMessage(R.string.pre_sell_deposit_agree_dialog_message)
                        .setPositiveButton(R.string.pre_sell_deposit_agree_dialog_agree,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        depositAgreeSwitch.setChecked(true);
                        confirmButton.performClick();
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.pre_sell_deposit_agree_dialog_cancel,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
                return false;
            }
            return true;
        }
        // Reached when the address row is visible and there is no address, or the address has a
        // null id.
        ToastUtil.show(this, R.string.activity_order_confirm_no_address);
        return false;
    }

    private void showIdentityNoticeDialog() {
        // The dialog cannot be cancelled by the back key or by tapping outside, so the user must
        // press OK.
        new AlertDialog.Builder(this).setTitle(R.string.text_notice)
                .setMessage(R.string.text_order_identity_number_detail_extra)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setCancelable(false).create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancelled result is ignored, except from the payment screen (request 40), which
        // closes this screen.
        if (resultCode != RESULT_OK) {
            if (requestCode == 40) {
                finish();
            }
            return;
        }
        if (requestCode == 20) {
            String voucherId = data.getStringExtra("voucherId");
            int position = data.getIntExtra("position", 0);
            // The voucher list reports a position, defaulting to 0. Any position other than 0
            // would fall outside the one-entry fee list.
            feeList.get(position).setVoucherId(voucherId);
            refreshOrderFee();
        } else if (requestCode == 30) {
            DeliveryPoint point = (DeliveryPoint) data.getSerializableExtra("point");
            feeList.get(0).setDeliveryPointId(point.getObjectId());
            feeList.get(0).setDeliveryPointName(point.getName());
            fetchAddressView.setText(feeList.get(0).getDeliveryPointName());
            refreshOrderFee();
        } else if (requestCode == 40) {
            // After a successful payment, the success screen gets the order stored when it was
            // submitted or updated.
            Intent intent = new Intent(this, PaySuccessActivity.class);
            intent.putExtra("order", order);
            startActivity(intent);
            finish();
        } else if (requestCode == 200) {
            String[] receiptInfo = data.getStringArrayExtra("receipt");
            if (receiptInfo != null && receiptInfo.length > 0) {
                // The array is read by index as type 0, heading 1, content 2, number 3. A null or
                // empty array clears all four values and restores the hint text.
                receiptType = receiptInfo[0];
                receiptContent = receiptInfo[2];
                receiptHeading = receiptInfo[1];
                receiptNumber = receiptInfo[3];
                receiptView.setText(receiptHeading);
            } else {
                receiptType = null;
                receiptContent = null;
                receiptHeading = null;
                receiptNumber = null;
                receiptView.setText(getString(R.string.activity_order_confirm_receipt_hint));
            }
        } else if (requestCode == 10 || requestCode == 11) {
            if (data.getExtras() != null) {
                // The previous id is captured before showAddress replaces the address. Switching
                // to a different address clears the self-fetch point, which belonged to the old
                // address.
                String previousAddressId = address != null ? address.getId() : null;
                showAddress((Address) data.getExtras().getSerializable("intent_address_key"));
                if (!address.getId().equals(previousAddressId)) {
                    feeList.get(0).setDeliveryPointId(null);
                    feeList.get(0).setDeliveryPointName(null);
                }
            }
        }
    }

}
