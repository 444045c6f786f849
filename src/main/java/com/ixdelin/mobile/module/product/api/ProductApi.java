/*
 * Retrofit interface for the shop's REST calls: catalog, banners, comments, cart, favors, orders,
 * freight, vouchers, promotions, group buys and delivery points. Each method only builds a Call,
 * and nothing is sent until the caller runs execute or enqueue; a Call runs once. Paths are
 * relative and resolve against the base URL of whichever Retrofit instance creates the interface.
 * Typed results depend on that instance's converter, while ResponseBody results come back raw for
 * the caller to parse and close. Paged lists share the skip, limit, where and order query
 * parameters.
 */
package com.ixdelin.mobile.module.product.api;

import com.ixdelin.mobile.module.common.models.Comment;
import com.ixdelin.mobile.module.common.models.FavorAddResponse;
import com.ixdelin.mobile.module.common.models.FavorList;
import com.ixdelin.mobile.module.common.models.FavorPost;
import com.ixdelin.mobile.module.common.models.Freight;
import com.ixdelin.mobile.module.common.models.GroupRule;
import com.ixdelin.mobile.module.common.models.MaxResponse;
import com.ixdelin.mobile.module.common.models.NewBanner;
import com.ixdelin.mobile.module.common.models.Product;
import com.ixdelin.mobile.module.common.models.ProductCustomData;
import com.ixdelin.mobile.module.common.models.ProductType;
import com.ixdelin.mobile.module.common.models.SecondCategory;
import com.ixdelin.mobile.module.common.models.VipDiscount;
import com.ixdelin.mobile.module.common.models.Voucher;
import com.ixdelin.mobile.module.product.models.ActiveBlock;
import com.ixdelin.mobile.module.product.models.BannerResponse;
import com.ixdelin.mobile.module.product.models.BlockResult;
import com.ixdelin.mobile.module.product.models.CalcCartData;
import com.ixdelin.mobile.module.product.models.CartBatchData;
import com.ixdelin.mobile.module.product.models.CartBlock;
import com.ixdelin.mobile.module.product.models.CartCheckedData;
import com.ixdelin.mobile.module.product.models.CartProductCountData;
import com.ixdelin.mobile.module.product.models.CartProductItem;
import com.ixdelin.mobile.module.product.models.DeliveryPoint;
import com.ixdelin.mobile.module.product.models.FreightPost;
import com.ixdelin.mobile.module.product.models.Gift;
import com.ixdelin.mobile.module.product.models.GroupPurchase;
import com.ixdelin.mobile.module.product.models.HomeArea;
import com.ixdelin.mobile.module.product.models.MemberVoucher;
import com.ixdelin.mobile.module.product.models.Order;
import com.ixdelin.mobile.module.product.models.OrderFastRegister;
import com.ixdelin.mobile.module.product.models.OrderFastRegisterResponse;
import com.ixdelin.mobile.module.product.models.OrderFee;
import com.ixdelin.mobile.module.product.models.PackageProducts;
import com.ixdelin.mobile.module.product.models.PostedProduct;
import com.ixdelin.mobile.module.product.models.ProductArea;
import com.ixdelin.mobile.module.product.models.ProductCalcData;
import com.ixdelin.mobile.module.product.models.ProductTag;
import com.ixdelin.mobile.module.product.models.Promotion;
import com.ixdelin.mobile.module.product.models.PromotionResult;
import com.ixdelin.mobile.module.product.models.Quick;
import com.ixdelin.mobile.module.product.models.Receipt;
import com.ixdelin.mobile.module.product.models.RegionAgentOrder;
import com.ixdelin.mobile.module.product.models.ReqOrderFee;
import com.ixdelin.mobile.module.product.models.SearchHotKey;

