/*
 * Holds a promotion's id, name, int type and description, each read-only through a getter.
 */
package com.ixdelin.mobile.module.product.models;

public class Promotion {
    private String id;
    private String name;
    private int type;
    private String description;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }
}
