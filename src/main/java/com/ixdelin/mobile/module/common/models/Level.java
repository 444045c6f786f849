/*
 * Holds one int id, set through setId; no getter reads it back.
 */
package com.ixdelin.mobile.module.common.models;

public class Level {
    private int id;

    public void setId(int id) {
        this.id = id;
    }
}
