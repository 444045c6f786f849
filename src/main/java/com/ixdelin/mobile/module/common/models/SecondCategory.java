/*
 * A category node with id, name and flag, the products in it, and two lists of SecondCategory
 * (secondary and children), so categories can nest to any depth. Only id and name have setters.
 */
package com.ixdelin.mobile.module.common.models;

import java.io.Serializable;
import java.util.List;

public class SecondCategory implements Serializable {
    private int id;
    private String name;
    private int flag;
    private List<SecondCategory> secondary;
    private List<SecondCategory> children;
    private List<Product> products;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getFlag() {
        return flag;
    }

    public List<SecondCategory> getSecondary() {
        return secondary;
    }

    public List<SecondCategory> getChildren() {
        return children;
    }

    public List<Product> getProducts() {
        return products;
    }
}
