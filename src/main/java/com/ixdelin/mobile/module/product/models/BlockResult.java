/*
 * Holds the settled totals for one promotion block: the full-reduction promotion items with their
 * offer id, the current and original total amounts as longs, and the integral-shop points total as
 * an int. CartBlock carries one of these in its blockResult field.
 */
package com.ixdelin.mobile.module.product.models;

import java.util.List;

public class BlockResult {//优惠活动商品集合

    private int totalIntegralAmount;//积分商城积分
    private List<Promotion> specialOfferItems; //优惠'满减'活动商品集合
    private long totalAmount; //结算商品总金额
    private String specialOfferId;//优惠'满减'活动id
    private long originalTotalAmount;//结算商品原总金额

    public int getTotalIntegralAmount() {
        return totalIntegralAmount;
    }

    public void setTotalIntegralAmount(int totalIntegralAmount) {
        this.totalIntegralAmount = totalIntegralAmount;
    }

    public List<Promotion> getSpecialOfferItems() {
        return specialOfferItems;
    }

    public void setSpecialOfferItems(List<Promotion> specialOfferItems) {
        this.specialOfferItems = specialOfferItems;
    }

    public long getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(long totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getSpecialOfferId() {
        return specialOfferId;
    }

    public void setSpecialOfferId(String specialOfferId) {
        this.specialOfferId = specialOfferId;
    }

    public long getOriginalTotalAmount() {
        return originalTotalAmount;
    }

    public void setOriginalTotalAmount(long originalTotalAmount) {
        this.originalTotalAmount = originalTotalAmount;
    }
}
