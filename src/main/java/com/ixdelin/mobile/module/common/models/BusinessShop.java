package com.ixdelin.mobile.module.common.models;

public class BusinessShop {
    private String id;
    private String title;
    private String address;
    /** Metres from the point the stores were asked near. */
    private double distance;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getAddress() {
        return address;
    }

    public double getDistance() {
        return distance;
    }
}
