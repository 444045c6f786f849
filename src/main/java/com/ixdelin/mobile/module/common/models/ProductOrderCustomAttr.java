package com.ixdelin.mobile.module.common.models;

import java.util.List;

public class ProductOrderCustomAttr {
    private String key;
    private List<String> value;
    private boolean onlyConsoleFillInSwitch;
    private boolean allowUserEdit;

    public String getKey() {
        return key;
    }

    public void setValue(List<String> value) {
        this.value = value;
    }

    public boolean isOnlyConsoleFillInSwitch() {
        return onlyConsoleFillInSwitch;
    }

    public boolean isAllowUserEdit() {
        return allowUserEdit;
    }
}
