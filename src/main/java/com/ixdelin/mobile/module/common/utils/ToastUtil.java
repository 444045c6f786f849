package com.ixdelin.mobile.module.common.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ixdelin.mobile.module.common.R;

/**
 * Toasts and log lines. The calls without a Context use the application context that the first
 * screen hands over through {@link #init(Context)}.
 */
public class ToastUtil {
    private static final String TAG = "ToastUtil";
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void show(String message) {
        if (appContext == null) {
            log(message);
            return;
        }
        show(appContext, message);
    }

    public static void show(Context context, String message) {
        Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    public static void show(Context context, int resId) {
        show(context, context.getString(resId));
    }

    /** The error's message, or a plain "server error" when it has none. */
    public static void showError(Context context, Throwable error) {
        log(String.valueOf(error));
        String message = error == null ? null : error.getMessage();
        show(context, TextUtils.isEmpty(message) ? context.getString(R.string.server_error) : message);
    }

    public static void showErrorWithMessage(Context context, Throwable error, String message) {
        log(String.valueOf(error));
        show(context, message);
    }

    public static void showAddToCartSuccess(Context context) {
        show(context, R.string.toast_add_to_cart_success);
    }

    public static void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }
}
