/*
 * Holds one product bundle: an id, a title, three long prices, an int special-offer type, the
 * bundled products and an expanded flag. Only expanded has a setter, so it is the one value code
 * here can change after the object is built.
 */
package com.ixdelin.mobile.module.product.models;

import com.ixdelin.mobile.module.common.models.Product;

import java.util.List;

public class PackageProducts {
    private String id;
    private String title;
    private long price;
    private long originalPrice;
    private long masterPackagePrice;
    private int specialOfferType;
    private List<Product> products;
    private boolean expanded;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /** The bundle's price, all its products together. */
    public long getPrice() {
        return price;
    }

    /**
     * originalPrice is a field separate from price; nothing here computes one from the other or
     * from the products' prices.
     */
    public long getOriginalPrice() {
        return originalPrice;
    }

    /** The price of the product the bundle is shown for, inside the bundle. */
    public long getMasterPackagePrice() {
        return masterPackagePrice;
    }

    public int getSpecialOfferType() {
        return specialOfferType;
    }

    public List<Product> getProducts() {
        return products;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
