/*
 * Wraps the backend's business endpoints in one lazily created instance. That instance builds a
 * proxy for its own Service interface and one for ProductApi, and hands each call to BaseApi's
 * enqueue together with the caller's callback. Each public method only picks the endpoint and
 * fills its parameters; nothing is cached or transformed here. The nearby-store listing and the
 * store search share one endpoint and differ only in the keyword they send.
 */
package com.ixdelin.mobile.module.business.api;

import com.ixdelin.mobile.module.business.models.BusinessHomepage;
import com.ixdelin.mobile.module.business.models.Chapter;
import com.ixdelin.mobile.module.business.models.MyBought;
import com.ixdelin.mobile.module.business.models.WaimaiProductCategory;
import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.api.BaseApi;
import com.ixdelin.mobile.module.common.models.BusinessShop;
import com.ixdelin.mobile.module.common.models.MaxResponse;
import com.ixdelin.mobile.module.common.models.Product;
import com.ixdelin.mobile.module.common.models.Voucher;
import com.ixdelin.mobile.module.product.api.ProductApi;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The business module's calls to the backend (chain stores, the business tab, voucher centre,
 * takeaway menu, knowledge content), answering through ApiCallbacks on the main thread.
 */
public class BusinessApi extends BaseApi {
    /**
     * Created on the first getInstance call and kept from then on.
     */
    private static BusinessApi instance;
    /**
     * Field initializers run once in the constructor, so both proxies are built only when the
     * singleton is.
     */
    private final Service api = create(Service.class);
    private final ProductApi productApi = create(ProductApi.class);

    /** The business endpoints; products and categories are the product module's. */
    public interface Service {
        /** Stores nearest first from the point; a keyword narrows them to title or address matches. */
        @GET("chainStores/nearby/client")
        Call<MaxResponse<BusinessShop>> getNearbyShops(@Query("latitude") double latitude, @Query("longitude") double longitude,
                                                       @Query("keyword") String keyword, @Query("skip") int skip, @Query("limit") int limit);

        @GET("business/homepage/client")
        Call<BusinessHomepage> getHomepage();

        /**
         * The category id goes into the path; skip and limit page the list, and order is passed
         * through as given.
         */
        @GET("voucherCenter/{categoryId}/vouchers/client")
        Call<MaxResponse<Voucher>> getVoucherCenterList(@Path("categoryId") String categoryId, @Query("skip") int skip,
                                                        @Query("limit") int limit, @Query("order") String order);

        /**
         * The shop id sits in the path, and the categories come back with no paging parameters.
         */
        @GET("waimai/shops/{shopId}/categories/client")
        Call<MaxResponse<WaimaiProductCategory>> getWaimaiProductCategories(@Path("shopId") String shopId);

        /** One chapter; each fetch counts as one read. */
        @GET("knowledge/chapters/{chapterId}/client")
        Call<Chapter> getChapter(@Path("chapterId") String chapterId);

        /** The signed-in member's bought knowledge products, newest first. */
        @GET("knowledge/bought/client")
        Call<MaxResponse<MyBought>> getMyBought(@Query("skip") int skip, @Query("limit") int limit);
    }

    /**
     * synchronized keeps two threads that call this at once from building two instances.
     */
    public static synchronized BusinessApi getInstance() {
        if (instance == null) {
            instance = new BusinessApi();
        }
        return instance;
    }

    public void getNearbyShops(double latitude, double longitude, int skip, int limit, ApiCallbacks.ApiCallback<MaxResponse<BusinessShop>> callback) {
        // Retrofit leaves a null keyword out of the query, so this is the plain nearest-first
        // listing.
        enqueue(api.getNearbyShops(latitude, longitude, null, skip, limit), callback);
    }

    public void searchNearbyShops(String terms, double latitude, double longitude, int skip, int limit, ApiCallbacks.ApiCallback<MaxResponse<BusinessShop>> callback) {
        // The same endpoint, with the search terms sent as keyword.
        enqueue(api.getNearbyShops(latitude, longitude, terms, skip, limit), callback);
    }

    public void getHomepage(ApiCallbacks.ApiCallback<BusinessHomepage> callback) {
        enqueue(api.getHomepage(), callback);
    }

    public void getProduct(String productId, ApiCallbacks.ApiCallback<Product> callback) {
        // Product lookups go through the product module's ProductApi; this class only queues the
        // call.
        enqueue(productApi.getProduct(productId), callback);
    }

    public void getCategoryProducts(int categoryId, String filter, int skip, int limit, String order, ApiCallbacks.ApiCallback<MaxResponse<Product>> callback) {
        // The second ProductApi argument is always null here; the rest pass through unchanged.
        enqueue(productApi.getProductListByCategoryId(categoryId, null, filter, skip, limit, order), callback);
    }

    public void getVoucherCenterList(String categoryId, int skip, int limit, String order, ApiCallbacks.ApiCallback<MaxResponse<Voucher>> callback) {
        enqueue(api.getVoucherCenterList(categoryId, skip, limit, order), callback);
    }

    public void getWaimaiProductCategories(String shopId, ApiCallbacks.ApiCallback<MaxResponse<WaimaiProductCategory>> callback) {
        enqueue(api.getWaimaiProductCategories(shopId), callback);
    }

    public void getChapter(String chapterId, ApiCallbacks.ApiCallback<Chapter> callback) {
        enqueue(api.getChapter(chapterId), callback);
    }

    public void getMyBought(int skip, int limit, ApiCallbacks.ApiCallback<MaxResponse<MyBought>> callback) {
        enqueue(api.getMyBought(skip, limit), callback);
    }
}
