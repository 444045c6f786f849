package com.ixdelin.mobile.module.product.models;

import com.ixdelin.mobile.module.common.models.Product;

import java.util.List;

public class PackageProducts {
    private List<Product> products;
    private boolean expanded;

    public List<Product> getProducts() {
        return products;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
