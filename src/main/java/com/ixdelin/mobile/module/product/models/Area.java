package com.ixdelin.mobile.module.product.models;

public class Area {
    private String recommendArea;

    public String getRecommendArea() {
        return recommendArea;
    }

    public void setRecommendArea(String recommendArea) {
        this.recommendArea = recommendArea;
    }
}
