/*
 * Declares the Retrofit endpoints the common module calls. Each method maps an HTTP verb and a
 * path, relative to the client's base URL, onto a Call. Nothing is sent until a caller executes or
 * enqueues the returned Call. The converter on the Retrofit instance turns bodies into the model
 * types, while methods returning ResponseBody hand back the raw body. Paged lists share the skip,
 * limit and order query parameters. Many also take a where filter marked encoded, which Retrofit
 * sends as given, so the caller must URL-encode it.
 */
package com.ixdelin.mobile.module.common.api;

import com.ixdelin.mobile.module.common.models.AccountCustomAttr;
import com.ixdelin.mobile.module.common.models.Address;
import com.ixdelin.mobile.module.common.models.AddressList;
import com.ixdelin.mobile.module.common.models.AdvConfig;
import com.ixdelin.mobile.module.common.models.AppUpdateBean;
import com.ixdelin.mobile.module.common.models.AutoGet;
import com.ixdelin.mobile.module.common.models.BBCSetting;
import com.ixdelin.mobile.module.common.models.BCAndBBCSetting;
import com.ixdelin.mobile.module.common.models.BuyBalance;
import com.ixdelin.mobile.module.common.models.CashierCreateInfo;
import com.ixdelin.mobile.module.common.models.CashierCreateRequest;
import com.ixdelin.mobile.module.common.models.CashierDeskResponse;
import com.ixdelin.mobile.module.common.models.Category;
import com.ixdelin.mobile.module.common.models.Cms;
import com.ixdelin.mobile.module.common.models.CommonCategoryMongo;
import com.ixdelin.mobile.module.common.models.Copyright;
import com.ixdelin.mobile.module.common.models.CountryArea;
import com.ixdelin.mobile.module.common.models.Domain;
import com.ixdelin.mobile.module.common.models.ExpressDetail;
import com.ixdelin.mobile.module.common.models.FirstCategory;
import com.ixdelin.mobile.module.common.models.Gift;
import com.ixdelin.mobile.module.common.models.HPVisualConfig;
import com.ixdelin.mobile.module.common.models.HPVisualConfigBBC;
import com.ixdelin.mobile.module.common.models.HomeVoucherResponse;
import com.ixdelin.mobile.module.common.models.Integral;
import com.ixdelin.mobile.module.common.models.MaxResponse;
import com.ixdelin.mobile.module.common.models.Prize;
import com.ixdelin.mobile.module.common.models.Product;
import com.ixdelin.mobile.module.common.models.ProductCheckDetail;
import com.ixdelin.mobile.module.common.models.ReserveCategory;
import com.ixdelin.mobile.module.common.models.SecondCategory;
import com.ixdelin.mobile.module.common.models.ShoppingCard;
import com.ixdelin.mobile.module.common.models.ShoppingCardUseRecord;
import com.ixdelin.mobile.module.common.models.TagGroup;
import com.ixdelin.mobile.module.common.models.ThridPayList;

