package com.ixdelin.mobile.module.product.helpers;

import com.ixdelin.mobile.module.common.models.Product;

/**
 * Promotion rules of a product, judged by the server's time that came with the product.
 */
public class PromotionUtils {

    /**
     * True while a flash sale (panic switch on, promotion type 0) runs: begun, not ended, not
     * stopped (status 2) and with units left.
     */
    public static boolean isPromotionProduct(Product product) {
        if (product == null || !product.isPanicSwitch() || product.getPromotionType() != 0) {
            return false;
        }
        long now = product.getServerTime() > 0 ? product.getServerTime() : System.currentTimeMillis();
        return product.getPanicStatus() != 2 && product.getPanicCount() > 0
                && product.getPanicBegin() < now && now < product.getPanicEnd();
    }
}
