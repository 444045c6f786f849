/*
 * The constructor groups the products by freight id in first-seen order. It then builds one
 * request per group, shows a local estimate, and starts three server calls: a freight template for
 * each posted group, the order fields of all products, and the first price. Four lists
 * (productGroups, reqOrderFees, freights and groupModes) are indexed by group and filled together
 * only in the constructor, so their sizes match. Setters and the row's controls edit the stored
 * ReqOrderFee objects in place, then call refresh or requestFee; onBindViewHolder only reads those
 * requests together with the latest OrderFee. The voucher and pickup-point screens are started for
 * a result on the activity with the group index as an extra, and setVoucher and setDeliveryPoint
 * take the chosen value back by that index.
 */
package com.ixdelin.mobile.module.product.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.models.Address;
import com.ixdelin.mobile.module.common.models.Freight;
import com.ixdelin.mobile.module.common.models.FreightMode;
import com.ixdelin.mobile.module.common.models.ProductCustomData;
import com.ixdelin.mobile.module.common.models.ProductOrderCustomAttr;
import com.ixdelin.mobile.module.common.utils.CustomFieldManager;
import com.ixdelin.mobile.module.common.utils.ExpressUtils;
import com.ixdelin.mobile.module.common.utils.ImageLoader;
import com.ixdelin.mobile.module.common.utils.LocalStore;
import com.ixdelin.mobile.module.common.utils.ScreenUtils;
import com.ixdelin.mobile.module.common.utils.ToastUtil;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.activities.DeliveryPointActivity;
import com.ixdelin.mobile.module.product.activities.OrderVoucherListActivity;
import com.ixdelin.mobile.module.product.api.ProductApi2;
import com.ixdelin.mobile.module.product.models.DeliveryPoint;
import com.ixdelin.mobile.module.product.models.OrderFee;
import com.ixdelin.mobile.module.product.models.ProductData;
import com.ixdelin.mobile.module.product.models.ReqOrderFee;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The order confirmation's groups, one row per freight template (products that ship together):
 * their products (with the order fields a product asks for), the delivery mode and pickup point,
 * the freight, member discount, voucher, points, balance and prepay card of the group, and its
 * subtotal. Every change re-prices all groups on the server (orders/calc_fee); the answer replaces
 * getOrderFee() and goes to the listener. Index i of getProductGroups(), getReqOrderFees() and
 * getOrderFee().getItemsResult() is the same group.
 * <p>
 * Express codes in a request: a delivery mode of the template (0 express, 5 self pickup, ...),
 * -1 when the template does not serve the address's zone, -10 while the group has no template and
 * -2 when no product of the group is posted; -10 and -2 are sent as 0.
 */
public class OrderFeeAdapter extends RecyclerView.Adapter<OrderFeeAdapter.ViewHolder> {
    /**
     * Request codes for the activity's startActivityForResult. The group index travels in the
     * intent as "product_position" for vouchers or "position" for pickup points.
     */
    public static final int REQUEST_CHOOSE_VOUCHER = 20;
    public static final int REQUEST_CHOOSE_DELIVERY_POINT = 30;
    /**
     * Compared with the errorCode string of a failed fee answer.
     */
    private static final String PANIC_BUY_ERROR = "42034";

    public interface OnOrderFeeChangedListener {
        void onOrderFeeChanged(OrderFee orderFee);
    }

    private final Activity activity;
    /**
     * Set in the constructor and never changed afterwards; its order is the row order.
     */
    private final List<List<ProductData>> productGroups = new ArrayList<>();
    private final List<ReqOrderFee> reqOrderFees = new ArrayList<>();
    /**
     * Null until the group's template loads. setAddress and the template callback apply modes only
     * once it is non-null.
     */
    private final List<Freight> freights = new ArrayList<>();
    /**
     * The modes the group's template offers at the current zone. It is refilled by
     * applyFreightModes, stays empty until then, and is read by onBindViewHolder and
     * chooseExpress.
     */
    private final List<List<FreightMode>> groupModes = new ArrayList<>();
    /**
     * Keyed by product id followed by attribute key: id "12" with key "a1" gives "12a1", and a
     * null key gives "12null".
     */
    private final HashMap<String, CustomFieldManager> customFieldManagers = new HashMap<>();
    /** The field views of each product's order fields, kept so that typed values survive rebinding. */
    private final HashMap<String, LinearLayout> customFieldViews = new HashMap<>();
    /**
     * Starts as the local estimate and is replaced whole by each accepted server answer, so bind
     * never sees it null.
     */
    private OrderFee orderFee;
    /**
     * Null until setAddress. Freight modes are applied only once both the address and the group's
     * template are present.
     */
    private Address address;
    private OnOrderFeeChangedListener listener;
    /**
     * Increased by each requestFee that sends. An answer or error whose number is no longer the
     * latest is dropped, so only the newest request updates the screen.
     */
    private int feeRequestSeq;

