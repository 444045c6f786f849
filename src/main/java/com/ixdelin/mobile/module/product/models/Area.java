/*
 * A plain model of an area's settings: its recommend-area key, its visual config and its show
 * type, each with a getter and a setter. Nothing here reads or checks the values.
 */
package com.ixdelin.mobile.module.product.models;

import com.ixdelin.mobile.module.common.models.HPVisualConfig;

public class Area {
    private String recommendArea;
    private HPVisualConfig.Config config;
    private int showType;

    public String getRecommendArea() {
        return recommendArea;
    }

    public void setRecommendArea(String recommendArea) {
        this.recommendArea = recommendArea;
    }

    public HPVisualConfig.Config getConfig() {
        return config;
    }

    public void setConfig(HPVisualConfig.Config config) {
        this.config = config;
    }

    public int getShowType() {
        return showType;
    }

    public void setShowType(int showType) {
        this.showType = showType;
    }
}
