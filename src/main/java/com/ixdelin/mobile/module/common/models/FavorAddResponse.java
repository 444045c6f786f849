/*
 * Holds one int id, read through getId; it is 0 when never set.
 */
package com.ixdelin.mobile.module.common.models;

public class FavorAddResponse {
    private int id;

    public int getId() {
        return id;
    }
}
