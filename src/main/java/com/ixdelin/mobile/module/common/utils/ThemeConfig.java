package com.ixdelin.mobile.module.common.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import com.ixdelin.mobile.module.common.R;
import com.ixdelin.mobile.module.common.models.HPVisualConfig;

/**
 * The look of the home page, read once from the app's resources (values/home.xml): whether the
 * areas follow the server's visual config, the toolbar style (a transparent "alpha" toolbar over
 * the list or a plain one above it), the nav style, the spacing between areas and whether the
 * paged bottom products show.
 */
public class ThemeConfig {
    /** True when the home areas are built from the blocks of the server's visual config. */
    public static boolean useVisualConfig;

    private static boolean initialized;
    private static boolean alphaToolbar;
    private static boolean toolbarBg;
    private static boolean bottomProducts;
    private static int navStyle;
    private static int spacingMode;
    private static int areaSpacing;
    private static int backgroundColor;
    private static float density;

    public static void init(Context context) {
        if (initialized) {
            return;
        }
        Resources res = context.getResources();
        useVisualConfig = res.getBoolean(R.bool.home_use_visual_config);
        alphaToolbar = res.getBoolean(R.bool.home_alpha_toolbar);
        toolbarBg = res.getBoolean(R.bool.home_toolbar_bg);
        bottomProducts = res.getBoolean(R.bool.home_show_bottom_products);
        navStyle = res.getInteger(R.integer.home_nav_style);
        spacingMode = res.getInteger(R.integer.home_spacing_mode);
        areaSpacing = res.getDimensionPixelSize(R.dimen.home_area_spacing);
        backgroundColor = res.getColor(R.color.home_background);
        density = res.getDisplayMetrics().density;
        initialized = true;
    }

    public static boolean isAlphaToolbar() {
        return alphaToolbar;
    }

    /** A coloured block stands behind the toolbar and the first area. */
    public static boolean hasToolbarBg() {
        return toolbarBg;
    }

    /** 1: a title with a search button; any other value: a search field. */
    public static int getNavStyle() {
        return navStyle;
    }

    public static int getSpacingMode() {
        return spacingMode;
    }

    /** The space above an area in px: its config's spacing (dp) when it gives one, else the default. */
    public static int getAreaSpacing(HPVisualConfig.Config config) {
        if (config != null && config.getSpacing() > 0) {
            return (int) (config.getSpacing() * density + 0.5f);
        }
        return areaSpacing;
    }

    public static boolean showBottomProducts() {
        return bottomProducts;
    }

    /** The page background behind the areas. */
    public static void applyBackground(ImageView imageView) {
        if (imageView != null) {
            imageView.setImageDrawable(new ColorDrawable(backgroundColor));
        }
    }
}
