/*
 * Serializable model of one product entry, nearly all behind plain accessors: identity and variant
 * key, pricing, stock, attributes, promotion, gift, purchase-limit, pre-sale and points-shop
 * fields. Three methods carry logic. isPresell reads the attached PreSell and the current clock to
 * decide whether the entry is still pre-sale. equals identifies an entry by id, and also by
 * customAttrKey when this entry has a non-empty one, and hashCode relies on id alone to stay
 * consistent with that. toString builds a text dump of most fields.
 */
package com.ixdelin.mobile.module.product.models;

import android.text.TextUtils;

import com.ixdelin.mobile.module.common.models.PreSell;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Java serialization writes every non-transient field, so presell and the type list must hold
 * serializable objects whenever an instance is serialized; ArrayList itself is serializable.
 */
public class ProductData implements Serializable {

    private String id;              // 商品id
    private String imageUrl;        // 商品图片
    private String title;           // 标题
    /**
     * A long, like originalPrice; nothing here relates the two or checks which is larger.
     */
    private long price;             // 商品价格
    private int count;              // 数量
    private long originalPrice;     // 原始价格
    private boolean valid;          // 是否有效
    /**
     * stock and stockControl are stored as given; no method here compares them with each other or
     * with count.
     */
    private int stock;              // 库存
    private int stockControl;       // 库存告警
    private String customAttrKey;   // 商品自定义属性id
    private String attrText;        // 属性
    private boolean integralExchangePermit;             // 是否允许积分兑换
    private int integralExchangeScale;                  //积分抵现比

    /**
     * Selection state kept on the model; equals and hashCode ignore it, so two entries differing
     * only in checked still compare equal.
     */
    private boolean checked;

    private String label;           // 标签

    private String freightId;       // 运费模板id
    private boolean isNeedPost;     // 是否需要运费

    private boolean panic;          // 是否秒杀商品

    private int groupId;            //套餐组

    private String specialOfferId;  // 活动ID
    private boolean gift;           // 该商品是否赠品
    /**
     * A long here and in ReqOrderFee.Item, but an int in PostedProduct.
     */
    private long giftId;           // 赠品的id

    private boolean isHideBalancePay;   //该商品是否限制余额支付

    private String attrContent;

    /**
     * limitBuyNumber is kept independently of isLimitBuy; nothing here derives one from the other.
     */
    private boolean isLimitBuy;     // 商品是否被限购
    private int limitBuyNumber;

    private int specialOfferType;

    private String serialNumber;    // 产品编号

    private boolean supportPrepayCard;

    private boolean isMasterProduct;      //是否为套餐主产品

    /**
     * Null means no pre-sale: isPresell then returns false without reading any times.
     */
    private PreSell presell;

    private String unit;

    private boolean integralShopFlag;     //是否积分商城活动

    private int integralShopAmount;       //积分抵现额

    private int integralShopPrice;        //积分商城产品

    private ArrayList<String> type;
    private int productType;

    /**
     * True only when presell is set and its relevant time lies in the future: the start time for
     * type 1, the end time for type 2; any other type yields false. Times are compared directly
     * with System.currentTimeMillis(), so they must be epoch milliseconds. Example with now =
     * 1,000: type 1 starting at 1,500 gives true, type 2 ending at 900 gives false, type 3 gives
     * false whatever its times.
     */
    public boolean isPresell(){
        // Read once so both branches test against the same instant; the answer can change between
        // calls as time passes.
        long presentTime = System.currentTimeMillis();
        if(presell != null && ((presell.getPresellType() == 1 && presell.getPresellStartAt() > presentTime)
                || (presell.getPresellType() == 2 && presell.getPresellEndAt() > presentTime))){
            return true;
        }else {
            return false;
        }
    }

    public PreSell getPresell() {
        return presell;
    }

