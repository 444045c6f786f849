/*
 * Holds one group of cart lines that share a special offer. It keeps product lines and gift lines
 * apart, along with the offer id and type, the package price, the promotion item list and a
 * BlockResult of settled totals. The int constants name offer type codes 0, 3, 4 and 5.
 */
package com.ixdelin.mobile.module.product.models;

import java.util.List;

public class CartBlock {
	public static final int TYPE_NORMAL = 0;//普通单品
	public static final int TYPE_MANJIAN = 3;//满减
	public static final int TYPE_DISCOUNT = 4;//折扣
	public static final int TYPE_PACKAGE = 5;//活动套餐
	
	private List<CartProductItem> gifts;//赠品
	private List<CartProductItem> products;//折扣 优惠 满减 商品
	private String specialOfferId;//活动id 满减id
	private long totalActivityPackagePrice;//套餐活动组合金额
	private int specialOfferType;//优惠类型
	
	/**
	 * The existing comment says first-purchase flag; this class only stores it and never reads it.
	 */
	private boolean firstBuy; //是否开启首次购买标识

	private List<Promotion> specialOfferItems; //优惠'满减'活动商品集合

	/**
	 * Computed totals for this block, as distinct from the raw lines held in products and gifts.
	 */
	private BlockResult blockResult;//优惠满减结算集合


	public boolean isFirstBuy() {
		return firstBuy;
	}

	public void setFirstBuy(boolean firstBuy) {
		this.firstBuy = firstBuy;
	}

	public int getSpecialOfferType() {
		return specialOfferType;
	}

	public void setSpecialOfferType(int specialOfferType) {
		this.specialOfferType = specialOfferType;
	}

	public long getTotalActivityPackagePrice() {
		return totalActivityPackagePrice;
	}

	public void setTotalActivityPackagePrice(long totalActivityPackagePrice) {
		this.totalActivityPackagePrice = totalActivityPackagePrice;
	}

	public List<CartProductItem> getGifts() {
		return gifts;
	}
	public void setGifts(List<CartProductItem> gifts) {
		this.gifts = gifts;
	}
	public List<CartProductItem> getProducts() {
		return products;
	}
	public void setProducts(List<CartProductItem> products) {
		this.products = products;
	}
	public String getSpecialOfferId() {
		return specialOfferId;
	}
	public void setSpecialOfferId(String specialOfferId) {
		this.specialOfferId = specialOfferId;
	}

	public List<Promotion> getSpecialOfferItems() {
		return specialOfferItems;
	}

	public void setSpecialOfferItems(List<Promotion> specialOfferItems) {
		this.specialOfferItems = specialOfferItems;
	}

	public BlockResult getBlockResult() {
		return blockResult;
	}

	public void setBlockResult(BlockResult blockResult) {
		this.blockResult = blockResult;
	}
}
