package com.ixdelin.mobile.module.common.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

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
        Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
    }

    public static void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }
}
