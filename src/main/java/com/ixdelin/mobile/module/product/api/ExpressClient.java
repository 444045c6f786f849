/*
 * Wraps the parcel-tracking ExpressApi in a lazily built singleton. The constructor puts OkHttp, a
 * Gson converter and a main-thread callback executor into one Retrofit instance. queryExpressInfo
 * enqueues a query and turns Retrofit's outcome into onSuccess or onError of an ExpressCallback.
 * The base URL is read once, when the instance is first made, so a later change to the system
 * property has no effect.
 */
package com.ixdelin.mobile.module.product.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixdelin.mobile.module.common.api.BaseApi;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.models.ExpressInfo;

import java.util.concurrent.Executor;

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
        // The check is unsynchronized. The first call builds the client, and when the system
        // property is unset that step passes BaseApi.getContext() to getString.
        if (instance == null) {
            instance = new ExpressClient();
        }
        return instance;
    }

    private ExpressClient() {
        httpClient = new OkHttpClient();

        retrofit = new Retrofit.Builder()
                .baseUrl(getBaseUrl(BaseApi.getContext()))
                .client(httpClient)
                // answers on the main thread, also where Retrofit does not see Android
                .callbackExecutor(new Executor() {
                    private final Handler handler = new Handler(Looper.getMainLooper());

                    @Override
                    public void execute(Runnable command) {
                        handler.post(command);
                    }
                })
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        expressApi = retrofit.create(ExpressApi.class);
    }

    /**
     * The parcel-tracking service's base URL: the system property "ixdelin.base_url" when set
     * (runs and tests point it at the server on this machine), else the R.string.express_base_url
     * setting.
     */
    static String getBaseUrl(Context context) {
        String url = System.getProperty("ixdelin.base_url");
        if (url == null || url.isEmpty()) {
            url = context.getString(R.string.express_base_url);
        }
        // Retrofit needs a base URL ending in '/', so a setting of "x/api" becomes "x/api/" and
        // "x/api/" is kept as it is.
        return url.endsWith("/") ? url : url + "/";
    }

    public interface ExpressCallback<T> {
        void onSuccess(T t);
        void onError(Throwable throwable);
    }

    /**
     * Asynchronous. Both callbacks arrive on the main thread (the callback executor above).
     */
    public void queryExpressInfo(String type, String postid, final ExpressCallback<ExpressInfo> callback) {
        expressApi.queryExpress(type, postid).enqueue(new Callback<ExpressInfo>() {
            @Override
            public void onResponse(Call<ExpressInfo> call, Response<ExpressInfo> response) {
                // Any non-2xx code reaches onError with a generic message, so the status and error
                // body are not passed on. A 204 or 205 reply, which Retrofit gives with a null
                // body, yields onSuccess(null).
                if (response.isSuccessful()) {
                    callback.onSuccess(response.body());
                } else {
                    callback.onError(new Throwable("Request not success"));
                }
            }

            @Override
            public void onFailure(Call<ExpressInfo> call, Throwable t) {
                // Network failures and conversion failures, such as malformed JSON, arrive here as
                // Retrofit's own throwable.
                callback.onError(t);
            }
        });
    }
}
