/*
 * Adds a title and a settable product list to what Area holds.
 */
package com.ixdelin.mobile.module.product.models;

import com.google.gson.annotations.SerializedName;
import com.ixdelin.mobile.module.common.models.Product;

import java.util.List;

public class ProductArea extends Area {
    /**
     * Gson reads this list from a JSON key named items or products, and writes it back out as
     * items.
     */
    @SerializedName(value = "items", alternate = "products")
    private List<Product> products;
    private String title;

    public List<Product> getProducts() {
        return products;
    }

    public void setProducts(List<Product> products) {
        this.products = products;
    }

    public String getTitle() {
        return title;
    }
}
