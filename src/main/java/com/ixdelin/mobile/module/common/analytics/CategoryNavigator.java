/*
 * Builds an ordered map of properties for each kind of report and passes it, with an event name,
 * to reportEvent, which writes one log line through ToastUtil.log. The paid-line reports for
 * products and for categories share paidLine and differ only in their event name.
 */
package com.ixdelin.mobile.module.common.analytics;

import android.content.Context;

import com.ixdelin.mobile.module.common.utils.ToastUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's usage reports: category visits, named events and paid orders. The analytics service
 * that receives them belongs to the larger app and is not part of these modules, so each report
 * is written to the log. A report never navigates and never throws into the screen that sends it.
 */
public class CategoryNavigator {

    /** A category (or its product list) was opened or selected. */
    public static void recordVisit(Context context, String categoryId, String name, boolean recommend,
                                   boolean banner, int seq) {
        // A LinkedHashMap keeps the put order, so the logged properties read in this order.
        // Example: recordVisit(ctx, "12", "Books", true, false, 3) logs event CategoryVisit
        // {categoryId=12, name=Books, recommend=true, banner=false, seq=3}.
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("categoryId", categoryId);
        properties.put("name", name);
        properties.put("recommend", recommend);
        properties.put("banner", banner);
        properties.put("seq", seq);
        reportEvent(context, "CategoryVisit", properties);
    }

    /**
     * Every report ends here: the line is the event name followed by the map's toString, and any
     * Exception raised while logging is printed and swallowed so the calling screen carries on.
     */
    public static void reportEvent(Context context, String event, Map<String, Object> properties) {
        try {
            ToastUtil.log("event " + event + " " + properties);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the whole paid order under PayOrder: total, express, discount and the price paid,
     * with the coupon and pay method.
     */
    public static void trackOrderPaid(Context context, String orderId, long total, int express, long discount,
                                      String coupon, long payPrice, int payMethod) {
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("orderId", orderId);
        properties.put("total", total);
        properties.put("express", express);
        properties.put("discount", discount);
        properties.put("coupon", coupon);
        properties.put("payPrice", payPrice);
        properties.put("payMethod", payMethod);
        reportEvent(context, "PayOrder", properties);
    }

    public static void trackProductPaid(Context context, String orderId, int productId, String title, String category,
                                        long price, int count, long lineTotal, int discount, String coupon,
                                        long payPrice, int payMethod) {
        // Same properties as trackCategoryPaid; only the event name PayOrderProduct tells the two
        // apart in the log.
        reportEvent(context, "PayOrderProduct", paidLine(orderId, productId, title, category, price, count,
                lineTotal, discount, coupon, payPrice, payMethod));
    }

    public static void trackCategoryPaid(Context context, String orderId, int productId, String title, String category,
                                         long price, int count, long lineTotal, int discount, String coupon,
                                         long payPrice, int payMethod) {
        reportEvent(context, "PayOrderCategory", paidLine(orderId, productId, title, category, price, count,
                lineTotal, discount, coupon, payPrice, payMethod));
    }

    private static Map<String, Object> paidLine(String orderId, int productId, String title, String category,
                                                long price, int count, long lineTotal, int discount, String coupon,
                                                long payPrice, int payMethod) {
        // Eleven properties in a fixed order, shared by both paid-line reports so their log lines
        // match key for key.
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("orderId", orderId);
        properties.put("productId", productId);
        properties.put("title", title);
        properties.put("category", category);
        properties.put("price", price);
        properties.put("count", count);
        properties.put("lineTotal", lineTotal);
        properties.put("discount", discount);
        properties.put("coupon", coupon);
        properties.put("payPrice", payPrice);
        properties.put("payMethod", payMethod);
        return properties;
    }
}