    public OrderFeeAdapter(Activity activity, ArrayList<ProductData> products) {
        this.activity = activity;
        // A LinkedHashMap keeps groups in the order their freight ids first appear: products with
        // ids A, B, A give groups [A, A] then [B].
        LinkedHashMap<String, List<ProductData>> byFreight = new LinkedHashMap<>();
        for (ProductData product : products) {
            // A null freight id joins products with an empty one under "".
            String freightId = product.getFreightId() == null ? "" : product.getFreightId();
            if (!byFreight.containsKey(freightId)) {
                byFreight.put(freightId, new ArrayList<ProductData>());
            }
            byFreight.get(freightId).add(product);
        }
        for (List<ProductData> group : byFreight.values()) {
            productGroups.add(group);
            reqOrderFees.add(buildRequest(group));
            freights.add(null);
            groupModes.add(new ArrayList<FreightMode>());
        }
        // The estimate comes first so rows have prices to show before any answer arrives.
        orderFee = estimateFee();
        loadFreightTemplates();
        loadProductCustomFields(products);
        // Sends the first price request; it does nothing until a member id is stored.
        requestFee();
    }

    public OrderFee getOrderFee() {
        return orderFee;
    }

    public List<ReqOrderFee> getReqOrderFees() {
        return reqOrderFees;
    }

    public List<List<ProductData>> getProductGroups() {
        return productGroups;
    }

    /** The order-field managers of the products that ask for fields, keyed by product id + attribute key. */
    public HashMap<String, CustomFieldManager> getCustomFieldManagers() {
        return customFieldManagers;
    }

    public void setOnOrderFeeChangedListener(OnOrderFeeChangedListener listener) {
        this.listener = listener;
    }

    /** Redraws the groups and prices them again. */
    public void refresh() {
        notifyDataSetChanged();
        // Every refresh also re-prices, so setters that call refresh need no separate fee request.
        requestFee();
    }

    /** The delivery address: its zone decides the delivery modes and the freight of each group. */
    public void setAddress(Address address) {
        // address must be non-null, because its fields are read right away.
        this.address = address;
        for (int i = 0; i < reqOrderFees.size(); i++) {
            ReqOrderFee request = reqOrderFees.get(i);
            request.setZoneCode(address.getZoneCode());
            request.setAddressId(address.getId());
            request.setLatitude(address.getLatitude());
            request.setLongitude(address.getLongitude());
            // Modes are applied only to groups whose template has loaded; the others get them when
            // their template arrives.
            if (freights.get(i) != null) {
                applyFreightModes(i);
            }
        }
        refresh();
    }

    /** The chosen voucher ids (comma-joined, "" for none) of one group. */
    public void setVoucher(String voucherIds, int group) {
        if (group < 0 || group >= reqOrderFees.size()) {
            return;
        }
        // Null is stored as "" so that every request carries a voucher string.
        reqOrderFees.get(group).setVoucherId(voucherIds == null ? "" : voucherIds);
        refresh();
    }

    /** The pickup point of one group; null clears it. */
    public void setDeliveryPoint(DeliveryPoint point, int group) {
        if (group < 0 || group >= reqOrderFees.size()) {
            return;
        }
        // The id is sent with the request and passed back as "selected_id" when choosing again,
        // and the name is shown on the row.
        reqOrderFees.get(group).setDeliveryPointId(point == null ? null : point.getObjectId());
        reqOrderFees.get(group).setDeliveryPointName(point == null ? null : point.getName());
        refresh();
    }

