package com.ixdelin.mobile.module.common.utils;

import java.util.HashSet;
import java.util.Set;

/**
 * Orders whose payment was handed to a pay provider and is not yet confirmed by it. The pay
 * screen marks them; the order screens show "waiting for payment confirmation" for them.
 */
public class OrderUtils {
    private static final Set<String> pendingConfirm = new HashSet<>();

    public static synchronized void setPendingConfirm(String orderId, boolean pending) {
        if (pending) {
            pendingConfirm.add(orderId);
        } else {
            pendingConfirm.remove(orderId);
        }
    }

    public static synchronized boolean isPendingConfirm(String orderId) {
        return orderId != null && pendingConfirm.contains(orderId);
    }
}
