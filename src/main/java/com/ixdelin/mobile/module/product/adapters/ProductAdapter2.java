package com.ixdelin.mobile.module.product.adapters;

import com.ixdelin.mobile.module.common.models.Product;

import java.util.ArrayList;

/**
 * The plain product list of the category and product-list screens: the products as rows or, in
 * grid mode, as two-column cells, without header or footer.
 */
public class ProductAdapter2 extends ProductAdapter {

    public ProductAdapter2(ArrayList<Product> products) {
        super(products);
    }
}
