package com.ixdelin.mobile.module.common.models;

/**
 * What PayActivity asks the cashier for: the orders (ids and bill numbers, comma-joined when
 * several are paid together) or, for a top-up (payType 10), the package's objectId; the amount
 * in cents, the subject and the payType (0 order, 5 group buy, 10 top-up, 21 presell deposit).
 */
public class CashierCreateRequest {
    private String orderId;
    private String billNum;
    private String objectId;
    private long amount;
    private String subject;
    private int payType;

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setBillNum(String billNum) {
        this.billNum = billNum;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setPayType(int payType) {
        this.payType = payType;
    }
}