    /**
     * Expects a non-empty group. The first product's freight id and integral-shop flag stand for
     * the whole group.
     */
    private ReqOrderFee buildRequest(List<ProductData> group) {
        ReqOrderFee request = new ReqOrderFee();
        request.setVoucherId("");
        String freightId = group.get(0).getFreightId();
        // No template gives -10; otherwise the group starts at 0 (express) until applyFreightModes
        // chooses.
        request.setExpress(TextUtils.isEmpty(freightId) ? -10 : 0);
        boolean needPost = false;
        ArrayList<ReqOrderFee.Item> items = new ArrayList<>();
        for (ProductData product : group) {
            // The group needs posting if any one product does. When none does, -2 overrides the
            // code set above.
            needPost |= product.isNeedPost();
            ReqOrderFee.Item item = new ReqOrderFee.Item();
            // Product ids must be numeric strings, since parseInt throws NumberFormatException
            // otherwise.
            item.setProductId(Integer.parseInt(product.getId()));
            item.setCount(product.getCount());
            item.setCustomAttrKey(product.getCustomAttrKey());
            item.setPanic(product.isPanic());
            item.setGroupId(product.getGroupId());
            item.setSpecialOfferId(product.getSpecialOfferId());
            item.setSpecialOfferType(product.getSpecialOfferType());
            item.setGift(product.isGift());
            item.setGiftId(product.getGiftId());
            item.setMasterProduct(product.isMasterProduct());
            if (product.getPresell() != null) {
                item.setPresellType(product.getPresell().getPresellType());
                item.setPresellId(product.getPresell().getId());
                // The request's presell type ends up as that of the last presale product in the
                // group.
                request.setPresellType(product.getPresell().getPresellType());
            }
            items.add(item);
        }
        if (!needPost) {
            request.setExpress(-2);
        }
        request.setItems(items);
        request.setIntegralShopFlag(group.get(0).isIntegralShopFlag());
        return request;
    }

    /** The local price (price × count per group) shown until the server's answer arrives. */
    private OrderFee estimateFee() {
        OrderFee fee = new OrderFee();
        List<OrderFee.ItemsResult> results = new ArrayList<>();
        int total = 0;
        for (List<ProductData> group : productGroups) {
            int groupTotal = 0;
            for (ProductData product : group) {
                groupTotal += (int) (product.getPrice() * product.getCount());
            }
            OrderFee.ItemsResult result = new OrderFee.ItemsResult();
            result.setRealPrice(groupTotal);
            results.add(result);
            total += groupTotal;
        }
        fee.setItemsResult(results);
        fee.setTotalPrice(total);
        fee.setTotalRealPrice(total);
        return fee;
    }

    private void loadFreightTemplates() {
        for (int i = 0; i < productGroups.size(); i++) {
            String freightId = productGroups.get(i).get(0).getFreightId();
            // Skips groups with no template id and groups with nothing to post (-2). These keep a
            // null freight and no modes.
            if (TextUtils.isEmpty(freightId) || reqOrderFees.get(i).getExpress() == -2) {
                continue;
            }
            final int group = i;
            ProductApi2.getInstance().getFreightTemplate(freightId, new ApiCallbacks.ApiCallback<Freight>() {
                @Override
                public void onSuccess(Freight freight) {
                    // A null template becomes an empty Freight so the group still counts as
                    // loaded.
                    freights.set(group, freight == null ? new Freight() : freight);
                    // Without an address the template just waits in freights, and setAddress
                    // applies it later.
                    if (address != null) {
                        applyFreightModes(group);
                        refresh();
                    }
                }

                @Override
                public void onFail(Throwable e) {
                    // A failure only logs. The group keeps a null freight and its current express
                    // code.
                    ToastUtil.log("getFreightTemplate " + e);
                }
            });
        }
    }

    /**
     * The delivery modes the group's template offers at the address's zone; the first is chosen
     * unless the current choice is among them. With none, -1 (a zoned template that does not serve
     * the zone) or -10 (a template without modes).
     */
    private void applyFreightModes(int group) {
        Freight freight = freights.get(group);
        List<FreightMode> modes = groupModes.get(group);
        modes.clear();
        // A zoned template supplies the modes for the address's zone code, passed as a string;
        // otherwise all of the template's modes are used.
        if (freight.isRegionSupport()) {
            modes.addAll(freight.getModeList(address == null ? "" : String.valueOf(address.getZoneCode())));
        } else if (freight.getFreightModes() != null) {
            modes.addAll(freight.getFreightModes());
        }
        ReqOrderFee request = reqOrderFees.get(group);
        if (modes.isEmpty()) {
            // For example, a zoned, non-free template with no mode for the zone gives -1. A free
            // zoned template, or a template without a mode list, gives -10, which requestFee sends
            // as 0.
            request.setExpress(freight.isRegionSupport() && !freight.isFree() ? -1 : -10);
            return;
        }
        // A choice still on offer is kept: if 5 was picked and the new zone also offers 5, it
        // stays. Otherwise the first mode wins.
        for (FreightMode mode : modes) {
            if (mode.getExpress() == request.getExpress()) {
                return;
            }
        }
        request.setExpress(modes.get(0).getExpress());
    }

