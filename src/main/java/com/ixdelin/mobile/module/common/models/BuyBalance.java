/*
 * One purchasable balance package, read-only: objectId, title, price, balance and integral. Its
 * objectId fits the top-up CashierCreateRequest (payType 10), which carries a package objectId.
 */
package com.ixdelin.mobile.module.common.models;

public class BuyBalance {
    private String objectId;
    private String title;
    private long price;
    private long balance;
    private int integral;

    public String getObjectId() {
        return objectId;
    }

    public String getTitle() {
        return title;
    }

    public long getPrice() {
        return price;
    }

    public long getBalance() {
        return balance;
    }

    public int getIntegral() {
        return integral;
    }
}
