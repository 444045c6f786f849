/*
 * A product reference made from its id. Type, cover, title and price can only be set afterwards,
 * and the id is the only value that can be read back.
 */
package com.ixdelin.mobile.module.common.models;

public class SupportProduct {
    private String id;
    private int type;
    private String cover;
    private String title;
    private long price;

    public String getId() {
        return id;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPrice(long price) {
        this.price = price;
    }

    public SupportProduct(String id) {
        this.id = id;
    }
}