    private void loadProductCustomFields(List<ProductData> products) {
        // Asks for the fields of every product in a single call, using numeric ids.
        final List<Integer> ids = new ArrayList<>();
        for (ProductData product : products) {
            ids.add(Integer.parseInt(product.getId()));
        }
        ProductApi2.getInstance().getProductCustomFields(ids, new ApiCallbacks.ApiCallback<List<ProductCustomData>>() {
            @Override
            public void onSuccess(List<ProductCustomData> result) {
                if (result == null) {
                    return;
                }
                // Walks the groups rather than the response, so two rows with the same product id
                // but different attribute keys each get their own manager.
                for (List<ProductData> group : productGroups) {
                    for (ProductData product : group) {
                        ArrayList<ProductOrderCustomAttr> attrs = fieldsOf(product, result);
                        String key = product.getId() + product.getCustomAttrKey();
                        // Products without fields are skipped. An existing key is kept, so a
                        // repeated product reuses the first manager and the values typed into it.
                        if (attrs.isEmpty() || customFieldManagers.containsKey(key)) {
                            continue;
                        }
                        CustomFieldManager manager = new CustomFieldManager(activity);
                        LinearLayout fieldsView = new LinearLayout(activity);
                        fieldsView.setOrientation(LinearLayout.VERTICAL);
                        // The field views are built once here in edit mode, and bindProducts later
                        // moves this same view into whichever row shows the product.
                        manager.bindFields(fieldsView, attrs, CustomFieldManager.MODE_EDIT, false, false);
                        customFieldManagers.put(key, manager);
                        customFieldViews.put(key, fieldsView);
                    }
                }
                // A full redraw lets the rows pick up the new field views.
                notifyDataSetChanged();
            }

            @Override
            public void onFail(Throwable e) {
                ToastUtil.log("getProductCustomFields " + e);
            }
        });
    }

    /** The order fields of this product: those for its attribute key, else those for the product as a whole. */
    private static ArrayList<ProductOrderCustomAttr> fieldsOf(ProductData product, List<ProductCustomData> data) {
        // Keyless entries for this product collect into the general list. The first entry whose
        // key equals the product's attribute key wins outright and drops the general ones. For
        // example, entries ("", [f1]) and ("a", [f2]) give [f2] for key "a" and [f1] for key "b".
        ArrayList<ProductOrderCustomAttr> general = new ArrayList<>();
        for (ProductCustomData entry : data) {
            if (String.valueOf(entry.getProductId()).equals(product.getId()) && entry.getOrderCustomAttrs() != null) {
                if (TextUtils.isEmpty(entry.getKey())) {
                    general.addAll(entry.getOrderCustomAttrs());
                } else if (entry.getKey().equals(product.getCustomAttrKey())) {
                    return new ArrayList<>(entry.getOrderCustomAttrs());
                }
            }
        }
        return general;
    }

