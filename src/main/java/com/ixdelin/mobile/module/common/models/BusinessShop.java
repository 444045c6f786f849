package com.ixdelin.mobile.module.common.models;

public class BusinessShop {
    private String id;
    private String title;
    private String address;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getAddress() {
        return address;
    }
}
