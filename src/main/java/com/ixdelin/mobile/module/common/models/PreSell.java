/*
 * A serializable presell plan: a type, the presell window, deposit and deduction prices, a
 * final-payment window, a planned delivery text and the presell price. Only the type and the
 * presell window have setters; the rest are read-only.
 */
package com.ixdelin.mobile.module.common.models;

import java.io.Serializable;

public class PreSell implements Serializable {
    private int presellType;
    private long presellStartAt;
    private long presellEndAt;
    private String id;
    private long depositPrice;
    /**
     * A value separate from depositPrice; nothing in this class derives one from the other.
     */
    private long depositDeductionPrice;
    private long finalPaymentStartAt;
    private long finalPaymentEndAt;
    /**
     * Text, unlike the long *At times, so it cannot be ordered against them numerically.
     */
    private String planDeliveryTime;
    private long presellPrice;

    public int getPresellType() {
        return presellType;
    }

    public void setPresellType(int presellType) {
        this.presellType = presellType;
    }

    public long getPresellStartAt() {
        return presellStartAt;
    }

    public void setPresellStartAt(long presellStartAt) {
        this.presellStartAt = presellStartAt;
    }

    public long getPresellEndAt() {
        return presellEndAt;
    }

    public void setPresellEndAt(long presellEndAt) {
        this.presellEndAt = presellEndAt;
    }

    public String getId() {
        return id;
    }

    public long getDepositPrice() {
        return depositPrice;
    }

    public long getDepositDeductionPrice() {
        return depositDeductionPrice;
    }

    public long getFinalPaymentStartAt() {
        return finalPaymentStartAt;
    }

    public long getFinalPaymentEndAt() {
        return finalPaymentEndAt;
    }

    public String getPlanDeliveryTime() {
        return planDeliveryTime;
    }

    public long getPresellPrice() {
        return presellPrice;
    }
}
