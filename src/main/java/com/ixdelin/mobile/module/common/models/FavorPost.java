/*
 * An int product id, an int type and a custom attribute key, fixed once by the constructor and
 * never changed after.
 */
package com.ixdelin.mobile.module.common.models;

public class FavorPost {
    private int productId;
    private int type;
    private String customAttrKey;

    public FavorPost(int productId, int type, String customAttrKey) {
        this.productId = productId;
        this.type = type;
        this.customAttrKey = customAttrKey;
    }
}
