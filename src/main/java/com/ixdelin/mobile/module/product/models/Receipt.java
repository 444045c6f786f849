/*
 * Holds an int show value and a list of strings, both getter-only.
 */
package com.ixdelin.mobile.module.product.models;

import java.util.List;

public class Receipt {
    private int show;
    private List<String> list;

    public int getShow() {
        return show;
    }

    public List<String> getList() {
        return list;
    }
}
