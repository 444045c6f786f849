package com.ixdelin.mobile.module.common.models;

import java.io.Serializable;

/**
 * The cashier order the server created: its id, the amount it will collect (cents), the subject
 * and whether it is paid yet.
 */
public class CashierCreateInfo implements Serializable {
    private String cashierId;
    private long amount;
    private String subject;
    private int payType;
    private boolean paid;

    public String getCashierId() {
        return cashierId;
    }

    public long getAmount() {
        return amount;
    }

    public String getSubject() {
        return subject;
    }

    public int getPayType() {
        return payType;
    }

    public boolean isPaid() {
        return paid;
    }
}
