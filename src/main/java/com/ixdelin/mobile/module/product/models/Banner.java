/*
 * Holds one banner entry. BannerResponse.convertToBannerList builds it from either a product or a
 * category, and isProduct records which. The category-only fields (parent, seq, isRecommend,
 * isAllCategory and secondCount) are set only for category banners and keep their defaults for
 * product banners.
 */
package com.ixdelin.mobile.module.product.models;

public class Banner {
    /**
     * A product id copied as is, or a category's id converted to a String.
     */
    private String id;
    private String url;
    /**
     * Sort key for convertToBannerList; lower values come first.
     */
    private int priority;
    private boolean isProduct;
    private String title;

    /**
     * 产品分类 模型
     */
    private int parent;
    private boolean isRecommend;
    private boolean isAllCategory;
    private int seq;
    private int secondCount;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean isProduct() {
        return isProduct;
    }

    /**
     * setIsProduct and setProduct both write the same isProduct field.
     */
    public void setIsProduct(boolean isProduct) {
        this.isProduct = isProduct;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setProduct(boolean product) {
        isProduct = product;
    }

    public boolean isRecommend() {
        return isRecommend;
    }

    public void setRecommend(boolean recommend) {
        isRecommend = recommend;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public boolean isAllCategory() {
        return isAllCategory;
    }

    public void setAllCategory(boolean allCategory) {
        isAllCategory = allCategory;
    }

    public int getSecondCount() {
        return secondCount;
    }

    public void setSecondCount(int secondCount) {
        this.secondCount = secondCount;
    }

    public int getParent() {
        return parent;
    }

    public void setParent(int parent) {
        this.parent = parent;
    }

    @Override
    public String toString() {
        // Lists every field for logging.
        return "Banner{" +
                "id='" + id + '\'' +
                ", url='" + url + '\'' +
                ", priority=" + priority +
                ", isProduct=" + isProduct +
                ", title='" + title + '\'' +
                ", parent=" + parent +
                ", isRecommend=" + isRecommend +
                ", isAllCategory=" + isAllCategory +
                ", seq=" + seq +
                ", secondCount=" + secondCount +
                '}';
    }
}
