package com.ixdelin.mobile.module.common.models;

/**
 * A voucher of the voucher centre: its face value and the order amount it needs (cents, 0 for
 * none), and whether the signed-in member has received it or none are left.
 */
public class Voucher {
    private String id;
    private String title;
    private long price;
    private long conditionPrice;
    private boolean received;
    private boolean soldOut;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public long getPrice() {
        return price;
    }

    public long getConditionPrice() {
        return conditionPrice;
    }

    public boolean isReceived() {
        return received;
    }

    public void setReceived(boolean received) {
        this.received = received;
    }

    public boolean isSoldOut() {
        return soldOut;
    }
}
