/*
 * Carries three int fields, type, key and style, each set through its own setter and left at 0
 * otherwise.
 */
package com.ixdelin.mobile.module.product.models;

public class ReqArea {
    private int type;
    private int key;
    private int style;

    public void setType(int type) {
        this.type = type;
    }

    public void setKey(int key) {
        this.key = key;
    }

    public void setStyle(int style) {
        this.style = style;
    }
}
