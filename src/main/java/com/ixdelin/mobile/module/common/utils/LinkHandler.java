package com.ixdelin.mobile.module.common.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.ixdelin.mobile.module.common.R;

import java.util.List;

/**
 * Where a link tapped in the app's HTML goes: a product page of the shop opens the product detail
 * screen, the app's own links (<app_id>://module...) open their screen, and any other link (web,
 * phone, mail) goes to the app that handles it.
 */
public class LinkHandler {

    public static void handleLink(Activity activity, String url, String title) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Uri uri = Uri.parse(url);
        String productId = getProductId(activity, uri);
        Intent intent;
        if (productId != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.app_id) + "://module.product.detail"));
            intent.setPackage(activity.getPackageName());
            intent.putExtra("id", productId);
        } else if (activity.getString(R.string.app_id).equals(uri.getScheme())) {
            intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setPackage(activity.getPackageName());
            if (!TextUtils.isEmpty(title)) {
                intent.putExtra("title", title);
            }
        } else {
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtil.log("no screen for link " + url);
        }
    }

    /** The product id of a shop product page (the share form: <share host>/product/<id>), or null. */
    private static String getProductId(Activity activity, Uri uri) {
        Uri host = Uri.parse(ShareUtils.getShareHost(activity));
        List<String> segments = uri.getPathSegments();
        if (uri.getHost() != null && uri.getHost().equals(host.getHost()) && segments.size() == 2
                && "product".equals(segments.get(0))) {
            return segments.get(1);
        }
        return null;
    }
}
