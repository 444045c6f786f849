package com.ixdelin.mobile.module.common.api;

import com.ixdelin.mobile.module.common.models.BCAndBBCSetting;
import com.ixdelin.mobile.module.common.models.HPVisualConfig;
import com.ixdelin.mobile.module.common.models.MaxResponse;
import com.ixdelin.mobile.module.common.models.SecondCategory;
import com.ixdelin.mobile.module.common.models.TagGroup;

/**
 * The common module's calls to the backend (addresses, categories, settings, payment),
 * answering through ApiCallbacks on the main thread.
 */
public class AddressApi extends BaseApi {
    private static AddressApi instance;
    private final CommonApi api = create(CommonApi.class);

    public static synchronized AddressApi getInstance() {
        if (instance == null) {
            instance = new AddressApi();
        }
        return instance;
    }

    public void getHomeVisualConfig(ApiCallbacks.ApiCallback<HPVisualConfig> callback) {
        enqueue(api.getHPVisualConfig(), callback);
    }

    /** The number of the signed-in member's unread messages, as plain text. */
    public void getUnreadMessageCount(ApiCallbacks.ApiCallback<okhttp3.ResponseBody> callback) {
        enqueue(api.getOfflineMessageCount(), callback);
    }

    // [home] methods above this line

    /** The layout styles of the category screens (b2c_category_layout_style, b2c_third_category_layout_style). */
    public void getBcAndBbcSetting(ApiCallbacks.ApiCallback<BCAndBBCSetting> callback) {
        enqueue(api.getBCSettings(), callback);
    }

    /** The product tag groups with their tags, for the tag filter. */
    public void getTagGroups(ApiCallbacks.ApiCallback<MaxResponse<TagGroup>> callback) {
        enqueue(api.getTagGroupList(0, 100, null), callback);
    }

    /** One category with its flag and its direct children. */
    public void getSecondCategory(String categoryId, ApiCallbacks.ApiCallback<SecondCategory> callback) {
        enqueue(api.getSimpleCategoryInfo(categoryId), callback);
    }

    // [category] methods above this line

    // [search] methods above this line

    // [detail] methods above this line

    // [cart] methods above this line

    public void getAddress(String memberId, String addressId, ApiCallbacks.ApiCallback<com.ixdelin.mobile.module.common.models.Address> callback) {
        enqueue(api.getAddress(memberId, addressId), callback);
    }

    /** The member's saved addresses, newest first. */
    public void getAddressList(String memberId, ApiCallbacks.ApiCallback<com.ixdelin.mobile.module.common.models.AddressList> callback) {
        enqueue(api.getAddressList(memberId, 0, 100, "-createdAt"), callback);
    }

    /**
     * The member's saved address at this place, or (without an id) an address built from the
     * place: its zone, with the coordinates.
     */
    public void getAddressByLocation(double latitude, double longitude, ApiCallbacks.ApiCallback<com.ixdelin.mobile.module.common.models.Address> callback) {
        com.google.gson.JsonObject body = new com.google.gson.JsonObject();
        body.addProperty("latitude", latitude);
        body.addProperty("longitude", longitude);
        enqueue(api.getAddressByLocation(jsonBody(body)), callback);
    }

    /** Saves a new address of the member; the answer's JSON holds its "id". */
    public void addAddress(String memberId, com.ixdelin.mobile.module.common.models.Address address, ApiCallbacks.ApiCallback<okhttp3.ResponseBody> callback) {
        enqueue(api.postAddress(memberId, jsonBody(new com.google.gson.Gson().toJsonTree(address))), callback);
    }

    public void updateAddress(String memberId, com.ixdelin.mobile.module.common.models.Address address, ApiCallbacks.ApiCallback<okhttp3.ResponseBody> callback) {
        enqueue(api.updateAddress(memberId, address.getId(), jsonBody(new com.google.gson.Gson().toJsonTree(address))), callback);
    }

    public void deleteAddress(String memberId, String addressId, ApiCallbacks.ApiCallback<okhttp3.ResponseBody> callback) {
        enqueue(api.deleteAddress(memberId, addressId), callback);
    }

    /** The district with this id and its child districts (0: the top level), as JSON {"id","name","children":[...]}. */
    public void getDistricts(int districtId, ApiCallbacks.ApiCallback<okhttp3.ResponseBody> callback) {
        enqueue(api.getAddressJson(districtId), callback);
    }

    /** The presell deposit agreement, JSON {"content": html}. */
    public void getPresellAgreement(ApiCallbacks.ApiCallback<okhttp3.ResponseBody> callback) {
        enqueue(api.getPresellLaw(), callback);
    }

    /**
     * Whether these orders won the member a sweepstake chance; the prize's id is 0 when they
     * did not.
     */
    public void checkPrize(int type, int source, String[] orderIds, ApiCallbacks.ApiCallback<com.ixdelin.mobile.module.common.models.Prize> callback) {
        com.google.gson.JsonObject body = new com.google.gson.JsonObject();
        body.addProperty("type", type);
        body.addProperty("source", source);
        body.add("orderIds", new com.google.gson.Gson().toJsonTree(orderIds));
        enqueue(api.checkPrize(jsonBody(body)), callback);
    }

    /** Creates the cashier order that the pay provider collects. */
    public void createCashierOrder(com.ixdelin.mobile.module.common.models.CashierCreateRequest request, ApiCallbacks.ApiCallback<com.ixdelin.mobile.module.common.models.CashierCreateInfo> callback) {
        enqueue(api.postCashierOrder(request), callback);
    }

    private static okhttp3.RequestBody jsonBody(com.google.gson.JsonElement json) {
        return okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json; charset=utf-8"), json.toString());
    }

    // [checkout] methods above this line

    /** Uploads an image (PNG bytes) under a new name; the answer is JSON {"url": ...}. */
    public void uploadFile(byte[] data, ApiCallbacks.ApiCallback<okhttp3.ResponseBody> callback) {
        String filename = java.util.UUID.randomUUID().toString() + ".png";
        enqueue(api.uploadFile(filename, okhttp3.RequestBody.create(okhttp3.MediaType.parse("image/png"), data)), callback);
    }

    // [orders] methods above this line

    /** The knowledge gold packages that can be bought, cheapest first. */
    public void getBuyBalanceItems(ApiCallbacks.ApiCallback<com.ixdelin.mobile.module.common.models.MaxResponse<com.ixdelin.mobile.module.common.models.BuyBalance>> callback) {
        enqueue(api.getBuyBalanceItems(KNOWLEDGE_GOLD_CHARGE_TYPE), callback);
    }

    /** The charge type of the knowledge gold packages (integralProduct?chargeType=). */
    private static final int KNOWLEDGE_GOLD_CHARGE_TYPE = 1;

    /** The signed-in member receives one voucher of the voucher centre. */
    public void receiveVoucher(String voucherId, ApiCallbacks.ApiCallback<okhttp3.ResponseBody> callback) {
        com.google.gson.JsonObject body = new com.google.gson.JsonObject();
        body.addProperty("voucherId", voucherId);
        enqueue(api.receiveVoucher(jsonBody(body)), callback);
    }

    // [business] methods above this line

}
