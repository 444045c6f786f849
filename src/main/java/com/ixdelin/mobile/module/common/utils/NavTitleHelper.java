package com.ixdelin.mobile.module.common.utils;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

/**
 * The title of a main-tab screen: the nav string, or the tab's own name when the nav string is
 * empty; hidden when the screen's bool says so.
 */
public class NavTitleHelper {

    public static void setupTitle(Context context, TextView titleView, int hiddenBoolRes, int tabStringRes, int navStringRes) {
        if (context.getResources().getBoolean(hiddenBoolRes)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(getTitle(context, tabStringRes, navStringRes));
        }
    }

    public static void setupTitle(Context context, Toolbar toolbar, int hiddenBoolRes, int tabStringRes, int navStringRes) {
        if (context.getResources().getBoolean(hiddenBoolRes)) {
            toolbar.setTitle("");
        } else {
            toolbar.setTitle(getTitle(context, tabStringRes, navStringRes));
        }
    }

    private static String getTitle(Context context, int tabStringRes, int navStringRes) {
        String navTitle = context.getString(navStringRes);
        return TextUtils.isEmpty(navTitle) ? context.getString(tabStringRes) : navTitle;
    }
}
