package com.ixdelin.mobile.module.common.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.ixdelin.mobile.module.common.R;

/**
 * A see-through status bar over a screen whose toolbar reaches up under it. The colour behind the
 * status bar is a view of the decor with id STATUS_BAR_VIEW_ID, so screens can tell that the
 * status bar was made see-through.
 */
public class StatusBarUtil {
    public static final int STATUS_BAR_VIEW_ID = R.id.status_bar_view;

    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * Lets the content draw under the status bar, colours it with color at alpha (0 see-through,
     * 255 solid) and moves the toolbar's content down by the status bar's height (once).
     */
    public static void setStatusBar(Activity activity, int alpha, int color, Toolbar toolbar) {
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        int height = getStatusBarHeight(activity);
        ViewGroup decorView = (ViewGroup) window.getDecorView();
        View statusBarView = decorView.findViewById(STATUS_BAR_VIEW_ID);
        if (statusBarView == null) {
            statusBarView = new View(activity);
            statusBarView.setId(STATUS_BAR_VIEW_ID);
            decorView.addView(statusBarView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        }
        statusBarView.setBackgroundColor(ColorUtils.setAlphaComponent(color, alpha));
        if (toolbar != null && toolbar.getTag(STATUS_BAR_VIEW_ID) == null) {
            toolbar.setTag(STATUS_BAR_VIEW_ID, Boolean.TRUE);
            toolbar.setPadding(toolbar.getPaddingLeft(), toolbar.getPaddingTop() + height,
                    toolbar.getPaddingRight(), toolbar.getPaddingBottom());
            ViewGroup.LayoutParams params = toolbar.getLayoutParams();
            if (params != null && params.height > 0) {
                params.height += height;
                toolbar.setLayoutParams(params);
            }
        }
    }
}
