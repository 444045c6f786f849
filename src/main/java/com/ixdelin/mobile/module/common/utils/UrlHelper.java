package com.ixdelin.mobile.module.common.utils;

import android.content.Context;

import com.ixdelin.mobile.module.common.R;

/**
 * The backend's base URL: the system property "ixdelin.base_url" when set (runs and tests point it
 * at the server on this machine), else the R.string.server_base_url setting.
 */
public class UrlHelper {

    public static String getBaseUrl(Context context) {
        String url = System.getProperty("ixdelin.base_url");
        if (url == null || url.isEmpty()) {
            url = context.getString(R.string.server_base_url);
        }
        return url.endsWith("/") ? url : url + "/";
    }
}
