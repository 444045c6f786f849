package com.ixdelin.mobile.module.product.helpers;

import android.text.TextUtils;

import com.ixdelin.mobile.module.product.models.Order;

/**
 * The delivery of an order: one shipment (split type 0, tracked by the order's express number and
 * company code) or several shipments (split type 1, listed in memberOrderSplitLogisticsList).
 */
public class OrderSplitUtils {

    /** True when the order has a shipment to track, that is, it was handed to a carrier. */
    public static boolean isSplitOrder(Order order) {
        if (order.getOrderSplitType() == 1) {
            return order.getMemberOrderSplitLogisticsList() != null && !order.getMemberOrderSplitLogisticsList().isEmpty();
        }
        return !TextUtils.isEmpty(order.getExpressNum());
    }

    /** The carrier and the tracking number of a single-shipment order, e.g. "shunfeng SF1001". */
    public static String getSplitDisplayText(Order order) {
        String company = order.getExpressCompanyCode() == null ? "" : order.getExpressCompanyCode();
        return (company + " " + order.getExpressNum()).trim();
    }
}
