package com.ixdelin.mobile.module.common.models;

/** An article: its title and its HTML content. */
public class Cms {
    private String title;
    private String content;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
