package com.ixdelin.mobile.module.product.models;

/**
 * One entry of the home page's quick menu: it opens a category's products (categoryId) or else a
 * recommend area's product list (recommendArea).
 */
public class Quick {
    private String title;
    private String icon;
    private int categoryId;
    private String recommendArea;

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getRecommendArea() {
        return recommendArea;
    }
}