    private void requestFee() {
        // Without a member id, nothing is sent and feeRequestSeq is not increased.
        String memberId = LocalStore.getInstance().getUserId(activity);
        if (TextUtils.isEmpty(memberId)) {
            return;
        }
        List<ReqOrderFee> requests = new ArrayList<>();
        for (ReqOrderFee request : reqOrderFees) {
            // Sends clones, so codes below -1 can be rewritten without touching the stored
            // request, which keeps -10 and -2 for the row to read.
            ReqOrderFee copy = request.clone();
            // -10 and -2 go out as 0, while -1 and real mode codes go out unchanged.
            if (copy.getExpress() < -1) {
                copy.setExpress(0);
            }
            requests.add(copy);
        }
        // Both callbacks capture seq and compare it with the counter when they run.
        final int seq = ++feeRequestSeq;
        ProductApi2.getInstance().getOrderFee(memberId, requests, new ApiCallbacks.ApiCallback<OrderFee>() {
            @Override
            public void onSuccess(OrderFee result) {
                // Answers without per-group results are also ignored, which keeps the previous
                // orderFee.
                if (seq != feeRequestSeq || result == null || result.getItemsResult() == null) {
                    return;
                }
                orderFee = result;
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onOrderFeeChanged(orderFee);
                }
            }

            @Override
            public void onFail(Throwable e) {
                // An error from a superseded request is ignored as well.
                if (seq != feeRequestSeq) {
                    return;
                }
                // Some answers carry {"errorCode", "errorMessage"}: 42034 means a panic-buy product
                // can no longer be bought this way, which ends the confirmation.
                try {
                    // A message that is not JSON throws here and falls through to the generic
                    // error toast.
                    JSONObject error = new JSONObject(e.getMessage());
                    if (PANIC_BUY_ERROR.equals(error.optString("errorCode"))) {
                        ToastUtil.show(activity, R.string.panic_buy_error);
                        // Finishing the activity ends the confirmation.
                        activity.finish();
                    } else {
                        ToastUtil.show(activity, error.optString("errorMessage"));
                    }
                } catch (Exception notJson) {
                    ToastUtil.showError(activity, e);
                }
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.mproduct_item_order_fee, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final int group = position;
        final ReqOrderFee request = reqOrderFees.get(group);
        List<ProductData> products = productGroups.get(group);
        // Uses an empty ItemsResult when the answer has fewer groups than there are rows, so every
        // amount reads as its default.
        OrderFee.ItemsResult result = orderFee.getItemsResult() != null && group < orderFee.getItemsResult().size()
                ? orderFee.getItemsResult().get(group) : new OrderFee.ItemsResult();
        Context context = activity;

        bindProducts(holder, products);

        // Delivery mode
        final List<FreightMode> modes = groupModes.get(group);
        // -2 (nothing to post) hides the whole delivery block.
        holder.freightLayout.setVisibility(request.getExpress() == -2 ? View.GONE : View.VISIBLE);
        // -10 is shown by the name of mode 0. A matching mode's alias replaces the name.
        String expressName = ExpressUtils.getExpressName(context, request.getExpress() == -10 ? 0 : request.getExpress());
        for (FreightMode mode : modes) {
            if (mode.getExpress() == request.getExpress() && !TextUtils.isEmpty(mode.getAlias())) {
                expressName = mode.getAlias();
            }
        }
        holder.expressType.setText(expressName);
        // The chooser mark shows only when there are two or more modes, the same limit
        // chooseExpress checks.
        holder.expressChoose.setVisibility(modes.size() > 1 ? View.VISIBLE : View.GONE);
        holder.freightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseExpress(group);
            }
        });

