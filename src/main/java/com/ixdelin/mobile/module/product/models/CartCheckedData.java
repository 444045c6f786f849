/*
 * Carries the checked state of one cart entry, identified by shopCartId, together with the special
 * offer id it belongs to.
 */
package com.ixdelin.mobile.module.product.models;

public class CartCheckedData {
    private boolean checked;
    private String shopCartId;
    private String specialOfferId;

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getShopCartId() {
        return shopCartId;
    }

    public void setShopCartId(String shopCartId) {
        this.shopCartId = shopCartId;
    }

    public String getSpecialOfferId() {
        return specialOfferId;
    }

    public void setSpecialOfferId(String specialOfferId) {
        this.specialOfferId = specialOfferId;
    }
}