import java.util.ArrayList;
import java.util.List;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface CommonApi {

    /**
     * These two return raw bodies, and the caller parses the district data itself. The int id is
     * written into the path.
     */
    @GET("tool/updateTime")
    Call<ResponseBody> getAddressUpdateTime();

    @GET("tool/district/{id}")
    Call<ResponseBody> getAddressJson(@Path("id") int id);

    /**
     * The caller builds the RequestBody, including its media type. Retrofit posts it unchanged and
     * converts the reply to an Address.
     */
    @POST("mems/resolveAddress")
    Call<Address> getAddressByString(@Body RequestBody requestBody);

    @POST("mems/checkMatchLocation")
    Call<Address> getAddressByLocation(@Body RequestBody requestBody);

    @GET("category/{id}")
    Call<Category> getCategoryById(@Path("id") int id);

    @GET("mallCategory/simplify/{id}")
    Call<Category> getB2B2CCategoryById(@Path("id") int id);

    /**
     * The zone code goes in the query string. Retrofit leaves out a query parameter whose value is
     * null, so passing null sends the path alone.
     */
    @GET("mallPlatformCategory/client/{id}")
    Call<Category> getBBCPlatCategoryById(@Path("id") int id, @Query("zoneCodeId") String zoneCodeId);

    @GET("settings/module/client/b2c_product_category")
    Call<BCAndBBCSetting> getBCSettings();

    /**
     * skip is an offset and limit a page size. For example, skip 20 with limit 10 asks for the
     * third page of ten.
     */
    @GET("mallPlatformCategory/simplify")
    Call<MaxResponse<FirstCategory>> getBBCCategoryList(@Query("skip") int skip, @Query("limit") int limit, @Query("order") String order, @Query(value = "where", encoded = true) String where);

    @GET("mallPlatformCategory/client/simple/{id}")
    Call<SecondCategory> getBBCSimpleCategoryInfo(@Path("id") String id, @Query("zoneCodeId") String zoneCodeId);

    @GET("settings/module/client/bbc_product_category")
    Call<BCAndBBCSetting> getBBCSettings();

    @GET("settings/module/client/bbc_platform_category")
    Call<BBCSetting> getBBCPlatformSettings();

    @GET("category/simplifyClient")
    Call<MaxResponse<FirstCategory>> getB2CCategoryList(@Query("skip") int skip, @Query("limit") int limit, @Query("order") String order, @Query(value = "where", encoded = true) String where);

    @GET("category/client/simple/{id}")
    Call<SecondCategory> getSimpleCategoryInfo(@Path("id") String id);

    /**
     * chargeType is the only filter. The packages come back in the results list of a MaxResponse.
     */
    @GET("integralProduct")
    Call<MaxResponse<BuyBalance>> getBuyBalanceItems(@Query("chargeType") int chargeType);

    /**
     * The getExpressDetail and getBBCExpressDetail overloads share names and differ only by
     * parameters. The three-segment forms add a logistics id after the order id, and the BBC forms
     * put "mall" between the member id and the order id.
     */
    @GET("logistics/{memId}/{orderId}")
    Call<ExpressDetail> getExpressDetail(@Path("memId") String memId, @Path("orderId") String orderId);

    @GET("logistics/{memId}/mall/{orderId}/{logisticsId}")
    Call<ExpressDetail> getBBCExpressDetail(@Path("memId") String memId, @Path("orderId") String orderId, @Path("logisticsId") String logisticsId);

    @GET("logistics/{memId}/mall/{orderId}")
    Call<ExpressDetail> getBBCExpressDetail(@Path("memId") String memId, @Path("orderId") String orderId);

    @GET("logistics/{memId}/{orderId}/{logisticsId}")
    Call<ExpressDetail> getExpressDetail(@Path("memId") String memId, @Path("orderId") String orderId, @Path("logisticsId") String logisticsId);

    @GET("visualManagement")
    Call<HPVisualConfig> getHPVisualConfig();

    @GET("platformVisualManagement")
    Call<HPVisualConfigBBC> getHPVisualConfigBBC();

    @GET("zoneVisualManagement/{zoneCodeId}")
    Call<HPVisualConfigBBC> getZoneHPVisualConfigBBC(@Path("zoneCodeId") String zoneCodeId);

    /**
     * Reads the cashier desk data. The three order-creation endpoints here and below all take a
     * CashierCreateRequest and return a CashierCreateInfo.
     */
    @GET("cashier/desk")
    Call<CashierDeskResponse> getCashierDeskInfo();

    @POST("cashier")
    Call<CashierCreateInfo> postCashierOrder(@Body CashierCreateRequest request);

    /**
     * The language is passed as a query parameter, and the reply is converted into a list of
     * areas.
     */
    @GET("tool/getSMS")
    Call<ArrayList<CountryArea>> getSMSArea(@Query("language") String language);

    @GET("settings/domain")
    Call<Domain> getDomain();

    @GET("cms/{cmsId}")
    Call<Cms> getCms(@Path("cmsId") String cmsId);

    @GET("settings/getIntegralBalance")
    Call<Integral> getIntegral();

    /**
     * Binding a card is a PUT with a caller-built body, and the bound card comes back as the
     * reply.
     */
    @PUT("giftCard/building/client")
    Call<ShoppingCard> bindNewShoppingCard(@Body RequestBody requestBody);


    /**
     * The boolean is sent as the text true or false. The String filters mallId and giftCardIds are
     * dropped from the query when null.
     */
    @GET("giftCard/client")
    Call<MaxResponse<ShoppingCard>> getSelectShoppingCardList(@Query("skip") int skip,
                                                              @Query("limit") int limit,
                                                              @Query("order") String order,
                                                              @Query("available") boolean available,
                                                              @Query("orderType") int orderType,
                                                              @Query("mallId") String mallId,
                                                              @Query("giftCardIds") String giftCardIds);

    @GET("giftCard/list/client")
    Call<MaxResponse<ShoppingCard>> getShoppingCardList(@Query("skip") int skip,
                                                        @Query("limit") int limit,
                                                        @Query("order") String order,
                                                        @Query("requestType") int requestType,
                                                        @Query(value = "where", encoded = true) String where);

    /**
     * The card id is a long written into the path, and paging uses the same skip, limit and order
     * convention as the other lists.
     */
    @GET("giftCard/usingRecord/{cardId}/client")
    Call<MaxResponse<ShoppingCardUseRecord>> getShoppingCardUseRecordList(@Path("cardId") long cardId,
                                                                          @Query("skip") int skip,
                                                                          @Query("limit") int limit,
                                                                          @Query("order") String order);

    @GET("giftCard/explain")
    Call<ResponseBody> getShoppingCardExplain();


    @GET("sms/5")
    Call<ResponseBody> getSMSSetting();

    /**
     * GET and PUT share the member path. The update body is built by the caller, and both replies
     * are raw.
     */
    @GET("mems/{memberId}")
    Call<ResponseBody> getUser(@Path("memberId") String memberId);

    @PUT("mems/{memberId}")
    Call<ResponseBody> updateUser(@Path("memberId") String memberId, @Body RequestBody requestBody);

    @POST("mems/oneKeyLoginOrRegister")
    Call<ResponseBody> loginWithAliToken(@Body RequestBody body);

    /**
     * The where filter is sent unencoded, and paging follows the usual skip and limit.
     */
    @GET("mems/{userId}/queryForOther")
    Call<ResponseBody> queryMember(@Path("userId") String userId, @Query(value = "where", encoded = true) String where,
                                   @Query("skip") int skip, @Query("limit") int limit);

    @GET("post/board/{boardId}")
    Call<ResponseBody> getBoardById(@Path("boardId") String boardId);

    @GET("config/advanced/copyright")
    Call<Copyright> getCopyright();

    @GET("feed/post/{objectId}")
    Call<ResponseBody> getFeedPostDetail(@Path("objectId") String objectId, @Query("commentCount") int commentCount, @Query("replyCount") int replyCount);

    @PUT("post/board/attention/{boardId}")
    Call<ResponseBody> attention(@Path("boardId") String boardId);

    /**
     * This is the only GET here with a declared Content-type header. It is applied to the request
     * along with the path.
     */
    @GET("maxpay/channel/thirdparty")
    @Headers("Content-type:application/json; charset=UTF-8")
    Call<ThridPayList> getThridPay();

    @GET("offline/message/queryNoReadCount")
    Call<ResponseBody> getOfflineMessageCount();

    /**
     * sign and checkSign are both POSTs without a body, keyed only by the member id in the path.
     */
    @POST("mems/{memberId}/sign")
    Call<ResponseBody> sign(@Path("memberId") String memberId);

    @POST("mems/autoGet")
    Call<AutoGet> autoGet();

    @GET("mems/{memberId}/integralAndProportion")
    Call<ResponseBody> getIntegralAndSetting(@Path("memberId") String memberId);

    @POST("mems/{memberId}/checkSign")
    Call<ResponseBody> getCheckSign(@Path("memberId") String memberId);

    /**
     * The address endpoints cover creating with POST, updating with PUT, reading one or a page
     * with GET, and removing with DELETE. All of them are keyed by member id and, where needed,
     * address id.
     */
    @POST("mems/{memberId}/addresses")
    Call<ResponseBody> postAddress(@Path("memberId") String memberId, @Body RequestBody requestBody);

    @GET("apps/custom/openingAdvertise")
    Call<AdvConfig> getAdvConfig();

    @GET("settings/mems/config")
    Call<List<AccountCustomAttr>> getAccountCustomAttr();

    @PUT("mems/{memberId}/addresses/{addressId}")
    Call<ResponseBody> updateAddress(@Path("memberId") String memberId, @Path("addressId") String addressId, @Body RequestBody requestBody);

    @GET("mems/{id}/addresses/{addrId}")
    Call<Address> getAddress(@Path("id") String memberId, @Path("addrId") String addrId);

    @GET("mems/{memberId}/addresses")
    Call<AddressList> getAddressList(@Path("memberId") String memberId, @Query("skip") int skip,
                                     @Query("limit") int limit, @Query("order") String order);

    @DELETE("mems/{memberId}/addresses/{addressId}")
    Call<ResponseBody> deleteAddress(@Path("memberId") String memberId, @Path("addressId") String addressId);

    @GET
    Call<ResponseBody> downLoadImage(@Url String url);

    /**
     * The exchange and both voucher-claim endpoints take caller-built bodies and return raw
     * replies.
     */
    @POST("exchangeCode/exchange")
    Call<ResponseBody> voucherExchange(@Body RequestBody requestBody);

    @POST("voucher/getVoucher")
    Call<ResponseBody> receiveVoucher(@Body RequestBody requestBody);

    @POST("mallVoucher/getVoucher")
    Call<ResponseBody> receiveVoucherBBC(@Body RequestBody requestBody);

    @GET("voucher/popup/config/client")
    Call<HomeVoucherResponse> getPopupVouchers();

    /**
     * The platform string is written into the path to select which app's latest version is
     * returned.
     */
    @GET("apps/{platform}/getLastVersion")
    Call<AppUpdateBean> getAppLastVersion(@Path("platform") String platform);

    @GET("apps/custom/law/{appId}")
    Call<ResponseBody> getStatement(@Path("appId") String appId);

    /**
     * Posts a caller-built body and converts the reply into a Prize.
     */
    @POST("sweepstakes/getOpportunity/client")
    Call<Prize> checkPrize(@Body RequestBody requestBody);

    /**
     * The order type sits in the path, while paging and the encoded where filter go in the query.
     */
    @GET("allOrders/{orderType}/chargeOffList")
    Call<MaxResponse<ProductCheckDetail>> getProductCheckList(@Path("orderType") int orderType,
                                                              @Query("skip") int skip, @Query("limit") int limit,
                                                              @Query("order") String order,
                                                              @Query(value = "where", encoded = true) String where);

    /**
     * The bill number in the path alone identifies the order to mark as charged off.
     */
    @POST("new/mall/orders/community/chargedOff/{billNum}")
    Call<ResponseBody> checkOffCommunityOrder(@Path("billNum") String billNum);

    @GET("live/gift")
    Call<MaxResponse<Gift>> getGiftInfo(@Query(value = "where", encoded = true) String where, @Query("order") String order);

    @GET("product/tagGroup/allGroup")
    Call<MaxResponse<TagGroup>> getTagGroupList(@Query("skip") int skip, @Query("limit") int limit, @Query("order") String order);


    @GET("mall/product/marketing/presell/getLaw/{mallId}")
    Call<ResponseBody> getMallPresellLaw(@Path("mallId") String mallId);

    @GET("product/marketing/presell/getLaw")
    Call<ResponseBody> getPresellLaw();

    /**
     * The header fixes the upload's Content-type whatever the body's own media type. The filename
     * is encoded as a path segment, so a slash in it would not create a new directory level.
     */
    @Headers("Content-type: application/octet-stream")
    @PUT("qiniu/files/{filename}")
    Call<ResponseBody> uploadFile(@Path("filename") String filename, @Body RequestBody requestBody);

    /**
     * The icon, background and video uploads write to fixed file names, each with its own declared
     * Content-type.
     */
    @Headers("Content-type: image/png")
    @PUT("qiniu/files/icon.png")
    Call<ResponseBody> uploadIcon(@Body RequestBody requestBody);

    @Headers("Content-type: image/png")
    @PUT("qiniu/files/background.png")
    Call<ResponseBody> uploadBackground(@Body RequestBody requestBody);

    @Headers("Content-type: video/mp4")
    @PUT("qiniu/files/video.mp4")
    Call<ResponseBody> uploadVideo(@Body RequestBody requestBody);

    @POST("mall/cashier/order")
    Call<CashierCreateInfo> postMallCashierOrder(@Body CashierCreateRequest request);

    @POST("payComponent/client")
    Call<CashierCreateInfo> postPayOrder(@Body CashierCreateRequest request);

    /**
     * The simple and full reserve-category endpoints take the same id and differ only in the
     * "simple" path segment.
     */
    @GET("mall/platform/reserves/category/client/simple/{id}")
    Call<ReserveCategory> getReserveCategorySimple(@Path("id") String id);

    @GET("mall/platform/reserves/category/client/{id}")
    Call<ReserveCategory> getReserveCategory(@Path("id") String id);

    @GET("malls/multi/category/{objectId}/client")
    Call<CommonCategoryMongo> getSimpleMongoCategoryInfo(@Path("objectId") String id);

    /**
     * The only parameter is the encoded where filter. There is no skip or limit, so the server
     * decides how many products return.
     */
    @GET("mallProducts/simplify/client")
    Call<MaxResponse<Product>> getSimpleProducts(@Query(value = "where", encoded = true) String where);

}
