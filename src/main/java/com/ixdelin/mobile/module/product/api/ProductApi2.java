package com.ixdelin.mobile.module.product.api;

import android.text.TextUtils;

import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.api.BaseApi;
import com.ixdelin.mobile.module.common.models.MaxResponse;
import com.ixdelin.mobile.module.common.models.NewBanner;
import com.ixdelin.mobile.module.common.models.Product;
import com.ixdelin.mobile.module.common.models.ProductType;
import com.ixdelin.mobile.module.common.models.SecondCategory;
import com.ixdelin.mobile.module.product.models.HomeArea;
import com.ixdelin.mobile.module.product.models.ProductArea;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * The product module's calls to the backend, answering through ApiCallbacks on the main thread.
 */
public class ProductApi2 extends BaseApi {
    private static ProductApi2 instance;
    private final ProductApi api = create(ProductApi.class);

    public static synchronized ProductApi2 getInstance() {
        if (instance == null) {
            instance = new ProductApi2();
        }
        return instance;
    }

    public void getHomeArea(ApiCallbacks.ApiCallback<HomeArea> callback) {
        enqueue(api.getHomeArea(true), callback);
    }

    public void getRollBanners(ApiCallbacks.ApiCallback<List<NewBanner>> callback) {
        enqueue(api.getRollAdvertArea(), callback);
    }

    /** One recommend area by its key, with a page of its products. */
    public void getProductArea(String areaKey, int skip, int limit, ApiCallbacks.ApiCallback<ProductArea> callback) {
        enqueue(api.getProductArea(areaKey, null, skip, limit), callback);
    }

    /** The number of items in the signed-in member's cart, as plain text. */
    public void getCartCount(ApiCallbacks.ApiCallback<okhttp3.ResponseBody> callback) {
        enqueue(api.getCartNum(), callback);
    }

    // [home] methods above this line

    /** A category with its second level (secondary), each second-level one with its third level (children). */
    public void getSecondCategories(String categoryId, ApiCallbacks.ApiCallback<SecondCategory> callback) {
        enqueue(api.getSecondaryAndThird(categoryId), callback);
    }

    /** A page of a category's direct children, each carrying up to productNum of its products. */
    public void getSecondCategories(int categoryId, int skip, int limit, int productNum, String order, ApiCallbacks.ApiCallback<MaxResponse<SecondCategory>> callback) {
        enqueue(api.getSecondCategoryList(categoryId, null, skip, limit, productNum, order), callback);
    }

    public void getCategoryBanners(String categoryId, ApiCallbacks.ApiCallback<List<NewBanner>> callback) {
        enqueue(api.getCatalogBannerList(categoryId), callback);
    }

    /** A page of a category's products; tagNames (sent joined by commas) narrows them, null or empty for all. */
    public void getCategoryProducts(int categoryId, List<String> tagNames, int skip, int limit, String order, ApiCallbacks.ApiCallback<MaxResponse<Product>> callback) {
        String tags = tagNames == null || tagNames.isEmpty() ? null : TextUtils.join(",", tagNames);
        enqueue(api.getProductListByCategoryId(categoryId, tags, null, skip, limit, order), callback);
    }

    public void getCategoryProducts(int categoryId, int skip, int limit, String order, ApiCallbacks.ApiCallback<MaxResponse<Product>> callback) {
        getCategoryProducts(categoryId, null, skip, limit, order, callback);
    }

    /** A page of the first-level categories. */
    public void getProductTypes(int skip, int limit, ApiCallbacks.ApiCallback<MaxResponse<ProductType>> callback) {
        enqueue(api.getCategoryList(skip, limit, null, null), callback);
    }

    /** The first-level category with this id, as a page of one. */
    public void getProductTypes(int categoryId, ApiCallbacks.ApiCallback<MaxResponse<ProductType>> callback) {
        enqueue(api.getCategoryList(0, 1, encodeWhere("{\"id\":" + categoryId + "}"), null), callback);
    }

