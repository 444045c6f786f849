/*
 * One row of a mixed list holding a product, a second category with its children, or a banner
 * list, tagged by two ints, itemType and itemTypeLevel. Nothing here ties the tags to which fields
 * are filled. Every field is settable and unset references stay null, so readers must check both.
 */
package com.ixdelin.mobile.module.common.models;

import java.util.List;

public class MultiplyItem {
    /**
     * A plain int with no range checked; the setter accepts any value.
     */
    private int itemType;
    private int itemTypeLevel;
    private Product product;
    private List<SecondCategory> children;
    private SecondCategory secondCategory;
    private List<NewBanner> bannerList;

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public int getItemTypeLevel() {
        return itemTypeLevel;
    }

    public void setItemTypeLevel(int itemTypeLevel) {
        this.itemTypeLevel = itemTypeLevel;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public List<SecondCategory> getChildren() {
        return children;
    }

    public void setChildren(List<SecondCategory> children) {
        this.children = children;
    }

    public SecondCategory getSecondCategory() {
        return secondCategory;
    }

    public void setSecondCategory(SecondCategory secondCategory) {
        this.secondCategory = secondCategory;
    }

    public List<NewBanner> getBannerList() {
        return bannerList;
    }

    public void setBannerList(List<NewBanner> bannerList) {
        this.bannerList = bannerList;
    }
}
