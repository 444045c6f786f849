/*
 * Pairs a list of Promotion items with a MaxResponse of Product entries, set and read only through
 * plain accessors; both fields stay null until their setters run, and the getters return the
 * stored objects themselves.
 */
package com.ixdelin.mobile.module.product.models;

import com.ixdelin.mobile.module.common.models.MaxResponse;
import com.ixdelin.mobile.module.common.models.Product;

import java.util.List;

public class PromotionResult {

    private List<Promotion> specialOfferItems;
    private MaxResponse<Product> products;

    public List<Promotion> getSpecialOfferItems() {
        return specialOfferItems;
    }

    public void setSpecialOfferItems(List<Promotion> specialOfferItems) {
        this.specialOfferItems = specialOfferItems;
    }

    public MaxResponse<Product> getProducts() {
        return products;
    }

    public void setProducts(MaxResponse<Product> products) {
        this.products = products;
    }
}
