package com.ixdelin.mobile.module.common.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ixdelin.mobile.module.common.R;
import com.ixdelin.mobile.module.common.models.ShareContent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Sharing a page. The social-network share SDKs are not part of these modules, so a share goes to
 * the system's share sheet as text (title and link), and the link is copied when the content asks
 * for it.
 */
public class ShareUtils {

    /** The web host of shared links: the shop's server, without a trailing slash. */
    public static String getShareHost(Context context) {
        String host = UrlHelper.getBaseUrl(context);
        return host.endsWith("/") ? host.substring(0, host.length() - 1) : host;
    }

    /** A mini-program page with its query, e.g. "/pages/b2c/product/detail/index?q=product%2F101". */
    public static String getMiniProgramPath(Context context, String path, String query) {
        if (TextUtils.isEmpty(query)) {
            return path;
        }
        try {
            return path + "?q=" + URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return path;
        }
    }

    public static void share(Activity activity, ShareContent content) {
        String link = content.getShareUrl() == null ? "" : content.getShareUrl();
        if (content.isCopyToShare() && !TextUtils.isEmpty(link)) {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText(content.getTitle(), link));
            }
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, content.getTitle());
        intent.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(link) ? content.getTitle() : content.getTitle() + " " + link);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_title)));
    }
}
