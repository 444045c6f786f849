/*
 * Pairs an int product id with a custom attribute key; it has setters only and no getters.
 */
package com.ixdelin.mobile.module.common.models;

public class CachedProduct {
    private int productId;
    private String customAttrKey;

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public void setCustomAttrKey(String customAttrKey) {
        this.customAttrKey = customAttrKey;
    }
}
