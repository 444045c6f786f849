/*
 * Holds a single name string, readable through a getter but with no setter.
 */
package com.ixdelin.mobile.module.product.models;

public class ProductTag {
    private String name;

    public String getName() {
        return name;
    }
}
