package com.ixdelin.mobile.module.common.utils;

import android.content.Context;

import com.ixdelin.mobile.module.common.R;

/**
 * The name of a delivery mode code (Order.express, FreightMode.express): 0 express, 1 same-city
 * delivery, 2 logistics, 3 EMS, 4 merchant delivery, 5 self pickup; -1 means the address is not
 * served.
 */
public class ExpressUtils {

    public static String getExpressName(Context context, int express) {
        if (express == -1) {
            return context.getString(R.string.express_not_supported);
        }
        String[] names = context.getResources().getStringArray(R.array.express_type_names);
        return express >= 0 && express < names.length ? names[express] : names[0];
    }
}
