/*
 * Holds one split of an order: an id, its own expressNum and expressCompanyCode, and its items.
 */
package com.ixdelin.mobile.module.product.models;

import com.ixdelin.mobile.module.common.models.Item;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable, so that an Order holding a list of these can itself be serialized.
 */
public class OrderSplit implements Serializable {
    private String id;
    private String expressNum;
    private String expressCompanyCode;
    private ArrayList<Item> items;

    public String getId() {
        return id;
    }

    public String getExpressNum() {
        return expressNum;
    }

    public String getExpressCompanyCode() {
        return expressCompanyCode;
    }

    public ArrayList<Item> getItems() {
        return items;
    }
}
