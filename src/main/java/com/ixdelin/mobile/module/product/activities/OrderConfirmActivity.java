/*
 * Drives the order confirmation screen. It turns an explicit product list, a single product or
 * cart items (fetched from the server) into ProductData and hands them to OrderFeeAdapter, which
 * supplies fee groups and fee totals; the activity shows prices, pay type, address, remarks and
 * receipt choices. The address comes from the intent, stored defaults, the last used address, or
 * the device location through the map location client and an address lookup. On submit,
 * validateOrder checks the input, submitOrders builds one Order per fee group and submitOrder
 * sends each one asynchronously. navigateAfterSubmit waits until every request has answered, then
 * opens payment, success or detail screens and lowers the cached integral and balance.
 */
package com.ixdelin.mobile.module.product.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.model.LatLng;
import com.google.gson.Gson;
import com.ixdelin.mobile.module.common.AppConfigManager;
import com.ixdelin.mobile.module.common.activities.AddAddressActivity;
import com.ixdelin.mobile.module.common.activities.AddressActivity;
import com.ixdelin.mobile.module.common.activities.PayActivity;
import com.ixdelin.mobile.module.common.api.AddressApi;
import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.models.AMEvent;
import com.ixdelin.mobile.module.common.models.Address;
import com.ixdelin.mobile.module.common.models.CachedProduct;
import com.ixdelin.mobile.module.common.models.Item;
import com.ixdelin.mobile.module.common.models.MaxResponse;
import com.ixdelin.mobile.module.common.models.Product;
import com.ixdelin.mobile.module.common.models.ProductOrderCustomAttr;
import com.ixdelin.mobile.module.common.utils.AddressCache;
import com.ixdelin.mobile.module.common.utils.CustomAttrUtils;
import com.ixdelin.mobile.module.common.utils.CustomFieldManager;
import com.ixdelin.mobile.module.common.utils.DialogUtils;
import com.ixdelin.mobile.module.common.utils.IdCardUtils;
import com.ixdelin.mobile.module.common.utils.LocalStore;
import com.ixdelin.mobile.module.common.utils.LocationUtils;
import com.ixdelin.mobile.module.common.utils.PreferenceUtils;
import com.ixdelin.mobile.module.common.utils.ScreenUtils;
import com.ixdelin.mobile.module.common.utils.ToastUtil;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.adapters.OrderFeeAdapter;
import com.ixdelin.mobile.module.product.api.ProductApi2;
import com.ixdelin.mobile.module.product.models.CartProductItem;
import com.ixdelin.mobile.module.product.models.DeliveryPoint;
import com.ixdelin.mobile.module.product.models.Order;
import com.ixdelin.mobile.module.product.models.OrderFee;
import com.ixdelin.mobile.module.product.models.ProductData;
import com.ixdelin.mobile.module.product.models.Receipt;
import com.ixdelin.mobile.module.product.models.ReqOrderFee;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import io.reactivex.functions.Consumer;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the click listener for the address, pay type, remarks, receipt and submit views
 * registered in initViews; onClick dispatches on the view id.
 */
public class OrderConfirmActivity extends BaseProductActivity implements View.OnClickListener {

    /**
     * Views
     */
    private Context context;
    private TextView priceTotalText;
    private TextView priceRealText;
    private Button submitButton;
    private TextView remarksText;
    private TextView receiptText; // 发票
    private TextView bottomAddressText;
    private View headView;
    private RecyclerView productRecyclerView;
    private RelativeLayout addressLayout;
    private TextView addressInputText;
    private TextView nameText;
    private View locationAddressDetail;
    private TextView telText;
    private TextView streetText;
    private TextView buildingText;
    private EditText streetInput;
    private EditText doorNumberInput;
    private RelativeLayout payTypeArea;
    private TextView payTypeText;
    private ImageView payTypeArrow;
    private EditText realNameInput;
    private EditText identityInput;
    private static final int REQUEST_CODE_CONFIRM_ADDRESS = 110;
    /**
     * Orders returned by successful submissions in the current attempt; cleared at the start of
     * each submitOrders run and read by navigateAfterSubmit and the payment result handler.
     */
    private ArrayList<Order> orders;
    private ArrayList<ProductData> productDataList;
    private ArrayList<CartProductItem> cartItems;
    /**
     * Per-group request settings (express type, voucher, delivery point) taken from the adapter;
     * read by the same index as the fee results and product groups.
     */
    private List<ReqOrderFee> reqOrderFees;
    private List<List<ProductData>> productDataGroups;
    private OrderFeeAdapter orderFeeAdapter;
    /**
     * Address id passed in the intent; when non-empty it overrides the stored default in
     * loadDefaultAddress.
     */
    private String passedAddressId;

    private static final int REQUEST_CHOOSE_VOUCHER = 20;
    private static final int REQUEST_CHOOSE_DELIVERY_POINT = 30;
    private static final int REQUEST_PAY = 40;
    private static final int REQUEST_ADDRESS = 10;
    private static final int REQUEST_ADD_ADDRESS = 11;
    private static final int REQUEST_CODE_RECEIPT = 200;

    /**
     * Latest fee totals from the adapter, replaced on each fee change; price labels, submitted
     * totals and the integral and balance updates read from it.
     */
    private OrderFee orderFee;
    /**
     * True when at least one product needs shipping; submit then requires an address, otherwise
     * the address block is hidden.
     */
    private boolean needPost;
    /**
     * Failed submissions in the current attempt; added to orders.size() and compared with
     * orderCount to tell when every request has answered.
     */
    private int failedCount;
    /**
     * Number of groups actually sent in the current attempt, that is those whose express value is
     * not -1.
     */
    private int orderCount;

    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = null;

    /**
     * Address used for the order and shown in the header, set through setAddress; a located
     * address may have no id until it is saved on submit.
     */
    private Address address;
    private Address selectedAddress;
    private int zoneCode;

    // 发票所需信息
    private String receiptType;
    /**
     * Receipt values returned by ReceiptActivity, null until chosen; an empty heading means orders
     * carry no receipt.
     */
    private String receiptHeading;
    private String receiptContent;
    private String receiptNumber;
    private View receiptArea;

    /**
     * True only when both online and on-delivery payment are enabled for an ordinary order; the
     * pay type dialog opens only then.
     */
    private boolean payTypeChoosable;

    /**
     * Manager for order-level custom fields; stays null when no custom attributes are configured,
     * so each use checks for null.
     */
    private CustomFieldManager customFieldManager;

    View identityLayout;
    View realNameLayout;

    /**
     * Display strings for the two pay types. The pay type label's text is the pay method state:
     * submitOrders compares it with these strings to pick pay method 4 (online) or 1 (on
     * delivery).
     */
    String payOnlineText;
    String payOnDeliveryText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loaded before the views are set up because updatePayType, the pay type dialog and
        // submitOrders compare the label text against them.
        payOnlineText = getString(R.string.activity_order_detail_pay_online);
        payOnDeliveryText = getString(R.string.activity_order_detail_pay_type_0);

