/*
 * Groups one special offer, by type and id, with the cart product items it covers, so a set of
 * lines can be passed on as one value.
 */
package com.ixdelin.mobile.module.product.models;

import java.util.List;

public class CalcCartData {
    private int specialOfferType;
    private String specialOfferId;
    private List<CartProductItem> products;

    public int getSpecialOfferType() {
        return specialOfferType;
    }

    public void setSpecialOfferType(int specialOfferType) {
        this.specialOfferType = specialOfferType;
    }

    public String getSpecialOfferId() {
        return specialOfferId;
    }

    public void setSpecialOfferId(String specialOfferId) {
        this.specialOfferId = specialOfferId;
    }

    public List<CartProductItem> getProducts() {
        return products;
    }

    public void setProducts(List<CartProductItem> products) {
        this.products = products;
    }
}
