package com.ixdelin.mobile.module.common.models;

import java.io.Serializable;

public class ProductCustomData implements Serializable {
    private long price;

    public long getPrice() {
        return price;
    }
}