import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ProductApi {
    /**
     * where is marked encoded, so Retrofit puts the filter text into the URL unchanged and the
     * caller must percent-encode it; tagNames and order are encoded by Retrofit. A null String
     * query is left out of the URL, while an int such as skip=0 is always sent.
     */
    @GET("category/{categoryId}/simpleProducts/client")
    Call<MaxResponse<Product>> getProductListByCategoryId(@Path("categoryId") int categoryId, @Query("tagNames") String appendTagString, @Query(value = "where", encoded = true) String filter, @Query("skip") int skip, @Query("limit") int limit, @Query("order") String order);

    /**
     * Retrofit percent-encodes the liveId path value, so a '/' inside it stays within one segment
     * and adds no path level.
     */
    @GET("live/hosts/{liveId}/products/client")
    Call<MaxResponse<Product>> getProductListByLiveId(@Path("liveId") String liveId, @Query(value = "where", encoded = true) String filter, @Query("skip") int skip, @Query("limit") int limit, @Query("order") String order);

    /**
     * Shares its URL with getProductsByTagIds, but this one sends tagNames where the other sends
     * tagIds. A null categoryId, level, tagNames or order is left out.
     */
    @GET("products/client/get/tag/multi")
    Call<MaxResponse<Product>> getProductsByTag(@Query(value = "where", encoded = true) String filter, @Query("categoryId") String categoryId, @Query("level") String level, @Query("skip") int skip, @Query("limit") int limit, @Query("tagNames") String tagNames, @Query("order") String order);

    /**
     * Same endpoint as getProductsByTag, filtering by tagIds instead of tagNames.
     */
    @GET("products/client/get/tag/multi")
    Call<MaxResponse<Product>> getProductsByTagIds(@Query(value = "where", encoded = true) String filter, @Query("categoryId") String categoryId, @Query("level") String level, @Query("skip") int skip, @Query("limit") int limit, @Query("tagIds") String tagIds, @Query("order") String order);

    @GET("products/tags")
    Call<MaxResponse<ProductTag>> getProductTag(@Query("skip") int skip, @Query("limit") int limit);

    @GET("products/hot/words")
    Call<SearchHotKey> getProductsHotTag();

    /**
     * Calls products/category/client and decodes a BannerResponse, not a list of NewBanner.
     */
    @GET("products/category/client")
    Call<BannerResponse> getBanner(@Query(value = "where", encoded = true) String where, @Query("skip") int skip, @Query("limit") int limit, @Query("order") String order);

    /**
     * Expects a bare JSON array rather than a MaxResponse wrapper. The where filter must arrive
     * already encoded.
     */
    @GET("banner/getBanner")
    Call<List<NewBanner>> getBannerList(@Query(value = "where", encoded = true) String where);

    @GET("banner/catalog/client/{catalogId}")
    Call<List<NewBanner>> getCatalogBannerList(@Path("catalogId") String catalogId);

    /**
     * productId fills the {id} segment. getCommentNum reuses that segment and adds an int type
     * after it.
     */
    @GET("products/{id}/comment")
    Call<MaxResponse<Comment>> getCommentList(@Path("id") String productId, @Query(value = "where", encoded = true) String where, @Query("skip") int skip, @Query("limit") int limit, @Query("order") String order);

    /**
     * Posts a list, so several comments go in one request, and the reply comes back unparsed.
     */
    @POST("products/comment")
    Call<ResponseBody> postComment(@Body List<Comment> comment);

    /**
     * Quantity and direction are path segments, not a body, so addOrSubtract must be non-null.
     * The int number is always rendered into the path, even when zero.
     */
    @PUT("shopCart/{objectId}/{number}/{addOrSubtract}/client")
    Call<ResponseBody> updateCart(@Path("objectId")String objectId, @Path("number")int number, @Path("addOrSubtract")String addOrSubtract);

    /**
     * Batch form of updateCart: the quantities travel in a CartBatchData JSON body, not in the
     * path.
     */
    @PUT("shopCart/batch/client")
    Call<ResponseBody> batchUpdateCartNum(@Body CartBatchData cartBatchData);

    @GET("shopCart/client")
    Call<List<CartBlock>> getCartProducts();

    @PUT("shopCart/checked/client")
    Call<ResponseBody> updateCartCheckStatus(@Body CartCheckedData data);

    @PUT("shopCart/batchChecked/client")
    Call<ResponseBody> batchUpdateCartCheck(@Body CartBatchData cartBatchData);

    @POST("shopCart/delete/client")
    Call<ResponseBody> deleteCartProducts(@Body List<String> ids);

    @GET("products/hot/client")
    Call<MaxResponse<Product>> getHotProducts();

    /**
     * The primitive boolean is always sent, as newAppFlag=true or newAppFlag=false.
     */
    @GET("home/recommendArea/getHomeAllRecommendArea")
    Call<HomeArea> getHomeArea(@Query("newAppFlag") boolean newAppFlag);

    @GET("home/recommendArea/getHomeRollAdvertising")
    Call<List<NewBanner>> getRollAdvertArea();

    /**
     * This call and the next two take the same four parameters and differ only in path: client,
     * getCategoryStyle4NewClient and client/all.
     */
    @GET("category/client")
    Call<MaxResponse<ProductType>> getCategoryList(@Query("skip") int skip, @Query("limit") int limit, @Query(value = "where", encoded = true) String where, @Query("order") String order);

    @GET("category/getCategoryStyle4NewClient")
    Call<MaxResponse<ProductType>> getCategoryStyle4List(@Query("skip") int skip, @Query("limit") int limit, @Query(value = "where", encoded = true) String where, @Query("order") String order);

    @GET("category/client/all")
    Call<MaxResponse<ProductType>> getAllCategoryList(@Query("skip") int skip, @Query("limit") int limit, @Query(value = "where", encoded = true) String where, @Query("order") String order);

    /**
     * productNum is an extra int query, sent on every call even when it is 0, next to the usual
     * paging and filter.
     */
    @GET("category/{id}/secondary")
    Call<MaxResponse<SecondCategory>> getSecondCategoryList(@Path("id") int id, @Query(value = "where", encoded = true) String where, @Query("skip") int skip, @Query("limit") int limit, @Query("productNum") int productNum, @Query("order") String order);

    /**
     * Unlike getSecondCategoryList, the id is a String path value and the reply is a single
     * SecondCategory, not a page.
     */
    @GET("category/{id}/secondaryAndThird")
    Call<SecondCategory> getSecondaryAndThird(@Path("id") String id);

    @GET("recommendArea/findRecommendAreaAndProduct/client")
    Call<MaxResponse<ProductArea>> getProductAreaList(@Query(value = "where", encoded = true) String where);

    /**
     * Selects by an area id in the path. getProductListForArea below instead selects by tagNames
     * on a path with no area segment.
     */
    @GET("home/recommendArea/findRecommendAreaProduct/{recommendArea}/client")
    Call<MaxResponse<Product>> getProductListFromHome(@Path("recommendArea") String recommendArea, @Query("skip") int skip, @Query("limit") int limit, @Query(value = "where", encoded = true) String filter, @Query("order") String order);

    @GET("recommendArea/findRecommendAreaProduct/client")
    Call<MaxResponse<Product>> getProductListForArea(@Query("skip") int skip, @Query("limit") int limit, @Query("tagNames") String tags, @Query(value = "where", encoded = true) String filter, @Query("order") String order);

    /**
     * Paging goes through productSkip and productLimit, so no skip or limit query is sent, and one
     * ProductArea comes back.
     */
    @GET("recommendArea/findRecommendAreaAndProductByRecommendArea/client/{recommendArea}")
    Call<ProductArea> getProductArea(@Path("recommendArea") String areaId, @Query(value = "where", encoded = true) String filter, @Query("productSkip") int productSkip, @Query("productLimit") int productLimit);

    /**
     * Three methods hit products/client: this full form, a two-argument overload, and
     * searchProductList, which takes the same four parameters as this one.
     */
    @GET("products/client")
    Call<MaxResponse<Product>> getProductList(@Query(value = "where", encoded = true) String filter, @Query("skip") int skip, @Query("limit") int limit, @Query("order") String order);

    /**
     * Sends no skip and no order, so limit 5 gives products/client?where=<filter>&limit=5.
     */
    @GET("products/client")
    Call<MaxResponse<Product>> getProductList(@Query(value = "where", encoded = true) String filter, @Query("limit") int limit);

    /**
     * Builds the same request as the four-argument getProductList; only the method name differs.
     */
    @GET("products/client")
    Call<MaxResponse<Product>> searchProductList(@Query(value = "where", encoded = true) String filter, @Query("skip") int skip, @Query("limit") int limit, @Query("order") String order);

    @GET("products/client/{productId}")
    Call<Product> getProduct(@Path("productId") String productId);

    /**
     * The member id is a path value, and a null one makes Retrofit throw IllegalArgumentException
     * while building the request.
     */
    @GET("mems/{memid}/favor")
    Call<FavorList> getFavors(@Path("memid") String memid, @Query(value = "where", encoded = true) String where);

    /**
     * The body comes before the path argument here, but Retrofit binds by annotation, so argument
     * order does not change the URL.
     */
    @POST("mems/{memid}/favor/batch")
    Call<FavorAddResponse> addFavors(@Body List<FavorPost> favorPostList, @Path("memid") String memid);

    @POST("mems/{memid}/favor")
    Call<FavorAddResponse> addFavor(@Body FavorPost favorPost, @Path("memid") String memid);

    @DELETE("mems/{memid}/favor/{productid}")
    Call<ResponseBody> deleteFavor(@Path("memid") String memid, @Path("productid") String productid);

    /**
     * Creates an order and decodes the server's Order reply. postFinalOrder and postGroupOrder
     * below send the same Order body to other paths.
     */
    @POST("mems/{memid}/orders")
    Call<Order> postOrder(@Path("memid") String memid, @Body Order order);

    /**
     * Same path as getOrder and delOrder, told apart only by HTTP method. The update is a
     * RequestBody built by the caller, so its content type is whatever the caller set.
     */
    @PUT("mems/{memid}/orders/{orderId}")
    Call<ResponseBody> updateOrder(@Path("memid") String memid, @Path("orderId") String orderId, @Body RequestBody body);

    @POST("mems/{memid}/payFinalPayment")
    Call<Order> postFinalOrder(@Path("memid") String memid, @Body Order order);

    @POST("mems/{memid}/groupOrders")
    Call<Order> postGroupOrder(@Path("memid") String memid, @Body Order order);

    @DELETE("mems/{memid}/orders/{orderId}")
    Call<ResponseBody> delOrder(@Path("memid") String memid, @Path("orderId") String orderId);

    /**
     * status goes into the last path segment, so order "a1" with status 3 becomes
     * mems/{memid}/orders/a1/3.
     */
    @PUT("mems/{memid}/orders/{orderId}/{status}")
    Call<ResponseBody> updateOrderStatus(@Path("memid") String memid, @Path("orderId") String orderId, @Path("status") int status);

    @GET("mems/{memid}/orders/{orderId}")
    Call<Order> getOrder(@Path("memid") String memid, @Path("orderId") String orderId);

    /**
     * The count comes back raw, so the caller must read and close the ResponseBody.
     */
    @GET("products/{id}/comment/{type}")
    Call<ResponseBody> getCommentNum(@Path("id") String id, @Path("type") int type);

    @GET("mems/{memid}/orders")
    Call<MaxResponse<Order>> getOrderList(@Path("memid") String memid,
                                          @Query("skip") int skip,
                                          @Query("limit") int limit,
                                          @Query("order") String order,
                                          @Query(value = "where", encoded = true)
                                                      String where);

    /**
     * The template names the segment {memberId} while the parameter is memid. Retrofit matches by
     * annotation value, so memid fills that segment.
     */
    @PUT("mems/{memberId}/orders/{orderId}/remarkItem/{orderItemId}")
    Call<ResponseBody> updateOrderItemRemark(@Path("memberId") String memid, @Path("orderId") String orderId, @Path("orderItemId") String orderItemId, @Body RequestBody body);

    @GET("freight/template/{objectId}")
    Call<Freight> getFreightTemplate(@Path("objectId") String objectId);

    /**
     * The calculated fee comes back as a raw ResponseBody, not a typed model, and the caller
     * parses it.
     */
    @POST("freight/template/calc_fee")
    Call<ResponseBody> calcFee(@Body FreightPost freightPost);

    /**
     * Takes a raw Map, so the converter serializes whatever keys the caller put in as one JSON
     * object.
     */
    @POST("order/custom/querByProductIds/client")
    Call<List<ProductCustomData>> getProductCustomAttr(@Body Map map);

    @POST("orders/refresh/customAttr")
    Call<ResponseBody> updateCustomAttr(@Body Order order);

    @POST("voucher/getVoucher")
    Call<ResponseBody> receiveVoucher(@Body RequestBody body);

    @GET("voucher/findVoucherOfProductAndMemberId")
    Call<MaxResponse<Voucher>> getProductVoucherList(@Query("productId") String productId, @Query("skip") int skip, @Query("limit") int limit, @Query(value = "where", encoded = true) String filter, @Query("order") String order);

    /**
     * getGroupInfoById and getGroupPurchase declare the same GET with the same int path values, so
     * both build identical requests.
     */
    @GET("orderGroups/{productId}/{groupId}")
    Call<GroupPurchase> getGroupInfoById(@Path("productId") int productId, @Path("groupId") int groupId);

    /**
     * Here productId is a String, and only limit and order are sent, with no skip or filter.
     */
    @GET("orderGroups/{productId}")
    Call<MaxResponse<GroupPurchase>> getGroupInfo(@Path("productId") String productId, @Query("limit") int limit, @Query("order") String order);

    @GET("orderGroups/{productId}/{groupId}")
    Call<GroupPurchase> getGroupPurchase(@Path("productId") int productId, @Path("groupId") int groupId);

    /**
     * The leading '/' makes Retrofit resolve this path from the host root, so any path part of the
     * base URL is dropped for this call only.
     */
    @GET("/products/group/{productId}/rule")
    Call<GroupRule> getGroupRule(@Path("productId") String productId);

    @POST("mems")
    Call<ResponseBody> registerOrLogin(@Body RequestBody body);

    @POST("mems/create/member/order")
    Call<OrderFastRegisterResponse> postFastRegisterOrder(@Body OrderFastRegister body);

    /**
     * zoneCode is a primitive int, so it is always in the URL, for example zoneCode=0.
     */
    @GET("region/agent/order/client")
    Call<MaxResponse<RegionAgentOrder>> getRegionAgentOrder(
            @Query(value = "where", encoded = true) String where,
            @Query("skip")int skip,
            @Query("limit")int limit,
            @Query("order")String order,
            @Query("zoneCode")int zoneCode);

    /**
     * The query travels in a POST body, yet the reply is still decoded as a MaxResponse page of
     * MemberVoucher.
     */
    @POST("voucher/findMemberVoucherForPayNew")
    Call<MaxResponse<MemberVoucher>> getVoucherListForPay(@Body RequestBody body);

    @GET("settings/invoice")
    Call<Receipt> getReceipt();

    @GET("product/marketing/promotionItem/{productId}/client")
    Call<List<Promotion>> getPromotionByProductId(@Path("productId") String productId);

    /**
     * Same productId path as getPromotionByProductId with /new appended, and it decodes one
     * ActiveBlock instead of a Promotion list.
     */
    @GET("product/marketing/promotionItem/{productId}/client/new")
    Call<ActiveBlock> getActiveByProductId(@Path("productId") String productId);

    @GET("product/marketing/discountItem/queryByProductId/{productId}/client")
    Call<List<VipDiscount>> getVipDiscountList(@Path("productId") String productId);

    @GET("product/marketing/promotionItem/giveaway/{specialOfferObjectId}/client")
    Call<List<Gift>> getGiftProductsByPromotionId(@Path("specialOfferObjectId") String specialOfferObjectId);

    /**
     * Gets the gift list by posting a ProductCalcData body, where getGiftProductsByPromotionId
     * uses only a path id.
     */
    @POST("product/marketing/promotionProduct/queryItemsByProduct/client")
    Call<List<Gift>> getGiftProductsByProductDetail(@Body ProductCalcData data);

    /**
     * Pages and filters like the product lists, but the reply is a PromotionResult, not a
     * MaxResponse.
     */
    @GET("product/marketing/promotionProduct/{specialOfferObjectId}/client")
    Call<PromotionResult> getProductListForPromotion(@Path("specialOfferObjectId") String specialOfferObjectId,
                                                     @Query("tagNames") String tagNames,
                                                     @Query(value = "where", encoded = true) String filter,
                                                     @Query("skip") int skip,
                                                     @Query("limit") int limit,
                                                     @Query("order") String order);

    /**
     * The cart count comes back as a raw ResponseBody, and callers parse the number themselves.
     */
    @GET("shopCart/items/client")
    Call<ResponseBody> getCartNum();

    /**
     * The boolean becomes a literal path segment, so true gives shopCart/checkedAll/true/client.
     */
    @PUT("shopCart/checkedAll/{checked}/client")
    Call<ResponseBody> updateCartCheckAllStatus(@Path("checked") boolean checked);

    /**
     * addressId is a query value, so a null one is left out of the URL rather than sent empty.
     */
    @GET("deliveryPoint/client")
    Call<MaxResponse<DeliveryPoint>> getDeliveryPointList(@Query("skip") int skip,
                                                          @Query("limit") int limit,
                                                          @Query("addressId") String addressId,
                                                          @Query(value = "where", encoded = true) String filter);

    @POST("exchangeCode/exchange")
    Call<ResponseBody> voucherExchange(@Body RequestBody body);


    @GET("deliveryPoint/client/{objectId}")
    Call<DeliveryPoint> getDeliveryPointDetailById(@Path("objectId") String objectId);

    @PUT("shopCart/synchronizedShopCart/client")
    Call<ResponseBody> synchronizeCartProductCount(@Body List<CartProductCountData> data);

    @GET("quick/getQuick")
    Call<List<Quick>> getQuickList();

    @POST("mems/sendSms")
    Call<ResponseBody> sendSms(@Body RequestBody body);

    @POST("mems/{memberId}/verifyAnonymous")
    Call<ResponseBody> verifyAnonymous(@Path("memberId") String memberId, @Body RequestBody body);

    /**
     * Takes a list of CalcCartData and decodes a list of BlockResult, unlike the single-block
     * calcCartItemPrice below.
     */
    @POST("shopCart/calculationAll/client")
    Call<List<BlockResult>> calcCartAll(@Body List<CalcCartData> data);

    /**
     * Prices the items under one specialOfferId: the id goes in the path and the items form the
     * body.
     */
    @Deprecated
    @POST("shopCart/calculation/{specialOfferId}/client")
    Call<BlockResult> calcCartItemPrice(@Path("specialOfferId") String specialOfferId, @Body List<CartProductItem> data);

    /**
     * limit is a path segment here, not a query, so it appears in the URL even when it is 0.
     */
    @GET("product/marketing/activityPackageChildren/{productId}/{limit}/client")
    Call<List<PackageProducts>> getPackageProductsList(@Path("productId") String productId, @Path("limit") int limit);

    @POST("shopCart/add/client")
    Call<ResponseBody> addProductToCart(@Body List<PostedProduct> postedProducts);

    /**
     * The path variable is named memId here rather than memid, and the body is a list of
     * ReqOrderFee.
     */
    @POST("orders/calc_fee/{memId}")
    Call<OrderFee> calOrderFee(@Path("memId") String memId, @Body List<ReqOrderFee> body);

    @POST("shopCart/addGift/client")
    Call<ResponseBody> addGiftToCart(@Body List<PostedProduct> postedProducts);

    /**
     * 根据优惠券id查询商品
     */
    @GET("voucher/findProductByVoucherId/{voucherId}/client")
    Call<MaxResponse<Product>> getProductsByVoucherId(@Path("voucherId") String voucherId,
                                                      @Query(encoded = true, value = "where") String where,
                                                      @Query("order") String order,
                                                      @Query("keys") String keys,
                                                      @Query("limit") int limit,
                                                      @Query("skip") int skip);
}
