package com.ixdelin.mobile.module.product.models;

import java.io.Serializable;

public class DeliveryPoint implements Serializable {
    private String objectId;
    private String name;
    private String address;
    /** Kilometres from the address or place the list was asked for. */
    private double distance;

    public String getObjectId() {
        return objectId;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public double getDistance() {
        return distance;
    }
}
