package com.ixdelin.mobile.module.common.utils;

import android.content.Context;
import android.text.TextUtils;

/**
 * Image addresses as the server gives them (absolute, scheme-less "//host/..." or a path on the
 * backend) and their resized forms. ImageLoader resolves a path against the backend's base URL.
 */
public class ImageUrlUtils {

    /** "//host/a.png" gets "http:"; absolute URLs and paths stay; null gives "". */
    public static String getFullUrl(String url) {
        if (url == null) {
            return "";
        }
        url = url.trim();
        if (url.startsWith("//")) {
            return "http:" + url;
        }
        return url;
    }

    /**
     * The image at a size of width x height dp (as "w" and "h" pixels in the query), e.g.
     * getResizedUrl(ctx, "img/1.png", 86, 86) at density 2 gives "img/1.png?w=172&h=172". A side of
     * 0 or less is left to the image's ratio; with both so, the original image is asked for.
     */
    public static String getResizedUrl(Context context, String url, int width, int height) {
        String full = getFullUrl(url);
        if (TextUtils.isEmpty(full) || (width <= 0 && height <= 0)) {
            return full;
        }
        StringBuilder builder = new StringBuilder(full);
        builder.append(full.contains("?") ? '&' : '?');
        if (width > 0) {
            builder.append("w=").append(ScreenUtils.dpToPx(context, width));
        }
        if (height > 0) {
            builder.append(width > 0 ? "&" : "").append("h=").append(ScreenUtils.dpToPx(context, height));
        }
        return builder.toString();
    }
}
