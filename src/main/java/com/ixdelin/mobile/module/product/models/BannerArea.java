/*
 * Area subtype holding NewBanner entries; Gson reads them from an "items" key or, as an alternate,
 * a "banners" key.
 */
package com.ixdelin.mobile.module.product.models;

import com.google.gson.annotations.SerializedName;
import com.ixdelin.mobile.module.common.models.NewBanner;

import java.util.List;

public class BannerArea extends Area {

    @SerializedName(value = "items", alternate = "banners")
    private List<NewBanner> banners;

    public List<NewBanner> getBanners() {
        return banners;
    }

    public void setBanners(List<NewBanner> banners) {
        this.banners = banners;
    }
}
