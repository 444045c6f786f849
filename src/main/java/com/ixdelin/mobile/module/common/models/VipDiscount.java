package com.ixdelin.mobile.module.common.models;

import java.io.Serializable;

/** One member level's discount on a product: the level, its share of the price in percent, and that price. */
public class VipDiscount implements Serializable {
    private String levelId;
    private String levelName;
    private int discount;
    private long price;

    public String getLevelId() {
        return levelId;
    }

    public String getLevelName() {
        return levelName;
    }

    public int getDiscount() {
        return discount;
    }

    public long getPrice() {
        return price;
    }
}