        // Pickup point
        if (request.getExpress() == 5) {
            // Mode 5 is self pickup, and only then does the pickup point row show.
            holder.selfFetchLayout.setVisibility(View.VISIBLE);
            holder.fetchAddress.setText(TextUtils.isEmpty(request.getDeliveryPointName())
                    ? context.getString(R.string.order_fee_choose_pickup_point) : request.getDeliveryPointName());
            holder.selfFetchLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, DeliveryPointActivity.class);
                    // Without an address, the point screen gets a null address id and coordinates
                    // 0, 0.
                    intent.putExtra("address_id", address == null ? null : address.getId());
                    intent.putExtra("intent_key_latitude", address == null ? 0d : address.getLatitude());
                    intent.putExtra("intent_key_longitude", address == null ? 0d : address.getLongitude());
                    intent.putExtra("selected_id", request.getDeliveryPointId());
                    // The group index comes back with the result so that setDeliveryPoint updates
                    // the right group.
                    intent.putExtra("position", group);
                    activity.startActivityForResult(intent, REQUEST_CHOOSE_DELIVERY_POINT);
                }
            });
        } else {
            holder.selfFetchLayout.setVisibility(View.GONE);
        }

        holder.deliverFee.setText(price(context, R.string.order_fee_freight, result.getFreightFee()));

        // The member discount row shows only for a positive amount.
        if (result.getMemberDiscountFee() > 0) {
            holder.vipDiscountLayout.setVisibility(View.VISIBLE);
            holder.vipDiscount.setText(price(context, R.string.activity_my_order_vip, result.getMemberDiscountFee()));
        } else {
            holder.vipDiscountLayout.setVisibility(View.GONE);
        }

        // Voucher
        holder.voucherLayout.setVisibility(View.VISIBLE);
        // With vouchers available, the count and the best value show. With none, the value view
        // shows the no-voucher text, so its colour is set in both branches for recycled rows.
        if (result.getAvailableVoucherCount() > 0) {
            holder.voucherCount.setVisibility(View.VISIBLE);
            holder.voucherCount.setText(String.format(context.getString(R.string.pro_activity_order_confirm_adapter_available_voucher_count),
                    result.getAvailableVoucherCount()));
            if (result.getMaxVoucherFee() > 0) {
                holder.voucherValue.setVisibility(View.VISIBLE);
                // Dividing by 100f turns the stored amount into the shown unit: a max voucher fee
                // of 1250 is formatted as 12.5.
                holder.voucherValue.setText(ScreenUtils.replaceMoneyUnit(context, String.format(
                        context.getString(R.string.pro_activity_order_confirm_adapter_voucher_price), result.getMaxVoucherFee() / 100f)));
                holder.voucherValue.setTextColor(context.getResources().getColor(R.color.normal_font_color));
            } else {
                holder.voucherValue.setVisibility(View.GONE);
            }
        } else {
            holder.voucherCount.setVisibility(View.GONE);
            holder.voucherValue.setVisibility(View.VISIBLE);
            holder.voucherValue.setText(R.string.pro_activity_order_confirm_adapter_no_voucher);
            holder.voucherValue.setTextColor(context.getResources().getColor(R.color.normal_hint_color));
        }
        holder.voucherLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, OrderVoucherListActivity.class);
                // The voucher list gets the group index, the current ids and this group's request
                // items, and its result comes back under REQUEST_CHOOSE_VOUCHER.
                intent.putExtra("product_position", group);
                intent.putExtra("voucher_id", request.getVoucherId());
                intent.putParcelableArrayListExtra("products", request.getItems());
                activity.startActivityForResult(intent, REQUEST_CHOOSE_VOUCHER);
            }
        });

        // Points, balance and prepay card
        boolean integralPermit = false;
        boolean balanceHidden = false;
        boolean prepaySupported = false;
        // One product in the group is enough to allow points, to hide the balance, or to allow a
        // prepay card.
        for (ProductData product : products) {
            integralPermit |= product.isIntegralExchangePermit();
            balanceHidden |= product.isHideBalancePay();
            prepaySupported |= product.isSupportPrepayCard();
        }
        // Points also need the integer resource integral_available to be 1.
        holder.integralLayout.setVisibility(context.getResources().getInteger(R.integer.integral_available) == 1
                && integralPermit ? View.VISIBLE : View.GONE);
        // A toggle writes the stored request and re-prices without notifying. The rows redraw when
        // the answer arrives.
        bindSwitch(holder.integralSwitch, request.isIntegralSwitch(), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                request.setIntegralSwitch(isChecked);
                requestFee();
            }
        });
        // Points on shows the amount used and the rule. Points off, with points owned but none
        // usable in this group, shows a not-supported note. Otherwise neither shows.
        if (request.isIntegralSwitch()) {
            holder.integralUsed.setVisibility(View.VISIBLE);
            holder.integralDetailLayout.setVisibility(View.VISIBLE);
            holder.integralUsed.setText(String.format(context.getString(R.string.pro_activity_order_confirm_adapter_integral_used),
                    result.getMaxIntegral()));
            // The rule mixes order-wide figures from orderFee with this group's available points.
            holder.integralRule.setText(String.format(context.getString(R.string.pro_activity_order_confirm_adapter_integral_rule),
                    orderFee.getTotalIntegral(), orderFee.getIntegralForOneYuan(), result.getAvailableIntegral()));
        } else if (orderFee.getTotalIntegral() > 0 && result.getAvailableIntegral() == 0) {
            holder.integralUsed.setVisibility(View.VISIBLE);
            holder.integralDetailLayout.setVisibility(View.GONE);
            holder.integralUsed.setText(R.string.pro_activity_order_confirm_adapter_integral_no_support_show);
        } else {
            holder.integralUsed.setVisibility(View.GONE);
            holder.integralDetailLayout.setVisibility(View.GONE);
        }

        holder.balanceLayout.setVisibility(context.getResources().getInteger(R.integer.balance_available) == 1
                && !balanceHidden ? View.VISIBLE : View.GONE);
        bindSwitch(holder.balanceSwitch, request.isBalanceSwitch(), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                request.setBalanceSwitch(isChecked);
                requestFee();
            }
        });
        holder.balanceUsed.setVisibility(request.isBalanceSwitch() ? View.VISIBLE : View.GONE);
        // The text is set even while hidden, so it is correct as soon as the switch turns on.
        holder.balanceUsed.setText(ScreenUtils.replaceMoneyUnit(context, String.format(
                context.getString(R.string.pro_activity_order_confirm_adapter_balance_used), result.getMaxBalance() / 100f)));

        holder.prePayLayout.setVisibility(prepaySupported ? View.VISIBLE : View.GONE);
        bindSwitch(holder.prePaySwitch, request.isPrepayCardSwitch(), new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                request.setPrepayCardSwitch(isChecked);
                requestFee();
            }
        });
        holder.prePayUsed.setVisibility(request.isPrepayCardSwitch() ? View.VISIBLE : View.GONE);
        holder.prePayUsed.setText(ScreenUtils.replaceMoneyUnit(context, String.format(
                context.getString(R.string.pro_activity_order_confirm_adapter_pre_pay_card_used), result.getMaxPrepay() / 100f)));

        // The group subtotal is the server's real price, or the local estimate before any answer.
        holder.groupPrice.setText(price(context, R.string.order_fee_group_price, result.getRealPrice()));
        ScreenUtils.highlightPrice(holder.groupPrice);
    }

    private void bindProducts(ViewHolder holder, List<ProductData> products) {
        // Cleared first because a recycled holder still holds another group's product rows.
        holder.productsLayout.removeAllViews();
        for (ProductData product : products) {
            View row = LayoutInflater.from(activity).inflate(R.layout.mproduct_item_order_product, holder.productsLayout, false);
            ImageView icon = (ImageView) row.findViewById(R.id.item_order_product_icon);
            ImageLoader.with(activity).load(product.getImageUrl()).placeholder(R.mipmap.def_item).into(icon);
            ((TextView) row.findViewById(R.id.item_order_product_title)).setText(product.getTitle());
            ((TextView) row.findViewById(R.id.item_order_product_attr)).setText(product.getAttrContent());
            ((TextView) row.findViewById(R.id.item_order_product_no)).setText(
                    String.format(activity.getString(R.string.activity_my_order_product_no), product.getCount()));
            TextView price = (TextView) row.findViewById(R.id.item_order_product_price);
            // Gifts show a gift label instead of a price.
            price.setText(product.isGift() ? activity.getString(R.string.cart_promotion_gift)
                    : ScreenUtils.replaceMoneyUnit(activity, String.format(activity.getString(R.string.activity_my_order_product_price),
                    ScreenUtils.formatPrice(product.getPrice()))));
            LinearLayout fieldsHolder = (LinearLayout) row.findViewById(R.id.product_custom_fields);
            // Uses the same key as customFieldManagers. A product whose fields have not loaded, or
            // that has none, shows nothing here.
            LinearLayout fieldsView = customFieldViews.get(product.getId() + product.getCustomAttrKey());
            if (fieldsView != null) {
                // A view may have only one parent, so the shared field view is detached from the
                // row it was last in before being added here. This is how typed values follow the
                // product across rebinds.
                if (fieldsView.getParent() != null) {
                    ((ViewGroup) fieldsView.getParent()).removeView(fieldsView);
                }
                fieldsHolder.addView(fieldsView);
            }
            holder.productsLayout.addView(row);
        }
    }

    private void chooseExpress(final int group) {
        final List<FreightMode> modes = groupModes.get(group);
        if (modes.size() <= 1) {
            return;
        }
        String[] names = new String[modes.size()];
        // Defaults to the first entry when the current code is not among the modes, for example -1
        // or -10.
        int checked = 0;
        for (int i = 0; i < modes.size(); i++) {
            names[i] = TextUtils.isEmpty(modes.get(i).getAlias())
                    ? ExpressUtils.getExpressName(activity, modes.get(i).getExpress()) : modes.get(i).getAlias();
            if (modes.get(i).getExpress() == reqOrderFees.get(group).getExpress()) {
                checked = i;
            }
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.activity_order_confirm_dialog_title)
                .setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ReqOrderFee request = reqOrderFees.get(group);
                        request.setExpress(modes.get(which).getExpress());
                        // Leaving self pickup (5) clears the chosen point, so returning to pickup
                        // asks for a point again.
                        if (request.getExpress() != 5) {
                            request.setDeliveryPointId(null);
                            request.setDeliveryPointName(null);
                        }
                        dialog.dismiss();
                        // refresh both redraws the row and re-prices with the new mode.
                        refresh();
                    }
                }).create().show();
    }

    /**
     * The listener is removed before setChecked so that restoring the state on bind fires no
     * toggle and no extra fee request. It is attached again afterwards.
     */
    private static void bindSwitch(SwitchCompat view, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        view.setOnCheckedChangeListener(null);
        view.setChecked(checked);
        view.setOnCheckedChangeListener(listener);
    }

    /**
     * Formats an amount through ScreenUtils.formatPrice into the given string resource, then
     * applies the money unit.
     */
    private static String price(Context context, int format, long cents) {
        return ScreenUtils.replaceMoneyUnit(context, String.format(context.getString(format), ScreenUtils.formatPrice(cents)));
    }

    @Override
    public int getItemCount() {
        // One row per freight group.
        return productGroups.size();
    }

    /**
     * Holds every view of one group row. Bind resets the conditional blocks each time because
     * holders move between groups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout productsLayout;
        final View freightLayout;
        final TextView expressType;
        final View expressChoose;
        final View selfFetchLayout;
        final TextView fetchAddress;
        final TextView deliverFee;
        final View vipDiscountLayout;
        final TextView vipDiscount;
        final View voucherLayout;
        final TextView voucherCount;
        final TextView voucherValue;
        final View integralLayout;
        final SwitchCompat integralSwitch;
        final View integralDetailLayout;
        final TextView integralRule;
        final TextView integralUsed;
        final View balanceLayout;
        final SwitchCompat balanceSwitch;
        final TextView balanceUsed;
        final View prePayLayout;
        final SwitchCompat prePaySwitch;
        final TextView prePayUsed;
        final TextView groupPrice;

        ViewHolder(View itemView) {
            super(itemView);
            productsLayout = (LinearLayout) itemView.findViewById(R.id.order_products);
            freightLayout = itemView.findViewById(R.id.freight_layout);
            expressType = (TextView) itemView.findViewById(R.id.express_type);
            expressChoose = itemView.findViewById(R.id.express_type_choose);
            selfFetchLayout = itemView.findViewById(R.id.self_fetch_layout);
            fetchAddress = (TextView) itemView.findViewById(R.id.fetch_address);
            deliverFee = (TextView) itemView.findViewById(R.id.deliver_fee);
            vipDiscountLayout = itemView.findViewById(R.id.vip_discount_layout);
            vipDiscount = (TextView) itemView.findViewById(R.id.vip_discount_value);
            voucherLayout = itemView.findViewById(R.id.voucher_layout);
            voucherCount = (TextView) itemView.findViewById(R.id.order_voucher_count);
            voucherValue = (TextView) itemView.findViewById(R.id.order_voucher_value);
            integralLayout = itemView.findViewById(R.id.integral_layout_0);
            integralSwitch = (SwitchCompat) itemView.findViewById(R.id.integral_switch);
            integralDetailLayout = itemView.findViewById(R.id.integral_layout_2);
            integralRule = (TextView) itemView.findViewById(R.id.integral_rule);
            integralUsed = (TextView) itemView.findViewById(R.id.integral_used);
            balanceLayout = itemView.findViewById(R.id.balance_layout_0);
            balanceSwitch = (SwitchCompat) itemView.findViewById(R.id.balance_switch);
            balanceUsed = (TextView) itemView.findViewById(R.id.balance_used);
            prePayLayout = itemView.findViewById(R.id.pre_pay_card_layout);
            prePaySwitch = (SwitchCompat) itemView.findViewById(R.id.pre_pay_switch);
            prePayUsed = (TextView) itemView.findViewById(R.id.label_pre_pay_used);
            groupPrice = (TextView) itemView.findViewById(R.id.group_real_price);
        }
    }
}
