/*
 * RxJava 2 Observable forms of two product calls. They need a Retrofit instance with an RxJava 2
 * call adapter, and each sends its request on subscription.
 */
package com.ixdelin.mobile.module.product.api;

import io.reactivex.Observable;

import com.google.gson.JsonObject;
import com.ixdelin.mobile.module.common.models.Product;
import com.ixdelin.mobile.module.product.models.ReqArea;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface RxProductApi {

    @GET("products/client/{productId}")
    Observable<Product> getProduct(@Path("productId") String productId);

    /**
     * Home areas come back as raw JsonObject items.
     */
    @PUT("home/recommendArea/findRecommendAreaClient")
    Observable<List<JsonObject>> getHomeAreaList(@Body List<ReqArea> reqAreas);
}
