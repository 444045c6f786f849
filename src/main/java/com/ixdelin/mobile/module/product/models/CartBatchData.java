package com.ixdelin.mobile.module.product.models;

import java.util.List;

/**
 * One change for several cart lines at once: their checked state (shopCart/batchChecked) or their
 * count (shopCart/batch), e.g. every line of a package block.
 */
public class CartBatchData {
    private List<String> shopCartIds;
    private boolean checked;
    private int number;

    public List<String> getShopCartIds() {
        return shopCartIds;
    }

    public void setShopCartIds(List<String> shopCartIds) {
        this.shopCartIds = shopCartIds;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }
}
