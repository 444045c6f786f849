package com.ixdelin.mobile.module.common.models;

import com.ixdelin.mobile.module.product.models.ProductTag;

import java.util.List;

public class TagGroup {
    private List<ProductTag> productTagEntities;

    public List<ProductTag> getProductTagEntities() {
        return productTagEntities;
    }
}
