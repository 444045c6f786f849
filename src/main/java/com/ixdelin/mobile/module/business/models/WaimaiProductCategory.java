package com.ixdelin.mobile.module.business.models;

import com.ixdelin.mobile.module.common.models.Product;

import java.util.List;

public class WaimaiProductCategory {
    private List<Product> products;

    public List<Product> getProducts() {
        return products;
    }
}
