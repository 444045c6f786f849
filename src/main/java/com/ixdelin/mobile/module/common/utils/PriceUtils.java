package com.ixdelin.mobile.module.common.utils;

import android.content.Context;

import java.util.Map;

/**
 * Member prices. A product's memberPriceMap maps a member level id to the share of the price, in
 * percent, that members of that level pay (95 means 95% of the price).
 */
public class PriceUtils {

    /**
     * The price that the signed-in member pays for the given price: the price itself for a guest,
     * a member whose level has no entry, or a product without member prices. For example, level
     * "2" at 90 turns 1999 into 1799 (rounded down to the cent).
     */
    public static long getMemberPrice(Context context, Map<String, Long> memberPriceMap, long price) {
        if (memberPriceMap == null || memberPriceMap.isEmpty() || LocalStore.getInstance().isGuest(context)) {
            return price;
        }
        Object levelId = LocalStore.getInstance().getValue(context, "level", "id");
        Long percent = levelId == null ? null : memberPriceMap.get(String.valueOf(levelId));
        if (percent == null || percent <= 0) {
            return price;
        }
        return price * percent / 100;
    }
}
