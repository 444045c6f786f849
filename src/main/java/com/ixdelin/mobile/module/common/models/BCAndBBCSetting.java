/*
 * Two int layout-style settings with getters only; each reads 0 when the source sets no value.
 */
package com.ixdelin.mobile.module.common.models;

public class BCAndBBCSetting {
    private int b2c_category_layout_style;
    private int b2c_third_category_layout_style;

    public int getB2c_category_layout_style() {
        return b2c_category_layout_style;
    }

    public int getB2c_third_category_layout_style() {
        return b2c_third_category_layout_style;
    }
}
