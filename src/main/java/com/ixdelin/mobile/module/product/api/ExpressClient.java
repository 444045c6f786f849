package com.ixdelin.mobile.module.product.api;

import com.ixdelin.mobile.module.product.models.ExpressInfo;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ExpressClient {
    private static ExpressClient instance;
    private OkHttpClient httpClient;
    private Retrofit retrofit;
    private ExpressApi expressApi;

    public static ExpressClient getInstance() {
        if (instance == null) {
            instance = new ExpressClient();
        }
        return instance;
    }

    private ExpressClient() {
        httpClient = new OkHttpClient();

        retrofit = new Retrofit.Builder()
                .baseUrl("http://www.kuaidi100.com")
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        expressApi = retrofit.create(ExpressApi.class);
    }

    public interface ExpressCallback<T> {
        void onSuccess(T t);
        void onError(Throwable throwable);
    }

    /**
     * Asynchronous. On Android, Retrofit's default executor delivers both callbacks on the main
     * thread.
     */
    public void queryExpressInfo(String type, String postid, final ExpressCallback<ExpressInfo> callback) {
        expressApi.queryExpress(type, postid).enqueue(new Callback<ExpressInfo>() {
            @Override
            public void onResponse(Call<ExpressInfo> call, Response<ExpressInfo> response) {
                if (response.isSuccessful()) {
                    callback.onSuccess(response.body());
                } else {
                    // Non-2xx responses reach onError with a fixed message. The status code and
                    // error body are not passed on.
                    callback.onError(new Throwable("Request not success"));
                }
            }

            @Override
            public void onFailure(Call<ExpressInfo> call, Throwable t) {
                // Network and conversion failures arrive here unchanged.
                callback.onError(t);
            }
        });
    }
}
