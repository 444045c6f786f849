/*
 * Carries order-level fee totals and a list of ItemsResult entries. Each entry holds freight,
 * price and discount figures and limits for balance, integral, vouchers and prepay. Nothing here
 * computes or checks any value; totals and item figures are stored as set and are not reconciled
 * with each other. The totals mix int, long and float types, and totalPriceWithLevel appears both
 * on the order and on each item.
 */
package com.ixdelin.mobile.module.product.models;

import java.util.List;

public class OrderFee {

    /**
     * Stays null until set; toString then prints null for it.
     */
    private List<ItemsResult> itemsResult;
    /**
     * The order-level totals are ints, which hold at most 2147483647 and wrap past it, while
     * totalPriceWithSpecialOffer below is a long.
     */
    private int totalPrice;
    private int totalRealPrice;
    private int totalIntegral;
    /**
     * A float stored as given. A float holds about seven significant digits, so a value such as
     * 0.1 is only approximate.
     */
    private float integralForOneYuan;
    private long totalPriceWithSpecialOffer;

    /**
     * Returns the long total as stored; it is not computed from the item list.
     */
    public long getTotalPriceWithSpecialOffer() {
        return totalPriceWithSpecialOffer;
    }

    public void setTotalPriceWithSpecialOffer(long totalPriceWithSpecialOffer) {
        this.totalPriceWithSpecialOffer = totalPriceWithSpecialOffer;
    }

    /**
     * Returns the order-level value. It is separate from the per-item totalPriceWithLevel in
     * ItemsResult, and neither is derived from the other.
     */
    public int getTotalPriceWithLevel() {
        return totalPriceWithLevel;
    }

    public void setTotalPriceWithLevel(int totalPriceWithLevel) {
        this.totalPriceWithLevel = totalPriceWithLevel;
    }

    private int totalPriceWithLevel;


    public List<ItemsResult> getItemsResult() {
        return itemsResult;
    }

    public void setItemsResult(List<ItemsResult> itemsResult) {
        this.itemsResult = itemsResult;
    }

    public int getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(int totalPrice) {
        this.totalPrice = totalPrice;
    }

    public int getTotalRealPrice() {
        return totalRealPrice;
    }

    public void setTotalRealPrice(int totalRealPrice) {
        this.totalRealPrice = totalRealPrice;
    }

    public int getTotalIntegral() {
        return totalIntegral;
    }

    public void setTotalIntegral(int totalIntegral) {
        this.totalIntegral = totalIntegral;
    }

    public float getIntegralForOneYuan() {
        return integralForOneYuan;
    }

    public void setIntegralForOneYuan(float integralForOneYuan) {
        this.integralForOneYuan = integralForOneYuan;
    }

    @Override
    public String toString() {
        // The debug text leaves out totalPriceWithSpecialOffer and totalPriceWithLevel; the item
        // list prints through each ItemsResult's own toString.
        return "OrderFee{" +
                "itemsResult=" + itemsResult +
                ", totalPrice=" + totalPrice +
                ", totalRealPrice=" + totalRealPrice +
                ", totalIntegral=" + totalIntegral +
                ", integralForOneYuan=" + integralForOneYuan +
                '}';
    }

    /**
     * A static nested class holding one item's figures. Prices and limits are int fields, while
     * the five fields from levelDiscountFee to integralShopAmount are long.
     */
    public static class ItemsResult {

        private int freightFee;
        private int maxBalance;
        private int maxIntegral;
        private int realPrice;
        private int availableVoucherCount;
        private int availableIntegral;
        private int maxVoucherFee;
        private int totalPriceWithLevel;
        private int availablePrepay;
        private int maxPrepay;
        /**
         * Assigning any of these long values to an int total on OrderFee needs an explicit cast,
         * which drops bits above the int range.
         */
        private long levelDiscountFee;
        private long specialOfferFee;
        private long memberDiscountFee;
        private long activityPackageFee;
        private long integralShopAmount;

        public long getIntegralShopAmount() {
            return integralShopAmount;
        }

        public void setIntegralShopAmount(long integralShopAmount) {
            this.integralShopAmount = integralShopAmount;
        }

        public long getActivityPackageFee() {
            return activityPackageFee;
        }

        public void setActivityPackageFee(long activityPackageFee) {
            this.activityPackageFee = activityPackageFee;
        }

        public long getLevelDiscountFee() {
            return levelDiscountFee;
        }

        public void setLevelDiscountFee(long levelDiscountFee) {
            this.levelDiscountFee = levelDiscountFee;
        }

        public long getMemberDiscountFee() {
            return memberDiscountFee;
        }

        public void setMemberDiscountFee(long memberDiscountFee) {
            this.memberDiscountFee = memberDiscountFee;
        }

        public long getSpecialOfferFee() {
            return specialOfferFee;
        }

        public void setSpecialOfferFee(long specialOfferFee) {
            this.specialOfferFee = specialOfferFee;
        }

        /**
         * availablePrepay and maxPrepay are plain ints with no check that one stays within the
         * other.
         */
        public int getAvailablePrepay() {
            return availablePrepay;
        }

        public void setAvailablePrepay(int availablePrepay) {
            this.availablePrepay = availablePrepay;
        }

        public int getMaxPrepay() {
            return maxPrepay;
        }

        public void setMaxPrepay(int maxPrepay) {
            this.maxPrepay = maxPrepay;
        }

        public int getFreightFee() {
            return freightFee;
        }

        public void setFreightFee(int freightFee) {
            this.freightFee = freightFee;
        }

        public int getMaxBalance() {
            return maxBalance;
        }

        public void setMaxBalance(int maxBalance) {
            this.maxBalance = maxBalance;
        }

        public int getMaxIntegral() {
            return maxIntegral;
        }

        public void setMaxIntegral(int maxIntegral) {
            this.maxIntegral = maxIntegral;
        }

        public int getRealPrice() {
            return realPrice;
        }

        public void setRealPrice(int realPrice) {
            this.realPrice = realPrice;
        }


        public int getAvailableVoucherCount() {
            return availableVoucherCount;
        }

        public void setAvailableVoucherCount(int availableVoucherCount) {
            this.availableVoucherCount = availableVoucherCount;
        }

        public int getAvailableIntegral() {
            return availableIntegral;
        }

        public void setAvailableIntegral(int availableIntegral) {
            this.availableIntegral = availableIntegral;
        }

        public int getMaxVoucherFee() {
            return maxVoucherFee;
        }

        public void setMaxVoucherFee(int maxVoucherFee) {
            this.maxVoucherFee = maxVoucherFee;
        }

        public int getTotalPriceWithLevel() {
            return totalPriceWithLevel;
        }

        public void setTotalPriceWithLevel(int totalPriceWithLevel) {
            this.totalPriceWithLevel = totalPriceWithLevel;
        }

        @Override
        public String toString() {
            // The debug text covers the eight int fields up to totalPriceWithLevel;
            // availablePrepay, maxPrepay and the five long fee fields are not printed.
            return "ItemsResult{" +
                    "freightFee=" + freightFee +
                    ", maxBalance=" + maxBalance +
                    ", maxIntegral=" + maxIntegral +
                    ", realPrice=" + realPrice +
                    ", availableVoucherCount=" + availableVoucherCount +
                    ", availableIntegral=" + availableIntegral +
                    ", maxVoucherFee=" + maxVoucherFee +
                    ", totalPriceWithLevel=" + totalPriceWithLevel +
                    '}';
        }
    }
}
