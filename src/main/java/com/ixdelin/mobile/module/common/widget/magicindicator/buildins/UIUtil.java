package com.ixdelin.mobile.module.common.widget.magicindicator.buildins;

import android.content.Context;

public class UIUtil {

    /** dp to whole pixels, rounded: 3 dp at density 3 gives 9. */
    public static int dip2px(Context context, double dpValue) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * density + 0.5);
    }
}
