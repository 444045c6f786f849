package com.ixdelin.mobile.module.common.models;

import java.io.Serializable;

public class NewBanner implements Serializable {
    private String title;
    private String imageUrl;
    /** Where a tap goes: "product/<id>", "category/<id>", an app link or a web address. */
    private String link;

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLink() {
        return link;
    }
}
