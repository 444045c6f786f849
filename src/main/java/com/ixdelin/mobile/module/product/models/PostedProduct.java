/*
 * Mutable holder for one product line: title, icon, price and count, product, freight, gift and
 * offer ids, package-price and master-product flags, points-shop values, and attribute text and
 * key. It has only the default constructor and no validation or derived values. Every field
 * therefore keeps Java's default (null, 0 or false) until its setter runs, and each getter returns
 * exactly what was last set.
 */
package com.ixdelin.mobile.module.product.models;

public class PostedProduct {

    private String title;                 //商品标题
    private String productIcon;           //商品图标
    private long price;                   //商品价格
    /**
     * No bounds are enforced here; zero or negative counts are stored as given.
     */
    private int count;                    //商品数量
    /**
     * Held as an int while ProductData keeps its id as a String, so values moved between the two
     * need converting.
     */
    private int productId;                //商品id
    private String freightId;             //运费id
    /**
     * The accessors are isGift() and setGift(), so bean-based tools see this property as gift
     * rather than isGift; isMasterProduct follows the same pattern.
     */
    private boolean isGift;               //是否为赠品
    private String specialOfferId;        //活动ID
    /**
     * Kept apart from price; nothing in this class derives one from the other.
     */
    private long activityPackagePrice;    //套餐单价
    private boolean isMasterProduct;      //是否为套餐主产品
    /**
     * An int here, while ProductData and ReqOrderFee.Item keep giftId as a long; copying from them
     * needs an explicit cast, which drops the high bits of any value outside the int range.
     */
    private int giftId;                   //赠品id
    private int specialOfferType;         //活动类型

    private boolean integralShopFlag;     //是否积分商城活动

    private int integralShopAmount;       //积分抵现额

    private int integralShopPrice;        //积分商城产品

    private String attrText;
    /**
     * Variant key: ProductData.equals uses a non-empty customAttrKey together with the id to tell
     * entries of the same product apart.
     */
    private String customAttrKey;
    private int conditionsAmount;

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

    public long getActivityPackagePrice() {
        return activityPackagePrice;
    }

    public void setActivityPackagePrice(long activityPackagePrice) {
        this.activityPackagePrice = activityPackagePrice;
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

    public String getTitle() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public String getProductIcon() {
        return productIcon;
    }

    public void setProductIcon(final String productIcon) {
        this.productIcon = productIcon;
    }

    public int getCount() {
        return count;
    }

    public void setCount(final int count) {
        this.count = count;
    }

    public String getFreightId() {
        return freightId;
    }

    public void setFreightId(final String freightId) {
        this.freightId = freightId;
    }

    public boolean isGift() {
        return isGift;
    }

    public void setGift(final boolean gift) {
        isGift = gift;
    }

    public long getPrice() {
        return price;
    }

    public void setPrice(final long price) {
        this.price = price;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(final int productId) {
        this.productId = productId;
    }

    public String getSpecialOfferId() {
        return specialOfferId;
    }

    public void setSpecialOfferId(String specialOfferId) {
        this.specialOfferId = specialOfferId;
    }

    public String getAttrText() {
        return attrText;
    }

    public void setAttrText(String attrText) {
        this.attrText = attrText;
    }

    public int getConditionsAmount() {
        return conditionsAmount;
    }

    public void setConditionsAmount(int conditionsAmount) {
        this.conditionsAmount = conditionsAmount;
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
}
