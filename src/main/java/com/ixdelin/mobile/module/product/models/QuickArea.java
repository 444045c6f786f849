/*
 * Extends Area with a list of Quick entries; the list is set and returned as the same object.
 */
package com.ixdelin.mobile.module.product.models;

import java.util.List;

public class QuickArea extends Area {
    private List<Quick> quicks;

    public List<Quick> getQuicks() {
        return quicks;
    }

    public void setQuicks(List<Quick> quicks) {
        this.quicks = quicks;
    }
}
