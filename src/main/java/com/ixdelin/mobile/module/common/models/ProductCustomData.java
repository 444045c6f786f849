package com.ixdelin.mobile.module.common.models;

import java.io.Serializable;

public class ProductCustomData implements Serializable {
    private long price;
    private String key;
    /** The attribute's text, e.g. "Ground". */
    private String name;
    private int stock;
    /** The product (and, with key, the attribute set) whose order fields follow. */
    private int productId;
    private java.util.List<ProductOrderCustomAttr> orderCustomAttrs;

    public long getPrice() {
        return price;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public int getStock() {
        return stock;
    }

    public int getProductId() {
        return productId;
    }

    public java.util.List<ProductOrderCustomAttr> getOrderCustomAttrs() {
        return orderCustomAttrs;
    }
}
