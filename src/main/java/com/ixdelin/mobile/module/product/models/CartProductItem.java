/*
 * Represents one cart line as a Serializable object. It combines product display data, quantity
 * rules, special-offer links, presale timing and integral-shop fields. Every field is a primitive
 * or a String, so default Java serialization covers the whole object. No serialVersionUID is
 * declared, so the runtime derives one from the class shape, and adding or removing fields changes
 * it. isPresell is the only method that computes anything; every other member stores or returns a
 * field.
 */
package com.ixdelin.mobile.module.product.models;

import java.io.Serializable;

public class CartProductItem implements Serializable {

	private boolean isGift;
	private int memberId;
	/**
	 * Stored as a long, while integralShopPrice below is an int.
	 */
	private long price;
	private int productId;
	private boolean valid;
	private int count;
	private int conditionsAmount;//特惠最小下单数量
	private boolean isMasterProduct;//是否这主商品，一般为false
	private int specialOfferType;//特惠类型，参考Product模型参数

	private boolean isLimitBuy;//是否限制购买
	private String createdAt;
	private String freightId;
	private String objectId;
	private String specialOfferId;
	private String updatedAt;

	/**
	 * Selection state of the line, kept apart from valid.
	 */
	private boolean checked;
	private String attrText;
	private String productIcon;
	private String title;
	private int minBuyNumber;//最小购买数量
	private int addNumber;//累加购买数量
	private String unit;//商品单位-件/份/个
	private int limitBuyNumber;
	private String customAttrKey;
	private int giftId;
	
	/**
	 * Stored and printed by toString but never checked against count inside this class.
	 */
	private int stock;
	private String serialNumber;
	
	// 预售-begin
	private int presellType;//预售类型 0:正常售卖 1:期货预售 2:全款预售
	private long presellPrice;//定金金额(期货预售)
	private long presellStartAt;//预售开始时间(期货预售)
	private long presellEndAt;//预售成交时间(全款预售)
	// 预售-end

	private boolean integralShopFlag; //是否开启整点秒杀标识
	private int integralShopAmount;//整点秒杀数量
	private int integralShopPrice;//整点秒杀价格

	/**
	 * The result depends on the device clock, so it can flip between two calls; compute it when
	 * needed rather than storing it. Both timestamps are compared with System.currentTimeMillis,
	 * so they must be epoch milliseconds. Type 1 is true until presellStartAt, type 2 is true
	 * until presellEndAt, and any other type, including 0, is false. For example, with type 1 and
	 * presellStartAt one hour ahead, it returns true, then false once that hour passes.
	 */
	public boolean isPresell() {
		long now = System.currentTimeMillis();
		boolean aheadBuy = now < presellStartAt;
		boolean beforePay = now < presellEndAt;
		// && binds tighter than ||, so this reads as (type 1 and before the start) or (type 2 and
		// before the end).
		return presellType == 1 && aheadBuy || presellType == 2 && beforePay;
	}

	public int getPresellType() {
		return presellType;
	}

	public void setPresellType(int presellType) {
		this.presellType = presellType;
	}

	public long getPresellPrice() {
		return presellPrice;
	}

	public void setPresellPrice(long presellPrice) {
		this.presellPrice = presellPrice;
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

	public boolean isIntegralShopFlag() {
		return integralShopFlag;
	}

	public void setIntegralShopFlag(boolean integralShopFlag) {
		this.integralShopFlag = integralShopFlag;
	}

	public int getIntegralShopAmount() {
		return integralShopAmount;
	}

	public void setIntegralShopAmount(int integralShopAmount) {
		this.integralShopAmount = integralShopAmount;
	}

	public int getIntegralShopPrice() {
		return integralShopPrice;
	}

	public void setIntegralShopPrice(int integralShopPrice) {
		this.integralShopPrice = integralShopPrice;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public int getMinBuyNumber() {
		return minBuyNumber;
	}

	public void setMinBuyNumber(int minBuyNumber) {
		this.minBuyNumber = minBuyNumber;
	}

	public int getAddNumber() {
		return addNumber;
	}

	public void setAddNumber(int addNumber) {
		this.addNumber = addNumber;
	}

	public boolean isMasterProduct() {
		return isMasterProduct;
	}

	public void setMasterProduct(boolean masterProduct) {
		isMasterProduct = masterProduct;
	}

	public int getSpecialOfferType() {
		return specialOfferType;
	}

	public void setSpecialOfferType(int specialOfferType) {
		this.specialOfferType = specialOfferType;
	}

	public int getConditionsAmount() {
		return conditionsAmount;
	}

	public void setConditionsAmount(int conditionsAmount) {
		this.conditionsAmount = conditionsAmount;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public String getFreightId() {
		return freightId;
	}

	public void setFreightId(String freightId) {
		this.freightId = freightId;
	}

	public boolean isGift() {
		return isGift;
	}

	public void setGift(boolean gift) {
		isGift = gift;
	}

	public int getMemberId() {
		return memberId;
	}

	public void setMemberId(int memberId) {
		this.memberId = memberId;
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public long getPrice() {
		return price;
	}

	public void setPrice(long price) {
		this.price = price;
	}

	public int getProductId() {
		return productId;
	}

	public void setProductId(int productId) {
		this.productId = productId;
	}

	public String getSpecialOfferId() {
		return specialOfferId;
	}

	public void setSpecialOfferId(String specialOfferId) {
		this.specialOfferId = specialOfferId;
	}

	public String getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(String updatedAt) {
		this.updatedAt = updatedAt;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public String getAttrText() {
		return attrText;
	}

	public void setAttrText(String attrText) {
		this.attrText = attrText;
	}

	public String getProductIcon() {
		return productIcon;
	}

	public void setProductIcon(String productIcon) {
		this.productIcon = productIcon;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getLimitBuyNumber() {
		return limitBuyNumber;
	}

	public void setLimitBuyNumber(int limitBuyNumber) {
		this.limitBuyNumber = limitBuyNumber;
	}

	public String getCustomAttrKey() {
		return customAttrKey;
	}

	public void setCustomAttrKey(String customAttrKey) {
		this.customAttrKey = customAttrKey;
	}

	public int getGiftId() {
		return giftId;
	}

	public void setGiftId(int giftId) {
		this.giftId = giftId;
	}

	public boolean isLimitBuy() {
		return isLimitBuy;
	}

	public void setLimitBuy(boolean limitBuy) {
		isLimitBuy = limitBuy;
	}

	public int getStock() {
		return stock;
	}

	public void setStock(int stock) {
		this.stock = stock;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	@Override
	public String toString() {
		return "CartProductItem{" +
				"count=" + count +
				", isGift=" + isGift +
				", memberId=" + memberId +
				", price=" + price +
				", productId=" + productId +
				", valid=" + valid +
				", isLimitBuy=" + isLimitBuy +
				", createdAt='" + createdAt + '\'' +
				", freightId='" + freightId + '\'' +
				", objectId='" + objectId + '\'' +
				", specialOfferId='" + specialOfferId + '\'' +
				", updatedAt='" + updatedAt + '\'' +
				", checked=" + checked +
				", attrText='" + attrText + '\'' +
				", productIcon='" + productIcon + '\'' +
				", title='" + title + '\'' +
				", limitBuyNumber=" + limitBuyNumber +
				", customAttrKey='" + customAttrKey + '\'' +
				", giftId=" + giftId +
				", stock=" + stock +
				", serialNumber='" + serialNumber + '\'' +
				'}';
	}
}
