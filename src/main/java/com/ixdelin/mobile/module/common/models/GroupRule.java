package com.ixdelin.mobile.module.common.models;

/** The rule of a product's group buy: how many members make a group and the rule text (HTML). */
public class GroupRule {
    private int groupCount;
    private String content;

    public int getGroupCount() {
        return groupCount;
    }

    public String getContent() {
        return content;
    }
}
