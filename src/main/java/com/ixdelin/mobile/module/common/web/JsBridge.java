package com.ixdelin.mobile.module.common.web;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.ixdelin.mobile.module.common.activities.ImageSlideViewerActivity;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The object that the app's HTML pages reach as "android_bridge", and the preparation of that
 * HTML: picture addresses made loadable, and every picture made to open the gallery on a tap.
 */
public class JsBridge {
    /**
     * Appended to a page: each picture, when tapped, hands all the page's picture addresses and its
     * own index to openImage.
     */
    private static final String IMAGE_SCRIPT = "<script>(function(){var l=document.getElementsByTagName('img'),a=[];"
            + "for(var i=0;i<l.length;i++){a.push(l[i].src);}"
            + "for(var j=0;j<l.length;j++){(function(n){l[n].onclick=function(){"
            + "window.android_bridge.openImage(a.join('\\n'),n);};})(j);}})();</script>";

    private final Activity activity;

    public JsBridge(Activity activity) {
        this.activity = activity;
    }

    /** The product detail HTML ready for the web view: normalized, then processed. */
    public static String formatContent(String html) {
        return processHtml(normalizeHtml(html));
    }

    /** Scheme-less addresses ("//host/a.png") get "http:", so a page loaded without a base URL finds them. */
    public static String normalizeHtml(String html) {
        if (TextUtils.isEmpty(html)) {
            return "";
        }
        return html.replace("src=\"//", "src=\"http://").replace("src='//", "src='http://")
                .replace("href=\"//", "href=\"http://");
    }

    /** Adds the picture-tap script to a page that has pictures. */
    public static String processHtml(String html) {
        if (html == null || !html.toLowerCase().contains("<img")) {
            return html == null ? "" : html;
        }
        return html + IMAGE_SCRIPT;
    }

    /** Opens the gallery at the tapped picture; urls are the page's picture addresses, one a line. */
    @JavascriptInterface
    public void openImage(String urls, int index) {
        if (TextUtils.isEmpty(urls)) {
            return;
        }
        ArrayList<String> pics = new ArrayList<>(Arrays.asList(urls.split("\n")));
        Intent intent = new Intent(activity, ImageSlideViewerActivity.class);
        intent.putStringArrayListExtra("pics", pics);
        intent.putExtra("position", Math.max(0, Math.min(index, pics.size() - 1)));
        activity.startActivity(intent);
    }
}