    public void setPresell(PreSell presell) {
        this.presell = presell;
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

    public boolean isSupportPrepayCard() {
        return supportPrepayCard;
    }

    public void setSupportPrepayCard(boolean supportPrepayCard) {
        this.supportPrepayCard = supportPrepayCard;
    }

    public ArrayList<String> getType() {
        return type;
    }

    /**
     * The list passed in is stored as is and returned by getType, so changes made through either
     * reference show up in this entry.
     */
    public void setType(ArrayList<String> type) {
        this.type = type;
    }

    public String getCustomAttrKey() {
        return customAttrKey;
    }

    public void setCustomAttrKey(String customAttrKey) {
        this.customAttrKey = customAttrKey;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getPrice() {
        return price;
    }

    public void setPrice(long price) {
        this.price = price;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getOriginalPrice() {
        return originalPrice;
    }

    public void setOriginalPrice(long originalPrice) {
        this.originalPrice = originalPrice;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public int getStock() {
        return stock;
    }

    public void setStock(int stock) {
        this.stock = stock;
    }

    public int getStockControl() {
        return stockControl;
    }

    public void setStockControl(int stockControl) {
        this.stockControl = stockControl;
    }

    /**
     * Objects of different runtime classes, subclasses included, are never equal because
     * getClass() is compared rather than using instanceof.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProductData that = (ProductData) o;

        // TextUtils.isEmpty treats both null and "" as empty, so only this entry's key picks the
        // branch and the other entry's key is not consulted here. this.id must be non-null, since
        // both branches dereference it.
        if (TextUtils.isEmpty(customAttrKey)) {
            return id.equals(that.id);
        } else {
            // Double negation of 'ids differ or keys differ', which is both ids equal and both
            // keys equal. Example: id "7" with key "a" against id "7" with key "b" gives false;
            // the same key gives true; a null key on that compares as unequal.
            return !(!id.equals(that.id) || !customAttrKey.equals(that.customAttrKey));
        }
    }

    /** From the id alone, since a product without a key equals the same id under any key. */
    @Override
    public int hashCode() {
        // A null id hashes to 0.
        return id != null ? id.hashCode() : 0;
    }

    public String getAttrText() {
        return attrText;
    }

    public void setAttrText(String attrText) {
        this.attrText = attrText;
    }

    public boolean isIntegralExchangePermit() {
        return integralExchangePermit;
    }

    public void setIntegralExchangePermit(boolean integralExchangePermit) {
        this.integralExchangePermit = integralExchangePermit;
    }

    public int getIntegralExchangeScale() {
        return integralExchangeScale;
    }

    public void setIntegralExchangeScale(int integralExchangeScale) {
        this.integralExchangeScale = integralExchangeScale;
    }

    public String getAttrContent() {
        return attrContent;
    }

    public void setAttrContent(String attrContent) {
        this.attrContent = attrContent;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getFreightId() {
        return freightId;
    }

    public void setFreightId(String freightId) {
        this.freightId = freightId;
    }

    public boolean isNeedPost() {
        return isNeedPost;
    }

    public void setNeedPost(boolean needPost) {
        isNeedPost = needPost;
    }

    public boolean isPanic() {
        return panic;
    }

    public void setPanic(boolean panic) {
        this.panic = panic;
    }

    public boolean isHideBalancePay() {
        return isHideBalancePay;
    }

    public void setHideBalancePay(boolean hideBalancePay) {
        isHideBalancePay = hideBalancePay;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public boolean isLimitBuy() {
        return isLimitBuy;
    }

    public void setLimitBuy(boolean limitBuy) {
        isLimitBuy = limitBuy;
    }

    public int getLimitBuyNumber() {
        return limitBuyNumber;
    }

    public void setLimitBuyNumber(int limitBuyNumber) {
        this.limitBuyNumber = limitBuyNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getSpecialOfferId() {
        return specialOfferId;
    }

    public void setSpecialOfferId(String specialOfferId) {
        this.specialOfferId = specialOfferId;
    }

    public boolean isGift() {
        return gift;
    }

    public void setGift(boolean gift) {
        this.gift = gift;
    }

    public long getGiftId() {
        return giftId;
    }

    public void setGiftId(long giftId) {
        this.giftId = giftId;
    }

    @Override
    public String toString() {
        // Hand-written, so it prints only the fields named here; specialOfferType,
        // isMasterProduct, presell, unit, the three integralShop fields and productType are not
        // included, and a new field appears only if added to this chain.
        return "ProductData{" +
                "id='" + id + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                ", title='" + title + '\'' +
                ", price=" + price +
                ", count=" + count +
                ", originalPrice=" + originalPrice +
                ", valid=" + valid +
                ", stock=" + stock +
                ", stockControl=" + stockControl +
                ", customAttrKey='" + customAttrKey + '\'' +
                ", attrText='" + attrText + '\'' +
                ", attrContent='" + attrContent + '\'' +
                ", integralExchangePermit=" + integralExchangePermit +
                ", integralExchangeScale=" + integralExchangeScale +
                ", label='" + label + '\'' +
                ", checked=" + checked +
                ", freightId='" + freightId + '\'' +
                ", isNeedPost=" + isNeedPost +
                ", panic=" + panic +
                ", groupId=" + groupId +
                ", isHideBalancePay=" + isHideBalancePay +
                ", isLimitBuy=" + isLimitBuy +
                ", limitBuyNumber=" + limitBuyNumber +
                ", serialNumber='" + serialNumber + '\'' +
                ", supportPrepayCard=" + supportPrepayCard +
                ", specialOfferId='" + specialOfferId + '\'' +
                ", gift=" + gift +
                ", giftId=" + giftId +
                ", type=" + type +
                '}';
    }

    public void setProductType(int productType) {
        this.productType = productType;
    }
}
