/*
 * A named group of product tags. Both have getters only, so they hold whatever the object was
 * filled with.
 */
package com.ixdelin.mobile.module.common.models;

import com.ixdelin.mobile.module.product.models.ProductTag;

import java.util.List;

public class TagGroup {
    private String name;
    private List<ProductTag> productTagEntities;

    public String getName() {
        return name;
    }

    public List<ProductTag> getProductTagEntities() {
        return productTagEntities;
    }
}