    /** A page of the first-level categories with their children and banners (layout style 4). */
    public void getProductTypesWithChildren(int skip, int limit, ApiCallbacks.ApiCallback<MaxResponse<ProductType>> callback) {
        enqueue(api.getCategoryStyle4List(skip, limit, null, null), callback);
    }

    /** The where filters are sent unescaped (encoded = true), so they are URL-encoded here. */
    private static String encodeWhere(String where) {
        try {
            return URLEncoder.encode(where, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // [category] methods above this line

    /**
     * Products whose title holds the keyword (all of them for an empty keyword), within a category
     * when categoryId is set (level: that category's level, 0 when unknown). With tag names the
     * tag endpoint answers; products must carry every tag given.
     */
    public void searchProducts(String keyword, String categoryId, int level, List<String> tagNames, int skip, int limit, String order, ApiCallbacks.ApiCallback<MaxResponse<Product>> callback) {
        com.google.gson.JsonObject where = new com.google.gson.JsonObject();
        if (!TextUtils.isEmpty(keyword)) {
            com.google.gson.JsonObject title = new com.google.gson.JsonObject();
            title.addProperty("$regex", keyword);
            where.add("title", title);
        }
        String category = TextUtils.isEmpty(categoryId) ? null : categoryId;
        if (tagNames == null || tagNames.isEmpty()) {
            if (category != null) {
                where.addProperty("categoryId", category);
            }
            enqueue(api.searchProductList(where.size() == 0 ? null : encodeWhere(where.toString()), skip, limit, emptyToNull(order)), callback);
        } else {
            enqueue(api.getProductsByTag(where.size() == 0 ? null : encodeWhere(where.toString()), category, level > 0 ? String.valueOf(level) : null,
                    skip, limit, TextUtils.join(",", tagNames), emptyToNull(order)), callback);
        }
    }

    /** The products a voucher can be used for, narrowed by a keyword (all for an empty one). */
    public void searchVoucherProducts(String voucherId, String keyword, String order, int limit, int skip, ApiCallbacks.ApiCallback<MaxResponse<Product>> callback) {
        enqueue(api.getProductsByVoucherId(voucherId, null, emptyToNull(order), emptyToNull(keyword), limit, skip), callback);
    }

    /** The hot search words and whether they are shown. */
    public void getSearchHotKey(ApiCallbacks.ApiCallback<com.ixdelin.mobile.module.product.models.SearchHotKey> callback) {
        enqueue(api.getProductsHotTag(), callback);
    }

    /** A page of a live room's products, in the room's order ("+liveProdIndex") unless another is given. */
    public void getLiveProducts(String liveId, int skip, int limit, String order, ApiCallbacks.ApiCallback<MaxResponse<Product>> callback) {
        enqueue(api.getProductListByLiveId(liveId, null, skip, limit, emptyToNull(order)), callback);
    }

    /** A page of a recommend area's products (by its key); tagNames narrows them, null or empty for all. */
    public void getAreaProducts(String areaKey, int skip, int limit, List<String> tagNames, String order, ApiCallbacks.ApiCallback<MaxResponse<Product>> callback) {
        com.google.gson.JsonObject where = new com.google.gson.JsonObject();
        where.addProperty("recommendArea", areaKey);
        String tags = tagNames == null || tagNames.isEmpty() ? null : TextUtils.join(",", tagNames);
        enqueue(api.getProductListForArea(skip, limit, tags, encodeWhere(where.toString()), emptyToNull(order)), callback);
    }

    /** A page of a recommend area's products by the area's key (ProductListFromHome). */
    public void getProductsByAreaKey(String areaKey, int skip, int limit, String order, ApiCallbacks.ApiCallback<MaxResponse<Product>> callback) {
        getAreaProducts(areaKey, skip, limit, null, order, callback);
    }

    /** A page of a home area's products by the area's serial number. */
    public void getProductsBySerialNum(String serialNum, int skip, int limit, String order, ApiCallbacks.ApiCallback<MaxResponse<Product>> callback) {
        enqueue(api.getProductListFromHome(serialNum, skip, limit, null, emptyToNull(order)), callback);
    }

    /** A page of a promotion's products with the promotion itself (specialOfferItems); tagNames narrows them. */
    public void getPromotionProducts(String promotionKey, List<String> tagNames, int skip, int limit, String order, ApiCallbacks.ApiCallback<com.ixdelin.mobile.module.product.models.PromotionResult> callback) {
        String tags = tagNames == null || tagNames.isEmpty() ? null : TextUtils.join(",", tagNames);
        enqueue(api.getProductListForPromotion(promotionKey, tags, null, skip, limit, emptyToNull(order)), callback);
    }

    private static String emptyToNull(String value) {
        return TextUtils.isEmpty(value) ? null : value;
    }

    // [search] methods above this line

    /** One product with its detail, group, presell and member prices. */
    public void getProduct(String productId, ApiCallbacks.ApiCallback<Product> callback) {
        enqueue(api.getProduct(productId), callback);
    }

    /** The member's favourite record of a product: produceResults is null when it is none. */
    public void getFavor(String memberId, String productId, ApiCallbacks.ApiCallback<com.ixdelin.mobile.module.common.models.FavorList> callback) {
        enqueue(api.getFavors(memberId, encodeWhere("{\"productId\":" + productId + "}")), callback);
    }

    public void addFavor(String memberId, com.ixdelin.mobile.module.common.models.FavorPost favorPost, ApiCallbacks.ApiCallback<com.ixdelin.mobile.module.common.models.FavorAddResponse> callback) {
        enqueue(api.addFavor(favorPost, memberId), callback);
    }

    /** Deletes the favourite record with this id (the id addFavor or getFavor answered). */
    public void deleteFavor(String memberId, String favorId, ApiCallbacks.ApiCallback<okhttp3.ResponseBody> callback) {
        enqueue(api.deleteFavor(memberId, favorId), callback);
    }

    /**
     * A page of a product's comments of one rating type: 0 bad, 1 normal, 2 good, 3 with
     * pictures, 100 all; newest first.
     */
    public void getComments(String productId, int type, int skip, int limit, ApiCallbacks.ApiCallback<MaxResponse<com.ixdelin.mobile.module.common.models.Comment>> callback) {
        String where = type == 100 ? null : encodeWhere("{\"type\":" + type + "}");
        enqueue(api.getCommentList(productId, where, skip, limit, "-createdAt"), callback);
    }

    /** The comment counts per rating type, a JSON object keyed "0".."3" (and "100" for all). */
    public void getCommentCount(String productId, int type, ApiCallbacks.ApiCallback<okhttp3.ResponseBody> callback) {
        enqueue(api.getCommentNum(productId, type), callback);
    }

    /** The bundle deals that contain a product, at most limit. */
    public void getPackages(String productId, int limit, ApiCallbacks.ApiCallback<List<com.ixdelin.mobile.module.product.models.PackageProducts>> callback) {
        enqueue(api.getPackageProductsList(productId, limit), callback);
    }

    /** The member-level discounts of a product. */
    public void getVipDiscounts(String productId, ApiCallbacks.ApiCallback<List<com.ixdelin.mobile.module.common.models.VipDiscount>> callback) {
        enqueue(api.getVipDiscountList(productId), callback);
    }

    /** The running promotions a product takes part in. */
    public void getPromotions(String productId, ApiCallbacks.ApiCallback<List<com.ixdelin.mobile.module.product.models.Promotion>> callback) {
        enqueue(api.getPromotionByProductId(productId), callback);
    }

    /** The open groups of a group-buy product, those ending first first. */
    public void getGroups(String productId, int limit, ApiCallbacks.ApiCallback<MaxResponse<com.ixdelin.mobile.module.product.models.GroupPurchase>> callback) {
        enqueue(api.getGroupInfo(productId, limit, "endAt"), callback);
    }

    /** One group of a group-buy product. */
    public void getGroup(String productId, int groupId, ApiCallbacks.ApiCallback<com.ixdelin.mobile.module.product.models.GroupPurchase> callback) {
        enqueue(api.getGroupPurchase(Integer.parseInt(productId), groupId), callback);
    }

    public void getGroupRule(String productId, ApiCallbacks.ApiCallback<com.ixdelin.mobile.module.common.models.GroupRule> callback) {
        enqueue(api.getGroupRule(productId), callback);
    }

    // [detail] methods above this line

    /** The signed-in member's cart, in blocks (one per offer, the lines without one in a normal block). */
    public void getCartBlocks(ApiCallbacks.ApiCallback<List<com.ixdelin.mobile.module.product.models.CartBlock>> callback) {
        enqueue(api.getCartProducts(), callback);
    }

    /** Saves the corrected counts of cart lines (synchronizedShopCart). */
    public void updateCartCounts(List<com.ixdelin.mobile.module.product.models.CartProductCountData> counts, ApiCallbacks.ApiCallback<okhttp3.ResponseBody> callback) {
        enqueue(api.synchronizeCartProductCount(counts), callback);
    }

    /** The server's totals, one BlockResult per entry in the same order. */
    public void calcCart(List<com.ixdelin.mobile.module.product.models.CalcCartData> blocks, ApiCallbacks.ApiCallback<List<com.ixdelin.mobile.module.product.models.BlockResult>> callback) {
        enqueue(api.calcCartAll(blocks), callback);
    }

    public void checkAllCart(boolean checked, ApiCallbacks.ApiCallback<okhttp3.ResponseBody> callback) {
        enqueue(api.updateCartCheckAllStatus(checked), callback);
    }

    public void checkCartItem(com.ixdelin.mobile.module.product.models.CartCheckedData data, ApiCallbacks.ApiCallback<okhttp3.ResponseBody> callback) {
        enqueue(api.updateCartCheckStatus(data), callback);
    }

    public void batchCheckCart(com.ixdelin.mobile.module.product.models.CartBatchData data, ApiCallbacks.ApiCallback<okhttp3.ResponseBody> callback) {
        enqueue(api.batchUpdateCartCheck(data), callback);
    }

    /** Adds (add true) or takes away number units of one cart line. */
    public void updateCartCount(String objectId, int number, boolean add, ApiCallbacks.ApiCallback<okhttp3.ResponseBody> callback) {
        enqueue(api.updateCart(objectId, number, add ? "add" : "subtract"), callback);
    }

    /** Sets the count of several lines at once (the lines of a package). */
    public void batchUpdateCartCount(com.ixdelin.mobile.module.product.models.CartBatchData data, ApiCallbacks.ApiCallback<okhttp3.ResponseBody> callback) {
        enqueue(api.batchUpdateCartNum(data), callback);
    }

    public void deleteCart(List<String> shopCartIds, ApiCallbacks.ApiCallback<okhttp3.ResponseBody> callback) {
        enqueue(api.deleteCartProducts(shopCartIds), callback);
    }

    /** Keeps several products as the member's favourites at once. */
    public void addFavorites(String memberId, List<com.ixdelin.mobile.module.common.models.FavorPost> favorPosts, ApiCallbacks.ApiCallback<com.ixdelin.mobile.module.common.models.FavorAddResponse> callback) {
        enqueue(api.addFavors(favorPosts, memberId), callback);
    }

    // [cart] methods above this line

    /** The products with these ids (a where filter "id $in"), at most one page of them all. */
    public void getProductsByIds(java.util.ArrayList<Integer> productIds, ApiCallbacks.ApiCallback<MaxResponse<Product>> callback) {
        com.google.gson.JsonArray ids = new com.google.gson.JsonArray();
        for (Integer id : productIds) {
            ids.add(String.valueOf(id));
        }
        enqueue(api.getProductList(encodeWhere("{\"id\":{\"$in\":" + ids + "}}"), Math.max(1, productIds.size())), callback);
    }

    /** The invoice setting: whether the invoice row shows, and the invoice content items. */
    public void getReceiptSetting(ApiCallbacks.ApiCallback<com.ixdelin.mobile.module.product.models.Receipt> callback) {
        enqueue(api.getReceipt(), callback);
    }

    public void getDeliveryPoint(String objectId, ApiCallbacks.ApiCallback<com.ixdelin.mobile.module.product.models.DeliveryPoint> callback) {
        enqueue(api.getDeliveryPointDetailById(objectId), callback);
    }

    /**
     * A page of the pickup points nearest to the address (or, without one, to latitude/longitude),
     * those whose name or address holds the keyword when one is given.
     */
    public void getDeliveryPoints(int skip, int limit, String addressId, String keyword, double latitude, double longitude,
                                  ApiCallbacks.ApiCallback<MaxResponse<com.ixdelin.mobile.module.product.models.DeliveryPoint>> callback) {
        com.google.gson.JsonObject where = new com.google.gson.JsonObject();
        if (!TextUtils.isEmpty(keyword)) {
            com.google.gson.JsonObject regex = new com.google.gson.JsonObject();
            regex.addProperty("$regex", keyword);
            where.add("name", regex);
        }
        if (TextUtils.isEmpty(addressId) && (latitude != 0 || longitude != 0)) {
            com.google.gson.JsonArray point = new com.google.gson.JsonArray();
            point.add(longitude);
            point.add(latitude);
            com.google.gson.JsonObject near = new com.google.gson.JsonObject();
            near.add("$nearSphere", point);
            where.add("location", near);
        }
        enqueue(api.getDeliveryPointList(skip, limit, TextUtils.isEmpty(addressId) ? null : addressId,
                where.size() == 0 ? null : encodeWhere(where.toString())), callback);
    }

    /** Creates an order of the member; the answer is the order as the server priced it. */
    public void submitOrder(String memberId, com.ixdelin.mobile.module.product.models.Order order, ApiCallbacks.ApiCallback<com.ixdelin.mobile.module.product.models.Order> callback) {
        enqueue(api.postOrder(memberId, order), callback);
    }

    /** Creates a group-buy order of the member (opening or joining the group its items name). */
    public void submitGroupOrder(String memberId, com.ixdelin.mobile.module.product.models.Order order, ApiCallbacks.ApiCallback<com.ixdelin.mobile.module.product.models.Order> callback) {
        enqueue(api.postGroupOrder(memberId, order), callback);
    }

    /** Prices the order groups (one request per freight group) for the member. */
    public void getOrderFee(String memberId, List<com.ixdelin.mobile.module.product.models.ReqOrderFee> groups, ApiCallbacks.ApiCallback<com.ixdelin.mobile.module.product.models.OrderFee> callback) {
        enqueue(api.calOrderFee(memberId, groups), callback);
    }

    public void getOrder(String memberId, String orderId, ApiCallbacks.ApiCallback<com.ixdelin.mobile.module.product.models.Order> callback) {
        enqueue(api.getOrder(memberId, orderId), callback);
    }

    public void getFreightTemplate(String freightId, ApiCallbacks.ApiCallback<com.ixdelin.mobile.module.common.models.Freight> callback) {
        enqueue(api.getFreightTemplate(freightId), callback);
    }

    /**
     * Re-prices a presell order for its final payment (voucher, points, balance, prepay card as
     * the order carries them); the answer is the updated order.
     */
    public void updateOrder(String memberId, com.ixdelin.mobile.module.product.models.Order order, ApiCallbacks.ApiCallback<com.ixdelin.mobile.module.product.models.Order> callback) {
        enqueue(api.postFinalOrder(memberId, order), callback);
    }

    /** The member's vouchers that these order items can use, in the given order; batchUse tells if several combine. */
    public void getOrderVouchers(java.util.ArrayList<com.ixdelin.mobile.module.product.models.ReqOrderFee.Item> items, int skip, int limit, String order,
                                 ApiCallbacks.ApiCallback<MaxResponse<com.ixdelin.mobile.module.product.models.MemberVoucher>> callback) {
        com.google.gson.JsonObject body = new com.google.gson.JsonObject();
        body.add("items", new com.google.gson.Gson().toJsonTree(items));
        body.addProperty("skip", skip);
        body.addProperty("limit", limit);
        body.addProperty("order", order);
        enqueue(api.getVoucherListForPay(jsonBody(body)), callback);
    }

    /** Redeems a voucher code for the signed-in member. */
    public void exchangeVoucher(String code, ApiCallbacks.ApiCallback<okhttp3.ResponseBody> callback) {
        com.google.gson.JsonObject body = new com.google.gson.JsonObject();
        body.addProperty("code", code);
        enqueue(api.voucherExchange(jsonBody(body)), callback);
    }

    /** Saves the remark of one item of the member's order. */
    public void updateRemark(String memberId, String orderId, String itemId, String remark, ApiCallbacks.ApiCallback<okhttp3.ResponseBody> callback) {
        com.google.gson.JsonObject body = new com.google.gson.JsonObject();
        body.addProperty("remark", remark);
        enqueue(api.updateOrderItemRemark(memberId, orderId, itemId, jsonBody(body)), callback);
    }

    /** Adds products to the signed-in member's cart. */
    public void addToCart(List<com.ixdelin.mobile.module.product.models.PostedProduct> products, ApiCallbacks.ApiCallback<okhttp3.ResponseBody> callback) {
        enqueue(api.addProductToCart(products), callback);
    }

    /** The order fields that each of these products asks for when it is ordered. */
    public void getProductCustomFields(List<Integer> productIds, ApiCallbacks.ApiCallback<List<com.ixdelin.mobile.module.common.models.ProductCustomData>> callback) {
        java.util.Map<String, Object> body = new java.util.HashMap<>();
        body.put("productIds", productIds);
        enqueue(api.getProductCustomAttr(body), callback);
    }

    private static okhttp3.RequestBody jsonBody(com.google.gson.JsonElement json) {
        return okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json; charset=utf-8"), json.toString());
    }

    // [checkout] methods above this line

    /** A page of the member's orders; where is the URL-encoded JSON filter (status, presellType, hidden). */
    public void getOrders(String memberId, int skip, int limit, String order, String where,
                          ApiCallbacks.ApiCallback<MaxResponse<com.ixdelin.mobile.module.product.models.Order>> callback) {
        enqueue(api.getOrderList(memberId, skip, limit, order, where), callback);
    }

    /** A page of the orders of the zone that the member is the region agent of, each with its agent income. */
    public void getRegionOrders(int skip, int limit, String order, int zoneCode,
                                ApiCallbacks.ApiCallback<MaxResponse<com.ixdelin.mobile.module.product.models.RegionAgentOrder>> callback) {
        enqueue(api.getRegionAgentOrder(null, skip, limit, order, zoneCode), callback);
    }

    public void deleteOrder(String memberId, String orderId, ApiCallbacks.ApiCallback<okhttp3.ResponseBody> callback) {
        enqueue(api.delOrder(memberId, orderId), callback);
    }

    /** Moves the member's order to a status: 6 cancelled, 4 received. */
    public void updateOrderStatus(String memberId, String orderId, int status, ApiCallbacks.ApiCallback<okhttp3.ResponseBody> callback) {
        enqueue(api.updateOrderStatus(memberId, orderId, status), callback);
    }

    /** Saves the custom fields of the order that the bill number names. */
    public void submitCustomFields(com.ixdelin.mobile.module.product.models.Order order, ApiCallbacks.ApiCallback<okhttp3.ResponseBody> callback) {
        enqueue(api.updateCustomAttr(order), callback);
    }

    /** Posts the reviews of an order's items, one per item. */
    public void postComments(List<com.ixdelin.mobile.module.common.models.Comment> comments, ApiCallbacks.ApiCallback<okhttp3.ResponseBody> callback) {
        enqueue(api.postComment(comments), callback);
    }

    // [orders] methods above this line

    // [business] methods above this line

}
