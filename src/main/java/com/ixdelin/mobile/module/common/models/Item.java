/*
 * A serializable order line: the product and its attribute set, the count and price, and the ids
 * and flags of any promotion it belongs to (panic, group, presell, special offer, gift, integral
 * shop). Some fields are only set here, such as panic, presellType, specialOfferId,
 * isMasterProduct, giftId and productCustom. Others are only read, such as id, orderId, coverIcon
 * and presell.
 */
package com.ixdelin.mobile.module.common.models;

import java.io.Serializable;

public class Item implements Serializable {
    private int id;
    private String orderId;
    private int productId;
    private String title;
    private String coverIcon;
    private int count;
    /**
     * A long, while count is an int, so their product is a long: for example, 1990 × 3 gives 5970
     * with no int overflow.
     */
    private long price;
    private boolean panic;
    private String customAttrKey;
    private String customAttrInfo;
    /**
     * An int that reads 0 when never set, as every int field in this class does.
     */
    private int groupId;
    private String serialNumber;
    private int integralShopAmount;
    /**
     * Write-only here. getPresell().getPresellType() is the readable type and is a separate value,
     * so setting one does not change the other.
     */
    private int presellType;
    /**
     * PreSell implements Serializable, which lets an Item holding one be written by Java
     * serialization. A field of a non-serializable type would throw NotSerializableException.
     */
    private PreSell presell;
    private String specialOfferId;
    private int specialOfferType;
    /**
     * Keeps the is prefix although its setter is setMasterProduct and there is no getter. Code
     * that maps by field name sees isMasterProduct.
     */
    private boolean isMasterProduct;
    private boolean gift;
    /**
     * A long, unlike the int ids beside it, and set only through setGiftId.
     */
    private long giftId;
    private String categories;
    private String remark;
    private String productCustom;

    public int getId() {
        return id;
    }

    public String getOrderId() {
        return orderId;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCoverIcon() {
        return coverIcon;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getPrice() {
        return price;
    }

    public void setPrice(long price) {
        this.price = price;
    }

    public void setPanic(boolean panic) {
        this.panic = panic;
    }

    public String getCustomAttrKey() {
        return customAttrKey;
    }

    public void setCustomAttrKey(String customAttrKey) {
        this.customAttrKey = customAttrKey;
    }

    public String getCustomAttrInfo() {
        return customAttrInfo;
    }

    public void setCustomAttrInfo(String customAttrInfo) {
        this.customAttrInfo = customAttrInfo;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public int getIntegralShopAmount() {
        return integralShopAmount;
    }

    public void setIntegralShopAmount(int integralShopAmount) {
        this.integralShopAmount = integralShopAmount;
    }

    public void setPresellType(int presellType) {
        this.presellType = presellType;
    }

    public PreSell getPresell() {
        return presell;
    }

    public void setSpecialOfferId(String specialOfferId) {
        this.specialOfferId = specialOfferId;
    }

    public int getSpecialOfferType() {
        return specialOfferType;
    }

    public void setSpecialOfferType(int specialOfferType) {
        this.specialOfferType = specialOfferType;
    }

    public void setMasterProduct(boolean masterProduct) {
        this.isMasterProduct = masterProduct;
    }

    public boolean isGift() {
        return gift;
    }

    public void setGift(boolean gift) {
        this.gift = gift;
    }

    public void setGiftId(long giftId) {
        this.giftId = giftId;
    }

    public String getCategories() {
        return categories;
    }

    public void setCategories(String categories) {
        this.categories = categories;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setProductCustom(String productCustom) {
        this.productCustom = productCustom;
    }
}
