/*
 * Carries a new count for one cart line; it has setters only, and no getters.
 */
package com.ixdelin.mobile.module.product.models;

public class CartProductCountData {
    private int number;
    private String shopCartId;

    public void setNumber(int number) {
        this.number = number;
    }

    public void setShopCartId(String shopCartId) {
        this.shopCartId = shopCartId;
    }
}
