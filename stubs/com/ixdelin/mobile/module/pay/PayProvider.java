/*
 * Stand-in for the pay provider (the payment SDKs of the larger app, which are not part of these
 * modules): PayActivity hands it the cashier order and it answers whether the money was
 * collected. It collects nothing, so it answers unpaid. Only a test's own call to
 * setPaidForTest(true) makes it answer paid; it then also tells the backend that the cashier order
 * is paid (what the provider's server does), so the orders' states change as after a payment.
 */
package com.ixdelin.mobile.module.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ixdelin.mobile.module.common.models.CashierCreateInfo;
import com.ixdelin.mobile.module.common.utils.UrlHelper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class PayProvider {

    public interface PayCallback {
        /** paid: the money was collected; otherwise the payment did not happen. */
        void onResult(boolean paid);
    }

    private static boolean paidForTest;

    /** For tests only: whether the next payments succeed. */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    public static void pay(Activity activity, final CashierCreateInfo cashier, final PayCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        if (!paidForTest || cashier == null || cashier.getCashierId() == null) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(false);
                }
            });
            return;
        }
        Request request = new Request.Builder()
                .url(UrlHelper.getBaseUrl(activity) + "cashier/" + cashier.getCashierId() + "/notify")
                .post(RequestBody.create(MediaType.parse("application/json"), "{\"paid\":true}"))
                .build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                answer(false);
            }

            @Override
            public void onResponse(Call call, Response response) {
                answer(response.isSuccessful());
                response.close();
            }

            private void answer(final boolean paid) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(paid);
                    }
                });
            }
        });
    }
}
