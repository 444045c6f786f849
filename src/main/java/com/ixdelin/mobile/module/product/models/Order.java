/*
 * Holds one order as a flat set of fields: ids and int status codes, the items, long money
 * amounts, deposit and final-payment figures, name, tel and street, receipt texts, and express
 * data. One express pair sits on the order itself, and one more sits in each OrderSplit of the
 * split list. Some fields have setters and the rest only getters, so code holding an Order can
 * change just the former. No field has an initializer, so each stays null, 0 or false until
 * assigned.
 */
package com.ixdelin.mobile.module.product.models;

import com.ixdelin.mobile.module.common.models.Item;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Java serialization of an Order reaches every non-transient field, so whatever is stored in
 * items, distInfo, memberOrderSplitLogisticsList and regionOrderIncome must be Serializable too;
 * OrderSplit and RegionAgentIncome implement it.
 */
public class Order implements Serializable {
    private String id;
    private String billNum;
    private int orderStatus;
    private int presellType;
    private int orderSplitType;
    /**
     * A LinkedHashMap keeps its keys in insertion order, so iterating customFields yields them in
     * the order they were put in.
     */
    private LinkedHashMap<String, String> customFields;
    /**
     * Typed as ArrayList rather than List, so setItems accepts only an ArrayList.
     */
    private ArrayList<Item> items;
    private int afterSaleStatus;
    /**
     * A separate int from afterSaleStatus, with its own getter and no setter; reading one does not
     * give the other.
     */
    private int afterSaleState;
    private int refundStatus;
    private int payMethod;
    private long payTime;
    private long createdAt;
    /**
     * Money values from here on are long, so totals past the int limit of 2,147,483,647 still fit;
     * integral and integralActualFee are the int exceptions.
     */
    private long total;
    private long freightFee;
    private int integral;
    private boolean integralShopFlag;
    private long specialOfferFee;
    private long activityPackageFee;
    private long memberDiscountFee;
    private long voucherFee;
    private int integralActualFee;
    private long balanceFee;
    private long prepayCardConsumeFee;
    private long discountFee;
    private long merchantDiscountFee;
    private long payPrice;
    /**
     * offsetFinalPaymentAt, like payTime, createdAt and depositPayTime, is a raw long; this class
     * applies no unit or time zone conversion to it.
     */
    private long offsetFinalPaymentAt;
    private long depositPrice;
    private long depositDeductionPrice;
    private long finalPaymentPrice;
    private long depositPayTime;
    private int receiverAddressId;
    /**
     * zoneCode is an int, so leading zeros are not kept: setting it from
     * Integer.parseInt("010100") stores and returns 10100.
     */
    private int zoneCode;
    private String name;
    private String tel;
    private String street;
    private int express;
    private DistInfo distInfo;
    private String remarks;
    private String receiptType;
    private String receiptContent;
    private String receiptHeading;
    private String receiptNumber;
    /**
     * This pair belongs to the order as a whole; each OrderSplit in memberOrderSplitLogisticsList
     * carries its own expressNum, expressCompanyCode and items, so a split order can have several.
     */
    private String expressNum;
    private String expressCompanyCode;
    private ArrayList<OrderSplit> memberOrderSplitLogisticsList;
    private boolean regionAgentOrder;
    private RegionAgentIncome regionOrderIncome;
    private String payerRealname;
    private String payerIdentity;
    /**
     * Kept as a String, the same type as DeliveryPoint's objectId; it has both a getter and a
     * setter.
     */
    private String deliveryPointId;
    private String voucherId;

    public String getId() {
        return id;
    }

    public String getBillNum() {
        return billNum;
    }

    public void setBillNum(String billNum) {
        this.billNum = billNum;
    }

    public int getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(int orderStatus) {
        this.orderStatus = orderStatus;
    }

    public int getPresellType() {
        return presellType;
    }

    public void setPresellType(int presellType) {
        this.presellType = presellType;
    }

    public int getOrderSplitType() {
        return orderSplitType;
    }

    /**
     * Returns the stored map itself, not a copy, so edits through it change this order, and null
     * comes back when none was set.
     */
    public LinkedHashMap<String, String> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(LinkedHashMap<String, String> customFields) {
        this.customFields = customFields;
    }

    /**
     * Like getCustomFields, hands out the stored list, so adding or removing items through it
     * changes this order.
     */
    public ArrayList<Item> getItems() {
        return items;
    }

    public void setItems(ArrayList<Item> items) {
        this.items = items;
    }

    public int getAfterSaleStatus() {
        return afterSaleStatus;
    }

    public int getAfterSaleState() {
        return afterSaleState;
    }

    public int getRefundStatus() {
        return refundStatus;
    }

    public int getPayMethod() {
        return payMethod;
    }

    public void setPayMethod(int payMethod) {
        this.payMethod = payMethod;
    }

