/*
 * Lazily builds one Retrofit instance whose OkHttp client adds the stored token header to each
 * request and whose callbacks run on the main looper, and turns Retrofit replies into ApiCallback
 * calls. init must run before the first create or enqueue, because the interceptor and the base
 * URL both read appContext. Non-2xx replies become an ApiException carrying the HTTP code and the
 * server's message.
 */
package com.ixdelin.mobile.module.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixdelin.mobile.module.common.utils.LocalStore;
import com.ixdelin.mobile.module.common.utils.UrlHelper;

import java.io.IOException;
import java.util.concurrent.Executor;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The one Retrofit client of the app, at the base URL that UrlHelper gives, sending the signed-in
 * member's token with every request; and the bridge from Retrofit calls to ApiCallbacks.
 */
public class BaseApi {
    private static Context appContext;
    /**
     * Built once on first use; the base URL is read at that moment, so a later change of
     * UrlHelper's URL does not reach this client.
     */
    private static Retrofit retrofit;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return appContext;
    }

    /**
     * Synchronized so two first callers on different threads cannot build two clients.
     */
    protected static synchronized Retrofit getRetrofit() {
        if (retrofit == null) {
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
                @Override
                public okhttp3.Response intercept(Chain chain) throws IOException {
                    Request.Builder builder = chain.request().newBuilder();
                    // Read on every request rather than at build time, so signing in or out takes
                    // effect without rebuilding the client; with no token the header is left out.
                    String token = LocalStore.getInstance().getToken(appContext);
                    if (token != null) {
                        builder.header("token", token);
                    }
                    return chain.proceed(builder.build());
                }
            }).build();
            retrofit = new Retrofit.Builder()
                    .baseUrl(UrlHelper.getBaseUrl(appContext))
                    .client(client)
                    // answers on the main thread, also where Retrofit does not see Android
                    .callbackExecutor(new Executor() {
                        private final Handler handler = new Handler(Looper.getMainLooper());

                        @Override
                        public void execute(Runnable command) {
                            // Posting to the main looper's handler makes each ApiCallback run on
                            // the UI thread, so callers may touch views directly.
                            handler.post(command);
                        }
                    })
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
        }
        return retrofit;
    }

    public static <S> S create(Class<S> service) {
        return getRetrofit().create(service);
    }

    /** Answers on the main thread: the body of a 2xx reply, else the server's message as the error. */
    public static <T> void enqueue(Call<T> call, final ApiCallbacks.ApiCallback<T> callback) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                if (response.isSuccessful()) {
                    callback.onSuccess(response.body());
                } else {
                    // Example: a 400 reply with body {"message":"Address not found"} calls onFail
                    // with ApiException(400, "Address not found").
                    callback.onFail(new ApiException(response.code(), errorMessage(response)));
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                // Network and conversion failures arrive here as they are, not wrapped in
                // ApiException, so getCode is only available for HTTP errors.
                callback.onFail(t);
            }
        });
    }

    private static String errorMessage(Response<?> response) {
        try {
            // A missing error body is parsed as an empty string, which yields no JSON object and
            // falls through to the HTTP fallback.
            String body = response.errorBody() != null ? response.errorBody().string() : "";
            JsonObject json = new JsonParser().parse(body).getAsJsonObject();
            if (json.has("message")) {
                return json.get("message").getAsString();
            }
        } catch (Exception ignored) {
            // not a JSON error body
        }
        // Used when the body is empty, not JSON, not an object or has no message: a 502 gives
        // "HTTP 502".
        return "HTTP " + response.code();
    }

    public static class ApiException extends Exception {
        /**
         * The HTTP status of the failed reply, for callers that treat codes differently.
         */
        private final int code;

        public ApiException(int code, String message) {
            super(message);
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
