/*
 * Adds a category's display data to the id, name and child lists of SecondCategory: banner
 * settings, parent, position number, flags and counts. Most fields have setters, but banner, hide,
 * childrenCount and amaBanners have none, so they hold only what the object was filled with. Being
 * a SecondCategory, it is also Serializable.
 */
package com.ixdelin.mobile.module.common.models;

import java.util.List;

public class ProductType extends SecondCategory {
    /**
     * An int, like the other numeric settings here; nothing in this class reads it to choose a
     * banner.
     */
    private int priorityBanner;
    private String bannerIcon;
    private int parent;
    private int seq;
    private boolean recommend;
    private boolean allCategory;
    private int secondaryCount;
    private boolean banner;
    private boolean hide;
    private int prodCount;
    private int childrenCount;
    /**
     * The list is handed out as held, so changes through the getter reach this object.
     */
    private List<NewBanner> amaBanners;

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

    public int getParent() {
        return parent;
    }

    public void setParent(int parent) {
        this.parent = parent;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public boolean isRecommend() {
        return recommend;
    }

    public void setRecommend(boolean recommend) {
        this.recommend = recommend;
    }

    public boolean isAllCategory() {
        return allCategory;
    }

    public void setAllCategory(boolean allCategory) {
        this.allCategory = allCategory;
    }

    public int getSecondaryCount() {
        return secondaryCount;
    }

    public void setSecondaryCount(int secondaryCount) {
        this.secondaryCount = secondaryCount;
    }

    public boolean isBanner() {
        return banner;
    }

    public boolean isHide() {
        return hide;
    }

    public int getProdCount() {
        return prodCount;
    }

    public void setProdCount(int prodCount) {
        this.prodCount = prodCount;
    }

    public int getChildrenCount() {
        return childrenCount;
    }

    public List<NewBanner> getAmaBanners() {
        return amaBanners;
    }
}
