/*
 * Holds one custom order field as filled by Gson from JSON: key, label, kind, options, whether it
 * is required and its values as a list. setValue is the only setter, so only the values change
 * after loading.
 */
package com.ixdelin.mobile.module.common.models;

import java.io.Serializable;
import java.util.List;

public class ProductOrderCustomAttr implements Serializable {
    private String key;
    /** The field's label. */
    private String name;
    /** 0 free text, 1 one of options. */
    private int type;
    private List<String> options;
    private boolean required;
    private List<String> value;
    /**
     * When set, CustomFieldManager never makes the field editable and leaves it out unless console
     * fields are asked for.
     */
    private boolean onlyConsoleFillInSwitch;
    private boolean allowUserEdit;

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public List<String> getOptions() {
        return options;
    }

    public boolean isRequired() {
        return required;
    }

    public List<String> getValue() {
        return value;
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
