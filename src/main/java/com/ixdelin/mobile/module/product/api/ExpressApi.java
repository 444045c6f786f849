/*
 * One GET to "query", sending type and postid as query parameters and decoding an ExpressInfo.
 */
package com.ixdelin.mobile.module.product.api;

import com.ixdelin.mobile.module.product.models.ExpressInfo;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ExpressApi {
    @GET("query")
    Call<ExpressInfo> queryExpress(@Query("type") String type, @Query("postid") String postid);
}
