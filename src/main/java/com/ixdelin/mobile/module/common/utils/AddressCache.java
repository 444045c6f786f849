package com.ixdelin.mobile.module.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers, on this device, the address the last order went to and the pickup point chosen for
 * each address, so the next order confirmation starts from them.
 */
public class AddressCache {
    private static final String FILE = "address_cache";
    private static final String KEY_LAST_ADDRESS = "last_address_id";
    private static final String KEY_POINT_PREFIX = "delivery_point_";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static String getLastAddressId(Context context) {
        return prefs(context).getString(KEY_LAST_ADDRESS, null);
    }

    public static void saveLastAddressId(Context context, String addressId) {
        prefs(context).edit().putString(KEY_LAST_ADDRESS, addressId).apply();
    }

    /** The pickup point last chosen for this address, or null. */
    public static String getDeliveryPointId(Context context, String addressId) {
        return prefs(context).getString(KEY_POINT_PREFIX + addressId, null);
    }

    public static void saveDeliveryPointId(Context context, String addressId, String pointId) {
        prefs(context).edit().putString(KEY_POINT_PREFIX + addressId, pointId).apply();
    }
}
