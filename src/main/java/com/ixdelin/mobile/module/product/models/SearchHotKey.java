/*
 * Holds a hotSwitch flag and a list of hot words, both read-only through getters.
 */
package com.ixdelin.mobile.module.product.models;

import java.util.List;

public class SearchHotKey {
    private boolean hotSwitch;
    private List<String> hotWords;

    public boolean isHotSwitch() {
        return hotSwitch;
    }

    public List<String> getHotWords() {
        return hotWords;
    }
}