    public long getPayTime() {
        return payTime;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public long getFreightFee() {
        return freightFee;
    }

    public void setIntegral(int integral) {
        this.integral = integral;
    }

    public boolean isIntegralShopFlag() {
        return integralShopFlag;
    }

    public void setIntegralShopFlag(boolean integralShopFlag) {
        this.integralShopFlag = integralShopFlag;
    }

    public long getSpecialOfferFee() {
        return specialOfferFee;
    }

    public long getActivityPackageFee() {
        return activityPackageFee;
    }

    public long getMemberDiscountFee() {
        return memberDiscountFee;
    }

    public void setMemberDiscountFee(long memberDiscountFee) {
        this.memberDiscountFee = memberDiscountFee;
    }

    public long getVoucherFee() {
        return voucherFee;
    }

    public int getIntegralActualFee() {
        return integralActualFee;
    }

    public long getBalanceFee() {
        return balanceFee;
    }

    public void setBalanceFee(long balanceFee) {
        this.balanceFee = balanceFee;
    }

    public long getPrepayCardConsumeFee() {
        return prepayCardConsumeFee;
    }

    public void setPrepayCardConsumeFee(long prepayCardConsumeFee) {
        this.prepayCardConsumeFee = prepayCardConsumeFee;
    }

    public long getDiscountFee() {
        return discountFee;
    }

    public void setDiscountFee(long discountFee) {
        this.discountFee = discountFee;
    }

    public long getMerchantDiscountFee() {
        return merchantDiscountFee;
    }

    public long getPayPrice() {
        return payPrice;
    }

    public void setPayPrice(long payPrice) {
        this.payPrice = payPrice;
    }

    public long getOffsetFinalPaymentAt() {
        return offsetFinalPaymentAt;
    }

    public long getDepositPrice() {
        return depositPrice;
    }

    public long getDepositDeductionPrice() {
        return depositDeductionPrice;
    }

    public long getFinalPaymentPrice() {
        return finalPaymentPrice;
    }

    public long getDepositPayTime() {
        return depositPayTime;
    }

    public int getReceiverAddressId() {
        return receiverAddressId;
    }

    public void setReceiverAddressId(int receiverAddressId) {
        this.receiverAddressId = receiverAddressId;
    }

    public int getZoneCode() {
        return zoneCode;
    }

    public void setZoneCode(int zoneCode) {
        this.zoneCode = zoneCode;
    }

    public String getName() {
        return name;
    }

    public String getTel() {
        return tel;
    }

    public String getStreet() {
        return street;
    }

    public int getExpress() {
        return express;
    }

    public void setExpress(int express) {
        this.express = express;
    }

    public DistInfo getDistInfo() {
        return distInfo;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getReceiptType() {
        return receiptType;
    }

    public void setReceiptType(String receiptType) {
        this.receiptType = receiptType;
    }

    public String getReceiptContent() {
        return receiptContent;
    }

    public void setReceiptContent(String receiptContent) {
        this.receiptContent = receiptContent;
    }

    public String getReceiptHeading() {
        return receiptHeading;
    }

    public void setReceiptHeading(String receiptHeading) {
        this.receiptHeading = receiptHeading;
    }

    public String getReceiptNumber() {
        return receiptNumber;
    }

    public void setReceiptNumber(String receiptNumber) {
        this.receiptNumber = receiptNumber;
    }

    public String getExpressNum() {
        return expressNum;
    }

    public String getExpressCompanyCode() {
        return expressCompanyCode;
    }

    /**
     * Returns the stored split list as is; it is null when none was assigned, so callers must
     * check before iterating.
     */
    public ArrayList<OrderSplit> getMemberOrderSplitLogisticsList() {
        return memberOrderSplitLogisticsList;
    }

    public boolean isRegionAgentOrder() {
        return regionAgentOrder;
    }

    public void setRegionAgentOrder(boolean regionAgentOrder) {
        this.regionAgentOrder = regionAgentOrder;
    }

    /**
     * regionAgentOrder and regionOrderIncome are set independently; nothing here keeps the flag
     * and the income object in step.
     */
    public RegionAgentIncome getRegionOrderIncome() {
        return regionOrderIncome;
    }

    public void setRegionOrderIncome(RegionAgentIncome regionOrderIncome) {
        this.regionOrderIncome = regionOrderIncome;
    }

    public void setPayerRealname(String payerRealname) {
        this.payerRealname = payerRealname;
    }

    public void setPayerIdentity(String payerIdentity) {
        this.payerIdentity = payerIdentity;
    }

    public String getDeliveryPointId() {
        return deliveryPointId;
    }

    public void setDeliveryPointId(String deliveryPointId) {
        this.deliveryPointId = deliveryPointId;
    }

    public void setVoucherId(String voucherId) {
        this.voucherId = voucherId;
    }
}
