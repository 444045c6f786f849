/*
 * One delivery mode: a settable int express code and a read-only alias. Freight lists these per
 * zone.
 */
package com.ixdelin.mobile.module.common.models;

public class FreightMode {
    private int express;
    private String alias;

    public int getExpress() {
        return express;
    }

    public void setExpress(int express) {
        this.express = express;
    }

    public String getAlias() {
        return alias;
    }
}
