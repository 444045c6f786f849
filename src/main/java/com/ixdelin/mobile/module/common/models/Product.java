package com.ixdelin.mobile.module.common.models;

import java.io.Serializable;

public class Product implements Serializable {
    private String id;
    private String title;
    private int priorityBanner;
    private String bannerIcon;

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
}
