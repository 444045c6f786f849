/*
 * A serializable catalogue product: identity and media, the price plus original and member prices,
 * stock, the fields of each promotion (panic, group, presell, integral shop, bundle), purchase
 * limits, and flags for post and payment. Ten fields, from id through coverIcon, have setters;
 * everything else is read-only. Serialization works because its own member types (PreSell,
 * ProductCustomData and the nested Category) implement Serializable too.
 */
package com.ixdelin.mobile.module.common.models;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class Product implements Serializable {
    private String id;
    private String title;
    /**
     * priorityBanner and headIndex are plain ints, 0 when unset, with no range checked here.
     */
    private int priorityBanner;
    private String bannerIcon;
    private int headIndex;
    private String attrText;
    private String customAttrKey;
    private int stock;
    /**
     * price, originalPrice and the panic, presell and package prices are long, while groupPrice
     * and integralShopPrice are int. Arithmetic mixing them widens to long.
     */
    private long price;
    private String coverIcon;
    private String description;
    private String detail;
    private String simpleDetail;
    private long originalPrice;
    private int stockControl;
    private String serialNumber;
    private int promotionType;
    /**
     * serverTime, panicBegin, panicEnd, groupBegin and groupEnd are all long, so they compare
     * directly without conversion.
     */
    private long serverTime;
    /**
     * panicSwitch is a flag and panicStatus is a separate int; nothing here keeps the two in step.
     */
    private boolean panicSwitch;
    private int panicStatus;
    private int panicCount;
    private long panicPrice;
    private long panicBegin;
    private long panicEnd;
    private int groupStatus;
    private int groupPrice;
    private long groupBegin;
    private long groupEnd;
    /**
     * May be null. PreSell is Serializable, so holding one keeps Product writable by Java
     * serialization.
     */
    private PreSell presell;
    private long distributionBenefits;
    private long savedMoney;
    private boolean integralShopFlag;
    private int integralShopPrice;
    private int integralShopAmount;
    private boolean integralExchangePermit;
    private int integralExchangeScale;
    private boolean needPost;
    private boolean hideBalancePay;
    private boolean supportPrepayCard;
    /**
     * The field keeps the is prefix and its getter is isLimitBuy. limitBuyNumber and
     * singleUserLimitCount are separate ints that are not checked against each other.
     */
    private boolean isLimitBuy;
    private int limitBuyNumber;
    private int singleUserLimitCount;
    /**
     * get on a missing key returns null, and unboxing that null into a long throws
     * NullPointerException, so test the result before use.
     */
    private Map<String, Long> memberPriceMap;
    /**
     * Each entry has its own key, price and stock alongside the product-level customAttrKey, price
     * and stock. Any element type added to such a list must be Serializable too.
     */
    private List<ProductCustomData> customAttrs;
    /**
     * Category here resolves to the nested Product.Category, not the empty Category class of this
     * package, because a member type shadows a same-package type.
     */
    private List<Category> categories;
    private List<String> pics;
    private String video;
    private String freightId;
    private long activityPackagePrice;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPriorityBanner() {
        return priorityBanner;
    }

    public void setPriorityBanner(int priorityBanner) {
        this.priorityBanner = priorityBanner;
    }

    public String getBannerIcon() {
        return bannerIcon;
    }

    public void setBannerIcon(String bannerIcon) {
        this.bannerIcon = bannerIcon;
    }

    public int getHeadIndex() {
        return headIndex;
    }

    public void setHeadIndex(int headIndex) {
        this.headIndex = headIndex;
    }

    public String getAttrText() {
        return attrText;
    }

    public void setAttrText(String attrText) {
        this.attrText = attrText;
    }

    public String getCustomAttrKey() {
        return customAttrKey;
    }

    public void setCustomAttrKey(String customAttrKey) {
        this.customAttrKey = customAttrKey;
    }

    public int getStock() {
        return stock;
    }

    public void setStock(int stock) {
        this.stock = stock;
    }

    public long getPrice() {
        return price;
    }

    public void setPrice(long price) {
        this.price = price;
    }

    public String getCoverIcon() {
        return coverIcon;
    }

    public void setCoverIcon(String coverIcon) {
        this.coverIcon = coverIcon;
    }

    public String getDescription() {
        return description;
    }

    public String getDetail() {
        return detail;
    }

    public String getSimpleDetail() {
        return simpleDetail;
    }

    public long getOriginalPrice() {
        return originalPrice;
    }

    public int getStockControl() {
        return stockControl;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public int getPromotionType() {
        return promotionType;
    }

    public long getServerTime() {
        return serverTime;
    }

    public boolean isPanicSwitch() {
        return panicSwitch;
    }

    public int getPanicStatus() {
        return panicStatus;
    }

    public int getPanicCount() {
        return panicCount;
    }

    public long getPanicPrice() {
        return panicPrice;
    }

    public long getPanicBegin() {
        return panicBegin;
    }

    public long getPanicEnd() {
        return panicEnd;
    }

    public int getGroupStatus() {
        return groupStatus;
    }

    public int getGroupPrice() {
        return groupPrice;
    }

    public long getGroupBegin() {
        return groupBegin;
    }

    public long getGroupEnd() {
        return groupEnd;
    }

    public PreSell getPresell() {
        return presell;
    }

    public long getDistributionBenefits() {
        return distributionBenefits;
    }

    public long getSavedMoney() {
        return savedMoney;
    }

    public boolean isIntegralShopFlag() {
        return integralShopFlag;
    }

    public int getIntegralShopPrice() {
        return integralShopPrice;
    }

    public int getIntegralShopAmount() {
        return integralShopAmount;
    }

    public boolean isIntegralExchangePermit() {
        return integralExchangePermit;
    }

    public int getIntegralExchangeScale() {
        return integralExchangeScale;
    }

    public boolean isNeedPost() {
        return needPost;
    }

    public boolean isHideBalancePay() {
        return hideBalancePay;
    }

    public boolean isSupportPrepayCard() {
        return supportPrepayCard;
    }

    public boolean isLimitBuy() {
        return isLimitBuy;
    }

    public int getLimitBuyNumber() {
        return limitBuyNumber;
    }

    public int getSingleUserLimitCount() {
        return singleUserLimitCount;
    }

    public Map<String, Long> getMemberPriceMap() {
        return memberPriceMap;
    }

    /**
     * Returns the list itself, not a copy, so changes through it alter this product. The same
     * holds for getCategories and getPics.
     */
    public List<ProductCustomData> getCustomAttrs() {
        return customAttrs;
    }

    public List<Category> getCategories() {
        return categories;
    }

    /** The gallery pictures of the detail screen. */
    public List<String> getPics() {
        return pics;
    }

    /** A video shown before the gallery pictures, or null. */
    public String getVideo() {
        return video;
    }

    public String getFreightId() {
        return freightId;
    }

    /** The product's price inside a bundle deal. */
    public long getActivityPackagePrice() {
        return activityPackagePrice;
    }

    /**
     * Serializable, so a Product holding a list of these can be written. Without it, writing such
     * a Product would throw NotSerializableException.
     */
    public static class Category implements Serializable {
        private int id;
        private String name;
        private int level;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        /** The category's depth: 1 first-level, 2 second, 3 third. */
        public int getLevel() {
            return level;
        }
    }
}