        setContentView(R.layout.mproduct_activity_order_confirm);
        initData();
    }

    private void initData() {

        context = this;
        passedAddressId = getIntent().getStringExtra("passed_address_id");
        orders = new ArrayList<>();
        failedCount = 0;

        initToolbar();
        initViews();
    }

    private void initToolbar() {
        // Obtain toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.activity_order_confirm_title);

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

        productRecyclerView = (RecyclerView) findViewById(R.id.order_confirm_product);
        productRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Header section holding the address, pay type, remarks, receipt, identity and custom
        // field views; most lookups below go through it.
        headView = findViewById(R.id.head);
        addressLayout = (RelativeLayout) headView.findViewById(R.id.address_layout);
        addressInputText = (TextView) headView.findViewById(R.id.order_confirm_input_address);
        nameText = (TextView) headView.findViewById(R.id.order_confirm_name);
        telText = (TextView) headView.findViewById(R.id.order_confirm_tel);
        streetText = (TextView) headView.findViewById(R.id.order_confirm_street);

        identityLayout = headView.findViewById(R.id.order_identity);
        realNameLayout =headView.findViewById(R.id.order_real_name);

        identityInput = (EditText) headView.findViewById(R.id.et_identity);
        realNameInput = (EditText) headView.findViewById(R.id.et_real_name);

        // Real name and identity inputs appear only when the app resource enables receiver id info
        // and the user is not yet verified; values stored earlier prefill them. Later code uses
        // isShown on identityLayout to decide whether these inputs apply.
        if (getResources().getInteger(R.integer.support_receiver_id_info) == 1
                && !LocalStore.getInstance().isIdentityVerified(this)) {
            identityLayout.setVisibility(View.VISIBLE);
            realNameLayout.setVisibility(View.VISIBLE);

            Object object = LocalStore.getInstance().getValue(this, "realname");
            if (object != null && object instanceof String) {
                realNameInput.setText((String) object);
            }
            object = LocalStore.getInstance().getValue(this, "identity");
            if (object != null && object instanceof String) {
                identityInput.setText((String) object);
            }
        } else {
            identityLayout.setVisibility(View.GONE);
            realNameLayout.setVisibility(View.GONE);
        }

        bottomAddressText = (TextView) findViewById(R.id.order_confirm_bottom_address);
        // Hidden at start; the scroll listener shows it only while the header has moved and there
        // is address text to show.
        bottomAddressText.setVisibility(View.GONE);

        locationAddressDetail = findViewById(R.id.location_address_detail);
        doorNumberInput = (EditText) findViewById(R.id.door_number_input);

        productRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A non-zero top means the header has scrolled from its resting position; the
                // floating address line then shows if the address block is in use and setAddress
                // has filled in its text.
                if (headView.getTop() != 0 && addressLayout.getVisibility() != View.GONE && !TextUtils.isEmpty(bottomAddressText.getText().toString())) {
                    bottomAddressText.setVisibility(View.VISIBLE);
                } else {
                    bottomAddressText.setVisibility(View.GONE);
                }
            }
        });

        addressLayout.setOnClickListener(this);
        // Until setAddress runs, only the input prompt shows; name, phone and street stay hidden.
        addressInputText.setVisibility(View.VISIBLE);
        nameText.setVisibility(View.GONE);
        telText.setVisibility(View.GONE);
        streetText.setVisibility(View.GONE);

        payTypeArea = (RelativeLayout) headView.findViewById(R.id.order_confirm_pay_type_area);
        // With both pay options switched off in resources the pay type row is hidden and gets no
        // click listener; validateOrder then refuses any order whose real price is above zero.
        if (context.getResources().getInteger(R.integer.pay_on_delivery) == 0
                && context.getResources().getInteger(R.integer.pay_on_line) == 0) {
            payTypeArea.setVisibility(View.GONE);
        } else {
            payTypeArea.setOnClickListener(this);
        }
        payTypeText = (TextView) headView.findViewById(R.id.order_confirm_pay_type);
        payTypeArrow = (ImageView) headView.findViewById(R.id.iv_pay_type_arrow);

        remarksText = (TextView) headView.findViewById(R.id.order_confirm_remarks);
        headView.findViewById(R.id.order_confirm_remarks_rl).setOnClickListener(this);

        receiptArea = headView.findViewById(R.id.order_confirm_receipt_rl);
        receiptArea.setOnClickListener(this);
        receiptText = (TextView) headView.findViewById(R.id.order_confirm_receipt);

        priceTotalText = (TextView) findViewById(R.id.order_confirm_price_total);
        priceRealText = (TextView) findViewById(R.id.order_confirm_price_real);
        submitButton = (Button) findViewById(R.id.order_confirm_btn);
        submitButton.setOnClickListener(this);

        // 订单自定义属性
        ArrayList<ProductOrderCustomAttr> customAttrs = CustomAttrUtils.loadCustomAttrs(this);
        // The header manager is created only when custom attributes exist, and its fields are
        // bound into the header container.
        if (customAttrs != null && customAttrs.size() > 0) {
            customFieldManager = new CustomFieldManager(this);
            LinearLayout customAttrArea = (LinearLayout) headView.findViewById(R.id.ll_custom_field);
            customFieldManager.bindFields(customAttrArea, customAttrs, 0, false, false);
        }

        // Source priority: an explicit product list, then a single product, then the cart items.
        // For cart items the products are fetched first, and the adapter is set up only when that
        // request succeeds; a failure is shown and closes the screen.
        ProductData productData = null;
        try {
            productData = (ProductData) getIntent().getSerializableExtra("intent_key_product_data");
            productDataList = (ArrayList<ProductData>) getIntent().getSerializableExtra("product_data_list");
            cartItems = (ArrayList<CartProductItem>) getIntent().getSerializableExtra("cart_data");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (productDataList != null) {
            setupOrderAdapter();
        } else if (productData != null) {
            productDataList = new ArrayList<>();
            productDataList.add(productData);
            setupOrderAdapter();

        } else {
            // 根据购物车商品获取产品信息
            productDataList = new ArrayList<>();
            ArrayList<Integer> productIds = new ArrayList<>();
            // Product ids are collected without duplicates, so several cart lines for one product
            // cause a single lookup.
            for (CartProductItem item : cartItems) {
                if (!productIds.contains(item.getProductId())) {
                    productIds.add(item.getProductId());
                }
            }
            ProductApi2.getInstance().getProductsByIds(productIds, new ApiCallbacks.ApiCallback<MaxResponse<Product>>() {
                @Override
                public void onSuccess(MaxResponse<Product> responseProduct) {
                    // A null response or result list leaves the screen without an adapter; only a
                    // failure closes it.
                    if (responseProduct != null && responseProduct.getResults() != null) {
                        productDataList.clear();
                        productDataList.addAll(buildProductData(cartItems, responseProduct.getResults()));
                        // Sorting by freight id puts items with the same freight id next to each
                        // other before the adapter is built; buildProductData turns null freight
                        // ids into empty strings so compareTo never meets null.
                        Collections.sort(productDataList, new Comparator<ProductData>() {
                            @Override
                            public int compare(ProductData o1, ProductData o2) {
                                return o1.getFreightId().compareTo(o2.getFreightId());
                            }
                        });
                        setupOrderAdapter();
                    }
                }

                @Override
                public void onFail(Throwable e) {
                    // 获取产品信息失败
                    ToastUtil.showError(context, e);
                    finish();
                }
            });
        }
    }

    /**
     * Runs only when the current_location_address flag and location services are both on. With a
     * cached location it asks the address service for the address at that point; without one it
     * requests location permission, and startLocation stores a fix and calls this method again,
     * which then takes the cached-location branch.
     */
    private void locateDefaultAddress() {
        if (getResources().getBoolean(R.bool.current_location_address) && LocationUtils.isLocationEnabled(this)) {
            if (AppConfigManager.getInstance().getLocation() != null) {
                AddressApi.getInstance().getAddressByLocation(AppConfigManager.getInstance().getLocation().latitude, AppConfigManager.getInstance().getLocation().longitude, new ApiCallbacks.ApiCallback<Address>() {
                    @Override
                    public void onSuccess(Address result) {
                        // A result without a zone address is ignored apart from hiding the door
                        // number area.
                        if (!TextUtils.isEmpty(result.getZoneAddress())) {
                            address = result;
                            // No id means the located place is not a saved address: the door
                            // number area is shown, name and phone come from the local store, and
                            // the address is saved when the order is submitted.
                            if (TextUtils.isEmpty(result.getId())) {
                                locationAddressDetail.setVisibility(View.VISIBLE);
                                address.setName(LocalStore.getInstance().getUserName(OrderConfirmActivity.this));
                                address.setTel((String) LocalStore.getInstance().getValue(OrderConfirmActivity.this, "phone"));
                                address.setLatitude(result.getLatitude());
                                address.setLongitude(result.getLongitude());

                            } else {
                                // For a saved address its id is passed as the argument, so
                                // loadDefaultAddress does not fetch the address again and only
                                // restores the cached delivery point when the id equals the chosen
                                // address id.
                                loadDefaultAddress(result.getId());
                                locationAddressDetail.setVisibility(View.GONE);
                            }
                            // Called after the door number area's visibility is set, because
                            // setAddress uses that visibility to choose the street text and fill
                            // the door number.
                            setAddress(address);
                        } else {
                            locationAddressDetail.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onFail(Throwable e) {
                    }
                });
            } else {
                requestLocationPermission();
            }
        }
    }

    /**
     * 设置 订单 适配器
     */
    private void setupOrderAdapter() {
        // The adapter supplies the fee, the per-group request settings and the product groups;
        // submitOrders reads these three by the same group index.
        orderFeeAdapter = new OrderFeeAdapter(this, productDataList);
        orderFee = orderFeeAdapter.getOrderFee();
        reqOrderFees = orderFeeAdapter.getReqOrderFees();
        productDataGroups = orderFeeAdapter.getProductGroups();
        orderFeeAdapter.setOnOrderFeeChangedListener(new OrderFeeAdapter.OnOrderFeeChangedListener() {
            @Override
            public void onOrderFeeChanged(OrderFee orderFee) {
                OrderConfirmActivity.this.orderFee = orderFee;
                reqOrderFees = orderFeeAdapter.getReqOrderFees();
                updatePriceText();
                updatePayType();
            }
        });
        productRecyclerView.setAdapter(orderFeeAdapter);
        updatePriceText();
        updatePayType();

        // needPost becomes true as soon as any product needs shipping; otherwise the address block
        // is hidden and submit skips the address check.
        needPost = false;
        for (ProductData productData : productDataList) {
            if (productData.isNeedPost()) {
                needPost = true;
                break;
            }
        }
        // With current_location_address on and location services enabled, the default address
        // comes from locateDefaultAddress instead.
        if (needPost) {
            if (!getResources().getBoolean(R.bool.current_location_address) || !LocationUtils.isLocationEnabled(this))
                loadDefaultAddress(null);
        } else {
            addressLayout.setVisibility(View.GONE);
        }
        locateDefaultAddress();
        // Receipt row visibility is decided by the server setting.
        loadReceipt();
    }

    /**
     * Builds one ProductData per cart line with a matching product, comparing the product's string
     * id with the cart's numeric product id as text; a cart line whose product was not returned is
     * dropped, and output follows cart order. Cart values supply price, count, attributes and
     * offer data; the product supplies stock, limits, flags and categories.
     */
    private ArrayList<ProductData> buildProductData(List<CartProductItem> cartItemList, List<Product> products) {
        ArrayList<ProductData> productDatas = new ArrayList<>();
        for (CartProductItem cartProductItem : cartItemList) {
            for (Product product : products) {
                if (product.getId().equals(String.valueOf(cartProductItem.getProductId()))) {
                    ProductData productData = new ProductData();
                    // Cart price is the default; the presell and panic branches below may replace
                    // it.
                    productData.setPrice(cartProductItem.getPrice());

                    // 预售商品
                    if (cartProductItem.getPresellType() > 0 &&
                            cartProductItem.getPresellEndAt() > System.currentTimeMillis()) {
                        productData.setPrice(cartProductItem.getPresellPrice());
                        productData.setPresell(product.getPresell());
                    }
                    productData.setId(String.valueOf(cartProductItem.getProductId()));
                    productData.setImageUrl(cartProductItem.getProductIcon());
                    productData.setTitle(cartProductItem.getTitle());
                    productData.setUnit(cartProductItem.getUnit());
                    productData.setAttrContent(cartProductItem.getAttrText());
                    productData.setCount(cartProductItem.getCount());
                    productData.setOriginalPrice(product.getOriginalPrice());
                    productData.setValid(cartProductItem.isValid());
                    productData.setStock(product.getStock());
                    productData.setStockControl(product.getStockControl());
                    productData.setCustomAttrKey(cartProductItem.getCustomAttrKey());
                    productData.setIntegralExchangePermit(product.isIntegralExchangePermit());
                    productData.setIntegralExchangeScale(product.getIntegralExchangeScale());
                    productData.setFreightId(cartProductItem.getFreightId());
                    productData.setChecked(true);
                    productData.setNeedPost(product.isNeedPost());
                    productData.setHideBalancePay(product.isHideBalancePay());
                    productData.setSupportPrepayCard(product.isSupportPrepayCard());
                    productData.setSerialNumber(product.getSerialNumber());
                    productData.setIntegralShopFlag(product.isIntegralShopFlag());
                    productData.setIntegralShopAmount(cartProductItem.getIntegralShopAmount());
                    productData.setIntegralShopPrice(cartProductItem.getIntegralShopPrice());
                    productData.setSpecialOfferId(cartProductItem.getSpecialOfferId());
                    productData.setSpecialOfferType(cartProductItem.getSpecialOfferType());
                    productData.setMasterProduct(cartProductItem.isMasterProduct());
                    productData.setGift(cartProductItem.isGift());
                    productData.setGiftId(cartProductItem.getGiftId());

                    // Gifts always count 1 and skip panic pricing.
                    if (productData.isGift()) {
                        productData.setCount(1);
                    } else if (cartProductItem.getSpecialOfferType() != 5
                            && product.isPanicSwitch()
                            && product.getPromotionType() == 0
                            && product.getPanicStatus() != 2
                            && System.currentTimeMillis() < product.getPanicEnd()
                            && product.getPanicCount() > 0
                            && System.currentTimeMillis() > product.getPanicBegin()) {
                        productData.setPrice(product.getPanicPrice());
                        productData.setStock(product.getPanicCount());
                        productData.setStockControl(1);
                        productData.setLimitBuy(true);
                        productData.setLimitBuyNumber(product.getSingleUserLimitCount());
                        productData.setPanic(true);
                    } else {
                        productData.setPanic(false);
                        productData.setLimitBuy(product.isLimitBuy());
                        productData.setLimitBuyNumber(product.getLimitBuyNumber());
                    }
                    // Kept non-null because the caller sorts by freight id with compareTo.
                    if (productData.getFreightId() == null) {
                        productData.setFreightId("");
                    }
                    // Category names feed the comma-joined categories string in submitOrders;
                    // products without categories leave the type unset.
                    List<Product.Category> categories = product.getCategories();
                    if (categories != null && categories.size() > 0) {
                        List<String> typeList = new ArrayList<>();
                        for (Product.Category category : categories) {
                            typeList.add(category.getName());
                        }
                        productData.setType((ArrayList<String>) typeList);
                    }

                    productDatas.add(productData);
                }
            }
        }
        return productDatas;
    }

    /**
     * Shows the receipt row only when the setting's show flag is 1; a null result or a failed
     * request hides it.
     */
    private void loadReceipt() {
        ProductApi2.getInstance().getReceiptSetting(new ApiCallbacks.ApiCallback<Receipt>() {
            @Override
            public void onSuccess(Receipt result) {
                if (result != null && result.getShow() == 1) {
                    receiptArea.setVisibility(View.VISIBLE);
                } else {
                    receiptArea.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFail(Throwable e) {
                receiptArea.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Load default address
     */
    private void loadDefaultAddress(final String passedAddress) {
        // Picks the address id in this order: the intent's passed id, the stored default id, then
        // the last id saved by AddressCache after a successful order. With no user id or no
        // address id nothing happens. A null argument fetches and shows the address; a non-null
        // argument skips the fetch and restores the cached delivery point only if it equals the
        // chosen id. Example: argument 8 with chosen id 8 restores the point for 8; chosen id 5
        // does nothing.
        String userId = LocalStore.getInstance().getUserId(this);
        String addrId = LocalStore.getInstance().getDefaultAddressId(this);
        if (!TextUtils.isEmpty(passedAddressId)) {
            addrId = passedAddressId;
        }
        if (TextUtils.isEmpty(addrId)){
            addrId = AddressCache.getLastAddressId(context);
        }
        ToastUtil.log("initDefaultAddress userId / addrId : " + userId + " / " + addrId);
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(addrId))
            return;

        if (passedAddress == null){
            // Get default address
            AddressApi.getInstance().getAddress(userId, addrId, new ApiCallbacks.ApiCallback<Address>() {
                @Override
                public void onSuccess(Address result) {
                    setAddress(result);
                }

                @Override
                public void onFail(Throwable e) {
                    // A failed fetch is only logged, so the header keeps the prompt to enter an
                    // address.
                    ToastUtil.log("getAddress throwable : " + e.getMessage());
                }
            });
        }

        // Get default delivery point if default address not changed
        if (passedAddress != null && passedAddress.equals(addrId)) {
            loadDeliveryPoint(addrId);
        }
    }

    /**
     * Looks up the delivery point cached for this address after an earlier order and, if the
     * server returns it, sets it on every group's request and refreshes the adapter.
     */
    private void loadDeliveryPoint(String addressId) {
        String deliveryPointId = AddressCache.getDeliveryPointId(context, addressId);
        if (TextUtils.isEmpty(deliveryPointId))
            return;
        ProductApi2.getInstance().getDeliveryPoint(deliveryPointId, new ApiCallbacks.ApiCallback<DeliveryPoint>() {
            @Override
            public void onSuccess(DeliveryPoint result) {
                if (result != null) {
                    for (ReqOrderFee item : reqOrderFees) {
                        item.setDeliveryPointId(result.getObjectId());
                        item.setDeliveryPointName(result.getName());
                        orderFeeAdapter.refresh();
                    }
                }
            }

            @Override
            public void onFail(Throwable e) {

            }
        });
    }

    /**
     * 更新支付方式
     */
    private void updatePayType() {
        // Nothing is done for an empty product list, since the checks below read the first item.
        if (productDataList.isEmpty())
            return;
        // Reset on every call; only the branch with both pay options enabled sets it back to true
        // and shows the arrow.
        payTypeChoosable = false;

        payTypeArrow.setVisibility(View.GONE);

        // 预售商品 且处于预售阶段，只能在线支付
        long nowTime = System.currentTimeMillis();
        boolean isPresell = false;

        // The loop stops at the first item of presell type 1 whose start has passed and whose end
        // is still ahead, so isPresell is true if any item is in an active presell window.
        for (int i = 0; i < productDataList.size(); i++) {
            isPresell = productDataList.get(i).getPresell() != null
                    && productDataList.get(i).getPresell().getPresellType() == 1
                    && productDataList.get(i).getPresell().getPresellStartAt() < nowTime
                    && productDataList.get(i).getPresell().getPresellEndAt() > nowTime;

            if (isPresell) {
                break;
            }
        }
        // The first condition holds for an ordinary order (first item with group id 0, not an
        // integral shop item, no active presell) or whenever online pay is not enabled. Otherwise
        // a group, integral shop or active presell order with online pay enabled gets online pay
        // only; for example group id 3 with pay_on_line 1 shows online pay with no arrow.
        if ((productDataList.get(0).getGroupId() == 0 && !productDataList.get(0).isIntegralShopFlag() && !isPresell)
                || getResources().getInteger(R.integer.pay_on_line) != 1) {
            for (ProductData productData : productDataList) {
                // Any item with presell data, active or not, also forces the online label here.
                if (productData.getPresell() != null) {
                    payTypeText.setText(payOnlineText);
                    return;
                }
            }
            if (getResources().getInteger(R.integer.pay_on_line) == 1) {
                if (getResources().getInteger(R.integer.pay_on_delivery) == 1) {
                    payTypeChoosable = true;
                    payTypeArrow.setVisibility(View.VISIBLE);
                    // The saved pay_type preference written by the pay type dialog preselects the
                    // label: 4 shows online, 1 shows on delivery, anything else such as the -1
                    // default shows the choose prompt, which validateOrder refuses.
                    if (PreferenceUtils.getInt(context, "product_pay_file", "pay_type", -1) == 4) {
                        payTypeText.setText(payOnlineText);
                    } else if (PreferenceUtils.getInt(context, "product_pay_file", "pay_type", -1) == 1) {
                        payTypeText.setText(payOnDeliveryText);
                    } else {
                        payTypeText.setText(R.string.activity_order_confirm_pay_choose);
                    }
                } else {
                    payTypeText.setText(payOnlineText);
                }
            } else {
                // With online and on-delivery payment both off, the label keeps its existing text.
                if (getResources().getInteger(R.integer.pay_on_delivery) == 1) {
                    payTypeText.setText(payOnDeliveryText);
                }
            }
        } else {
            payTypeText.setText(payOnlineText);
        }
    }

    /**
     * 更新价格
     */
    private void updatePriceText() {
        // The total price is struck through next to the real price.
        if (productDataList.isEmpty())
            return;

        // The real price is formatted, its money unit replaced, then coloured from the unformatted
        // template's length minus 7 to the end of the string.
        String priceRealStr = String.format(getString(R.string.activity_order_confirm_real_price), ScreenUtils.formatPrice(orderFee.getTotalRealPrice()));
        priceRealStr = ScreenUtils.replaceMoneyUnit(context, priceRealStr);

        int textHightLightColor = getResources().getColor(R.color.text_color_high_light);
        SpannableString priceRealSpan = new SpannableString(priceRealStr);
        priceRealSpan.setSpan(new ForegroundColorSpan(textHightLightColor), getString(R.string.activity_order_confirm_real_price).length() - 7, priceRealStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        priceRealText.setText(priceRealSpan);
        ScreenUtils.highlightPrice(priceRealText);

        priceTotalText.setText(String.format(getString(R.string.activity_order_confirm_total_price), ScreenUtils.formatPrice(orderFee.getTotalPrice())));
        ScreenUtils.highlightPrice(priceTotalText);
        priceTotalText.setPaintFlags(priceTotalText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.address_layout) {
            // The stored addressIds value decides the target: a non-empty JSONArray means saved
            // addresses exist, so the chooser opens with the current address marked; any other
            // value opens the add-address form prefilled with the current address, which may be
            // null.
            Object ret = LocalStore.getInstance().getValue(this, "addressIds");
            JSONArray array = null;
            if (ret instanceof JSONArray) {
                array = (JSONArray) ret;
            }
            // Jump to address activity
            if ((array != null) && array.length() > 0) {
                Intent intent = new Intent(this, AddressActivity.class);
                intent.putExtra("intent_choose_key", true);
                intent.putExtra("intent_show_selected", true);
                if (address != null) {
                    intent.putExtra("intent_selected_address_id", address.getId());
                }
                startActivityForResult(intent, REQUEST_ADDRESS);
            } else {
                Intent intent = new Intent(this, AddAddressActivity.class);
                intent.putExtra("INTENT_KEY_SHOW_SAVE_AND_USE", true);
                intent.putExtra("intent_address_key", address);
                startActivityForResult(intent, REQUEST_ADD_ADDRESS);
            }

        } else if (v.getId() == R.id.order_confirm_pay_type_area) {
            // The dialog opens only when updatePayType found both pay options enabled.
            if (!payTypeChoosable)
                return;
            // The current label decides the preselected row, index 1 for online and 0 for on
            // delivery. The choice is saved as pay_type 4 or 1, the same values updatePayType
            // reads, so it carries over to later orders.
            boolean checked = payTypeText.getText().toString().equals(payOnlineText);
            final CharSequence[] items = {payOnDeliveryText, payOnlineText};
            AlertDialog choosePayTypeDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                    .setTitle(R.string.activity_order_confirm_pay_choose)
                    .setSingleChoiceItems(items, checked ? 1 : 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                payTypeText.setText(payOnDeliveryText);
                                PreferenceUtils.putInt(context, "product_pay_file", "pay_type", 1);
                            } else {
                                payTypeText.setText(payOnlineText);
                                PreferenceUtils.putInt(context, "product_pay_file", "pay_type", 4);
                            }
                            dialog.dismiss();
                        }
                    }).create();
            choosePayTypeDialog.show();

        } else if (v.getId() == R.id.order_confirm_remarks_rl) {
            String content = "";
            // The hint text stands for empty remarks, so it is not passed into the dialog as
            // existing content; submitOrders applies the same check.
            if (!remarksText.getText().toString().equals(getString(R.string.activity_order_confirm_remarks_hint)))
                content = remarksText.getText().toString();
            DialogUtils.showInputDialog(this, getString(R.string.remarks_dialog_title),
                    getString(R.string.remarks_dialog_hint),
                    content,
                    new DialogUtils.InputCallback() {
                        @Override
                        public void onInput(String remarks) {
                            remarksText.setText(remarks);
                        }

                        @Override
                        public void onCancel() {
                        }
                    });

        } else if (v.getId() == R.id.order_confirm_receipt_rl) {
            Intent intent = new Intent(context, ReceiptActivity.class);
            // Receipt values go out in the order type, heading, content, number; the result
            // handler reads them back by the same positions.
            intent.putExtra("receipt", new String[]{receiptType, receiptHeading, receiptContent, receiptNumber});
            startActivityForResult(intent, REQUEST_CODE_RECEIPT);

        } else if (v.getId() == R.id.order_confirm_btn) {
            // Orders that need shipping cannot go out without an address; those that do not need
            // shipping go on with no address.
            if (needPost && address == null) {
                ToastUtil.show(this, R.string.activity_order_confirm_no_address);
            } else {
                // In location-detail mode the address is validated, takes the door number input and
                // is saved first (added when it has no id, updated otherwise). A new id is read from
                // the response's "id" field, then submitOrders runs and validates again.
                if (locationAddressDetail.getVisibility() == View.VISIBLE) {
                    if (!validateOrder())
                        return;
                    address.setStreetNum(doorNumberInput.getText().toString().trim());
                    String userId = LocalStore.getInstance().getUserId(this);
                    ApiCallbacks.ApiCallback receiveAddressCallback = new ApiCallbacks.ApiCallback<ResponseBody>() {
                        @Override
                        public void onSuccess(ResponseBody responseBody) {
                            try {
                                if (TextUtils.isEmpty(address.getId())) {
                                    // Parse errors are only printed; submitOrders still runs
                                    // afterwards.
                                    JSONObject jsonObject = new JSONObject(new String(responseBody.bytes()));
                                    address.setId(jsonObject.getString("id"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            submitOrders();
                        }

                        @Override
                        public void onFail(Throwable e) {
                            // When saving the address fails the error is shown and nothing is
                            // submitted.
                            ToastUtil.showError(context, e);
                        }
                    };
                    if (address == null || TextUtils.isEmpty(address.getId())) {
                        AddressApi.getInstance().addAddress(userId, address, receiveAddressCallback);
                    } else {
                        AddressApi.getInstance().updateAddress(userId, address, receiveAddressCallback);
                    }
                } else {
                    submitOrders();
                }
            }
        }
    }

    /**
     * Non-cancellable notice shown when the real name or identity number is empty.
     */
    private void showIdentityNotice() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.text_notice)
                .setMessage(R.string.text_order_identity_number_detail_extra)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * 验证订单
     */
    private boolean validateOrder() {
        // Checks run in this order and stop at the first failure: identity inputs when shown, a
        // chosen pay type, header custom fields, per-product custom fields, a zero real price when
        // no pay option exists, and a delivery point for each group using express type 5. Only the
        // pay type and no-pay-option failures re-enable the submit button.
        if (identityLayout.isShown()) {
            String name = realNameInput.getText().toString().trim();
            if (TextUtils.isEmpty(name)) {
                showIdentityNotice();
                return false;
            }
            String identity = identityInput.getText().toString().trim();
            if (TextUtils.isEmpty(identity)) {
                showIdentityNotice();
                return false;
            } else {
                // A non-empty identity number must also pass IdCardUtils.isValid.
                if (!IdCardUtils.isValid(identity)) {
                    ToastUtil.show(this, getString(R.string.text_indentity_number_error));
                    return false;
                }
            }
        }

        if (payTypeText.getText().toString().equals(getString(R.string.activity_order_confirm_pay_choose))) {
            ToastUtil.show(this, R.string.activity_order_confirm_no_pay_chose);
            submitButton.setEnabled(true);
            return false;
        }

        // 自定义属性验证
        if (customFieldManager != null && !customFieldManager.validate(this))
            return false;

        // Per-product managers come from the adapter's map; the loop stops at the first one that
        // fails validation.
        HashMap<String, CustomFieldManager> customFieldManagerHashMap = orderFeeAdapter.getCustomFieldManagers();
        if (customFieldManagerHashMap != null && customFieldManagerHashMap.size() > 0) {
            boolean valid = true;
            Iterator iterator = customFieldManagerHashMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                CustomFieldManager customFieldManager = (CustomFieldManager) entry.getValue();
                if (!customFieldManager.validate(this)) {
                    valid = false;
                    break;
                }
            }
            if (!valid) {
                return false;
            }
        }

        // When neither online nor on-delivery payment is enabled, only a real price of 0 passes; a
        // real price of 1 is refused with a toast.
        if (context.getResources().getInteger(R.integer.pay_on_delivery) == 0
                && context.getResources().getInteger(R.integer.pay_on_line) == 0
                && orderFee.getTotalRealPrice() > 0) {
            ToastUtil.show(this, R.string.activity_order_confirm_toast_integral);
            submitButton.setEnabled(true);
            return false;
        }
        for (ReqOrderFee reqOrderFee : reqOrderFees) {
            // 自提点为空时的提醒
            if (reqOrderFee.getExpress() == 5 && TextUtils.isEmpty(reqOrderFee.getDeliveryPointId())) {
                ToastUtil.show(this, R.string.activity_order_confirm_toast_self_fetch);
                return false;
            }
        }

        return true;
    }

    /**
     * Builds and sends one Order per fee result index, skipping groups with express -1. The same
     * index reads orderFee's item results, reqOrderFees and productDataGroups, so the three lists
     * must stay in matching group order. Counters and the order list are reset before any request
     * is sent, so navigateAfterSubmit compares against this attempt only.
     */
    private void submitOrders() {
        if (!validateOrder())
            return;

        orders.clear();
        orderCount = 0;
        failedCount = 0;
        // orderCount is fixed before sending; express values 0, -1 and 5 give orderCount 2, and
        // navigateAfterSubmit acts once two answers have arrived.
        for (int i = 0; i < orderFee.getItemsResult().size(); i++) {
            if (reqOrderFees.get(i).getExpress() != -1)
                orderCount++;
        }
        for (int i = 0; i < orderFee.getItemsResult().size(); i++) {
            Order order = new Order();

            final OrderFee.ItemsResult itemsResult = orderFee.getItemsResult().get(i);
            order.setIntegral(itemsResult.getMaxIntegral());

            order.setExpress(reqOrderFees.get(i).getExpress());

            // 实名制
            if (identityLayout.isShown()) {
                order.setPayerRealname(realNameInput.getText().toString());
                order.setPayerIdentity(identityInput.getText().toString());
            }

            // Express -10 is sent as 0, and -1 skips the group without sending it.
            if (order.getExpress() == -10) {
                order.setExpress(0);
            } else if (order.getExpress() == -1){
                continue;
            }
            // The delivery point id is sent only for express type 5.
            if (order.getExpress() == 5)
                order.setDeliveryPointId(reqOrderFees.get(i).getDeliveryPointId());

            order.setVoucherId(reqOrderFees.get(i).getVoucherId());
            // The total is the whole fee's real price, not the group's; integral, balance and
            // prepay card amounts come from this group's item result.
            order.setTotal(orderFee.getTotalRealPrice());
            order.setBalanceFee(itemsResult.getMaxBalance());
            order.setPrepayCardConsumeFee(itemsResult.getMaxPrepay());
            if (customFieldManager != null) {
                // Header custom fields are attached to every order.
                order.setCustomFields(customFieldManager.collectFields());
            }
            ArrayList<Item> items = new ArrayList<>();
            boolean orderNeedPost = false;
            for (int j = 0; j < productDataGroups.get(i).size(); j++) {
                ProductData productData = productDataGroups.get(i).get(j);
                Item item = new Item();
                item.setTitle(productData.getTitle());
                // Product ids are held as strings and must parse as integers here.
                item.setProductId(Integer.parseInt(productData.getId()));
                item.setCount(productData.getCount());
                item.setPrice(productData.getPrice());
                item.setPanic(productData.isPanic());
                item.setCustomAttrKey(productData.getCustomAttrKey());
                item.setCustomAttrInfo(productData.getAttrContent());
                item.setGroupId(productData.getGroupId());
                item.setSerialNumber(productData.getSerialNumber());
                item.setIntegralShopAmount(productData.getIntegralShopAmount());

                // Integral shop items use the integral shop price instead of the normal price.
                if (productData.isIntegralShopFlag())
                    item.setPrice(productData.getIntegralShopPrice());

                // Presell type is copied to the item and to the order; with several presell items
                // the last one's type stays on the order.
                if (productData.getPresell() != null) {
                    item.setPresellType(productData.getPresell().getPresellType());
                    order.setPresellType(productData.getPresell().getPresellType());
                }
                // 特惠
                item.setSpecialOfferId(productData.getSpecialOfferId());
                item.setSpecialOfferType(productData.getSpecialOfferType());

                // Special offer type 5 is never sent as panic, matching buildProductData, which
                // skips panic pricing for it.
                if (item.getSpecialOfferType() == 5) {
                    item.setPanic(false);
                }
                item.setMasterProduct(productData.isMasterProduct());
                item.setGift(productData.isGift());
                // Gifts are sent at price 0 with their gift id.
                if (productData.isGift()) {
                    item.setPrice(0L);
                    item.setGiftId(productData.getGiftId());
                }
                // A type list of A, B and C gives categories A,B,C; no type list gives an empty
                // string.
                String categories = "";
                //存储产品分类名称，多个之间使用','号分隔
                if (productData.getType() != null) {
                    for (int k = 0; k < productData.getType().size(); k++) {
                        categories += productData.getType().get(k);
                        if (k < productData.getType().size() - 1) {
                            categories += ",";
                        }
                    }
                }
                item.setCategories(categories);
                // Invalid items are left out of the order but still mark it as needing shipping.
                if (productData.isValid())
                    items.add(item);
                if (productData.isNeedPost())
                    orderNeedPost = true;

                // 有添加自定义属性
                HashMap<String, CustomFieldManager> customFieldManagerHashMap = orderFeeAdapter.getCustomFieldManagers();
                // A product with id 12 and attribute key red gives the key 12red, which is looked
                // up in the adapter's manager map.
                String key = productData.getId() + productData.getCustomAttrKey();
                if (customFieldManagerHashMap != null && customFieldManagerHashMap.size() > 0
                        && customFieldManagerHashMap.containsKey(key)) {
                    item.setProductCustom(new Gson().toJson(customFieldManagerHashMap.get(key).collectFields()));
                }
            }
            order.setItems(items);
            // The integral shop flag comes from the first item of the first group and is applied
            // to every order.
            if (productDataGroups.size() > 0 && productDataGroups.get(0).size() > 0)
                order.setIntegralShopFlag(productDataGroups.get(0).get(0).isIntegralShopFlag());
            order.setRemarks((remarksText.getText().toString().equals(getString(R.string.activity_order_confirm_remarks_hint))) ? "" : remarksText.getText().toString());

            // 存储发票
            if (!TextUtils.isEmpty(receiptHeading)) {
                order.setReceiptType(receiptType);
                order.setReceiptContent(receiptContent);
                order.setReceiptHeading(receiptHeading);
                order.setReceiptNumber(receiptNumber);
                PreferenceUtils.putString(this, "", "receipt_heading", receiptHeading);
            } else {
                order.setReceiptType("");
                order.setReceiptContent("");
                order.setReceiptHeading("");
            }
            // 支付方式
            if (payTypeText.getText().toString().equals(payOnlineText)) {
                order.setPayMethod(4);
            } else if (payTypeText.getText().toString().equals(payOnDeliveryText)) {
                order.setPayMethod(1);
            }
            // Status 1 when the method is not on delivery and the total price is non-zero,
            // otherwise status 2; online pay with a total of 0 gives status 2.
            if (order.getPayMethod() != 1 && orderFee.getTotalPrice() != 0) {
                order.setOrderStatus(1);
            } else {
                order.setOrderStatus(2);
            }
            // 地址
            if (address != null && orderNeedPost) {
                order.setReceiverAddressId(Integer.parseInt(address.getId()));
                order.setZoneCode(address.getZoneCode());
            }
            // 提交
            submitOrder(order);
        }
        // No sendable group means nothing was submitted and the user is told the address is not
        // supported; otherwise the button stays disabled until a failure re-enables it or the
        // screen closes.
        if (orderCount == 0) {
            ToastUtil.show(this, R.string.mproduct_activity_detail_address_choose_not_support);
        } else {
            submitButton.setEnabled(false);
            submitButton.setText(R.string.activity_order_confirm_committing);
        }
        // After a submit with identity inputs shown, the user info in the local store is
        // refreshed.
        if (identityLayout.isShown()) {
            LocalStore.getInstance().refreshUserInfo(this);
        }
    }

    /**
     * Caches each submitted item's product id and attribute key through AppConfigManager; an order
     * without items caches nothing.
     */
    private void cacheOrderProducts(Order order) {
        final ArrayList<Item> items = order.getItems();
        if (items == null || items.isEmpty())
            return;
        for (Item item : items) {
            CachedProduct cachedProduct = new CachedProduct();
            cachedProduct.setProductId(item.getProductId());
            cachedProduct.setCustomAttrKey(item.getCustomAttrKey());
            AppConfigManager.getInstance().cacheProduct(cachedProduct);
        }
    }

    /**
     * 提交订单
     *
     * @param order order to submit
     */
    private void submitOrder(Order order) {
        final String userId = LocalStore.getInstance().getUserId(this);
        ApiCallbacks.ApiCallback<Order> apiCallback = new ApiCallbacks.ApiCallback<Order>() {
            @Override
            public void onSuccess(Order result) {
                // A success without an order id is treated as an error and closes the screen.
                if (result.getId() == null) {
                    ToastUtil.show(OrderConfirmActivity.this, R.string.toast_submit_order_error);
                    finish();
                } else {
                    // The address id and the returned delivery point are cached so the next
                    // confirmation can start from them through loadDefaultAddress and
                    // loadDeliveryPoint.
                    if (address != null && !TextUtils.isEmpty(address.getId())) {
                        AddressCache.saveLastAddressId(context, address.getId());
                        if (!TextUtils.isEmpty(result.getDeliveryPointId())) {
                            AddressCache.saveDeliveryPointId(context, address.getId(), result.getDeliveryPointId());
                        }
                    }

                    orders.add(result);
                    cacheOrderProducts(result);
                    navigateAfterSubmit();
                }
            }

            @Override
            public void onFail(Throwable e) {
                // A failure re-enables the button and counts toward the total, so
                // navigateAfterSubmit can still finish when other orders succeeded.
                ToastUtil.showError(OrderConfirmActivity.this, e);
                submitButton.setEnabled(true);
                submitButton.setText(R.string.activity_order_confirm_commit);
                failedCount++;
                navigateAfterSubmit();
            }
        };

        // The first product's group id picks the endpoint for every order: 0 uses the normal
        // submit, any other value the group order submit.
        if (productDataList.get(0).getGroupId() == 0)
            ProductApi2.getInstance().submitOrder(userId, order, apiCallback);
        else
            ProductApi2.getInstance().submitGroupOrder(userId, order, apiCallback);
    }

    /**
     * Called after each response. It waits until successes plus failures equal orderCount and does
     * nothing while no order has succeeded. Example: orderCount 3 with two successes and one
     * failure proceeds on the third answer; with three failures the list stays empty and the
     * screen stays open for another try.
     */
    private void navigateAfterSubmit() {
        if (orders.size() == 0)
            return;

        if (orders.size() + failedCount == orderCount) {
            boolean awaitingPayResult = true;
            // Single order: go to payment, success or detail page
            if (orderCount == 1 && orders.size() == 1) {
                final Order order = orders.get(0);
                if (order.getPayMethod() == 4) {
                    if (order.getPayPrice() != 0) {
                        Intent intent = new Intent(this, PayActivity.class);
                        intent.putExtra("orderId", order.getId());
                        intent.putExtra("bilNum", order.getBillNum());
                        intent.putExtra("order_price", order.getPayPrice());
                        String title = "";
                        for (Item item : order.getItems()) {
                            // Each item adds its title, a space, the formatted count text and a
                            // comma, so every part ends with a comma; the unit word is then
                            // replaced.
                            title += item.getTitle() + " " + String.format(getString(R.string.activity_my_order_product_pay), item.getCount()) + ",";
                        }
                        intent.putExtra("order_subject", ScreenUtils.replaceUnit(context, title, context.getString(R.string.productUnit)));
                        // payType 5 for group orders, whose first item has a group id above 0,
                        // otherwise 0.
                        if (order.getItems().get(0).getGroupId() > 0) {
                            intent.putExtra("payType", 5);
                        } else {
                            intent.putExtra("payType", 0);
                        }
                        startActivityForResult(intent, REQUEST_PAY);
                    } else {
                        Intent intent = new Intent(this, PaySuccessActivity.class);
                        intent.putExtra("order", order);
                        startActivity(intent);
                        awaitingPayResult = false;
                    }

                } else {
                    Intent intent = new Intent(context, OrderDetailActivity.class);
                    intent.putExtra("id", order.getId());
                    intent.putExtra("check_prize", true);
                    startActivity(intent);
                    awaitingPayResult = false;
                }
            } else {
                // Several orders: the success page opens only when every order has status 2 and
                // pay method 4; otherwise the submitted-orders list opens. This branch also runs
                // when some orders failed.
                boolean allPaidOnline = true;
                for (Order order : orders) {
                    if (!(order.getOrderStatus() == 2 && order.getPayMethod() == 4)) {
                        allPaidOnline = false;
                    }
                }
                if (allPaidOnline) {
                    Intent intent = new Intent(this, PaySuccessActivity.class);
                    intent.putExtra("orders", orders);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, OrderSubmittedActivity.class);
                    intent.putExtra("order_list", orders);
                    intent.putExtra("check_prize", true);
                    startActivity(intent);
                }
                awaitingPayResult = false;
            }

            // Local integral and balance are lowered by what the fee used across all groups.
            // Example: total integral 500 with group maxima 100 and 50 stores 350; a stored
            // balance of 2000 minus 300 used stores 1700, and a negative result is stored as 0.
            int useIntegral = 0;
            int useBalance = 0;
            for (OrderFee.ItemsResult result : orderFee.getItemsResult()) {
                useIntegral += result.getMaxIntegral();
                useBalance += result.getMaxBalance();
            }

            // 重新存储积分
            LocalStore.getInstance().putValue(context, "integral", orderFee.getTotalIntegral() - useIntegral);

            // 重新存储账户余额
            long balance = getBalance() - useBalance;
            if (balance < 0) {
                balance = 0;
            }
            LocalStore.getInstance().putValue(context, "balance", balance);

            // While PayActivity is open the screen stays, so onActivityResult can handle the
            // payment result.
            if (awaitingPayResult)
                return;

            finish();
        }
    }

    /**
     * Returns 0 unless balance support is enabled and the user id is non-empty; a stored Long or
     * Integer is widened, and any other stored value is cast through double and truncated.
     */
    private long getBalance() {
        long balance = 0L;
        if (context.getResources().getInteger(R.integer.balance_available) == 1
                && !TextUtils.isEmpty(LocalStore.getInstance().getUserId(context))) {
            Object ret = LocalStore.getInstance().getValue(context, "balance");
            if (ret != null) {
                if (ret instanceof Long) {
                    balance = (long) ret;
                } else if (ret instanceof Integer) {
                    balance = (long) ((int) ret);
                } else {
                    balance = (long) ((double) ret);
                }
            }
        }
        return balance;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The outer switch is on the result code: every handled request needs RESULT_OK, and a
        // non-OK result matters only for payment, where it closes the screen.
        switch (resultCode) {
            case RESULT_OK:
                int position;
                switch (requestCode) {
                    case REQUEST_ADDRESS:
                    case REQUEST_ADD_ADDRESS:
                        if (data.getExtras() != null) {
                            // A change of address id clears the delivery point of every group; a
                            // previous null address always counts as a change, because equals with
                            // null is false.
                            String oldAddressId = null;
                            if (address != null)
                                oldAddressId = address.getId();

                            setAddress((Address) data.getExtras().getSerializable("intent_address_key"));

                            // 地址变化时清空自提点
                            if (!address.getId().equals(oldAddressId)) {
                                for (int i = 0; i < orderFeeAdapter.getProductGroups().size(); i++) {
                                    orderFeeAdapter.setDeliveryPoint(null, i);
                                }
                            }
                        }
                        break;

                    case REQUEST_CODE_CONFIRM_ADDRESS:
                        if (data.getExtras() != null) {
                            selectedAddress = (Address) data.getSerializableExtra("address");
                            if (selectedAddress != null) {
                                buildingText.setText(selectedAddress.getBuilding());
                                streetInput.setText(selectedAddress.getStreet());
                                zoneCode = selectedAddress.getZoneCode();
                                orderFeeAdapter.setAddress(selectedAddress);
                            }
                        }
                        break;

                    case REQUEST_CHOOSE_VOUCHER:
                        String id = data.getStringExtra("voucherId");
                        // The result carries the group position, defaulting to 0 when missing.
                        position = data.getIntExtra("position", 0);

                        orderFeeAdapter.setVoucher(id, position);
                        break;

                    case REQUEST_CHOOSE_DELIVERY_POINT:
                        DeliveryPoint deliveryPoint = (DeliveryPoint) data.getSerializableExtra("point");
                        position = data.getIntExtra("orderPosition", 0);

                        orderFeeAdapter.setDeliveryPoint(deliveryPoint, position);
                        break;

                    case REQUEST_PAY:
                        // After payment the first order is shown on the success page and the
                        // screen closes; with no order nothing happens.
                        if (orders == null || orders.size() == 0 || orders.get(0) == null)
                            return;
                        Order order = orders.get(0);
                        Intent intent = new Intent(this, PaySuccessActivity.class);
                        intent.putExtra("order", order);
                        startActivity(intent);
                        finish();
                        break;
                    case REQUEST_CODE_RECEIPT:
                        String[] receipt = data.getStringArrayExtra("receipt");
                        // Positions follow the array sent from onClick: 0 type, 1 heading, 2
                        // content, 3 number. A null or empty array clears all receipt values and
                        // restores the hint.
                        if (receipt != null && receipt.length > 0) {
                            receiptType = receipt[0];
                            receiptContent = receipt[2];
                            receiptHeading = receipt[1];
                            receiptNumber = receipt[3];
                            receiptText.setText(receiptHeading);
                        } else {
                            receiptType = null;
                            receiptContent = null;
                            receiptHeading = null;
                            receiptNumber = null;
                            receiptText.setText(getString(R.string.activity_order_confirm_receipt_hint));
                        }
                        break;
                    default:
                        // Other request codes go to the header custom field manager when one
                        // exists.
                        if (customFieldManager != null) {
                            customFieldManager.handleActivityResult(requestCode, resultCode, data);
                        }
                }
                break;
            default:
                if (requestCode == REQUEST_PAY)
                    finish();
        }
    }

    /**
     * Shows the address in the header, the floating bottom line and the adapter; the argument must
     * not be null. In door number mode the street omits the door and the door number goes into the
     * editable input.
     */
    private void setAddress(Address result) {
        address = result;
        addressInputText.setVisibility(View.GONE);
        nameText.setVisibility(View.VISIBLE);
        telText.setVisibility(View.VISIBLE);
        streetText.setVisibility(View.VISIBLE);
        nameText.setText(address.getName());
        telText.setText(address.getTel());
        streetText.setText(address.getDetailAddress());

        bottomAddressText.setText(String.format(getString(R.string.order_bottom_address), address.getDetailAddress()));
        orderFeeAdapter.setAddress(address);

        if (locationAddressDetail.getVisibility() == View.VISIBLE) {
            streetText.setText(address.getDetailAddressWithOutDoor());
            doorNumberInput.setText(address.getStreetNum());
        } else {
            streetText.setText(address.getDetailAddress());
        }
    }

    /**
     * Asks for fine location; when granted, startLocation gets a fix, otherwise a sticky
     * LocateFail event is posted on the default EventBus.
     */
    @SuppressLint("CheckResult")
    private void requestLocationPermission() {
        RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions
                .request(new String[]{"android.permission.ACCESS_FINE_LOCATION"})
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) throws Exception {
                        ToastUtil.log("RxPermissions granted " + granted);
                        if (granted) {
                            startLocation();
                        } else {
                            EventBus.getDefault().postSticky(new AMEvent.LocateFail());
                        }
                    }
                });
    }

    /**
     * Requests one fresh fix with address data. On success the position is stored in
     * AppConfigManager and locateDefaultAddress runs again, now with a location; on error the code
     * and info are logged and the info is shown in a dialog.
     */
    private void startLocation() {
        //初始化定位参数
        locationOption = new AMapLocationClientOption();
        locationOption.setOnceLocation(true);
        locationOption.setOnceLocationLatest(true);
        //设置是否返回地址信息（默认返回地址信息）
        locationOption.setNeedAddress(true);
        locationClient = new AMapLocationClient(getApplicationContext());
        locationClient.setLocationOption(locationOption);
        locationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation amapLocation) {
                ToastUtil.log("onLocationChanged : " + amapLocation);
                if (amapLocation != null) {
                    if (amapLocation.getErrorCode() == 0) {
                        //可在其中解析amapLocation获取相应内容。
                        double latitude = amapLocation.getLatitude();
                        double longitude = amapLocation.getLongitude();
                        LatLng latLng = new LatLng(latitude, longitude);
                        AppConfigManager.getInstance().setLocation(latLng);
                        locateDefaultAddress();
                    } else {
                        //定位失败,记录错误信息
                        ToastUtil.log("location Error, ErrCode:"
                                + amapLocation.getErrorCode() + ", errInfo:"
                                + amapLocation.getErrorInfo());
                        DialogUtils.showMessageDialog(OrderConfirmActivity.this, amapLocation.getErrorInfo(), true);
                    }
                }
            }
        });
        locationClient.startLocation();
    }
}
