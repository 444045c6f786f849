/*
 * Holds an icon and a url fixed by the constructor; with no setters, neither changes afterwards.
 */
package com.ixdelin.mobile.module.common.models;

public class DoStartEvent {
    private String icon;
    private String url;

    public String getIcon() {
        return icon;
    }

    public String getUrl() {
        return url;
    }

    public DoStartEvent(String icon, String url) {
        this.icon = icon;
        this.url = url;
    }
}
