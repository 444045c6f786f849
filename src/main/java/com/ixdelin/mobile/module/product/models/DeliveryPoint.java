package com.ixdelin.mobile.module.product.models;

import java.io.Serializable;

public class DeliveryPoint implements Serializable {
    private String objectId;
    private String name;

    public String getObjectId() {
        return objectId;
    }

    public String getName() {
        return name;
    }
}
