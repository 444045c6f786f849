package com.ixdelin.mobile.module.common.models;

import java.io.Serializable;
import java.util.List;

public class Comment implements Serializable {
    private String userName;
    private float score;
    private String content;
    private List<String> pics;
    private boolean anonymous;
    private int itemId;
    private String customAttrKey;

    public String getUserName() {
        return userName;
    }

    public float getScore() {
        return score;
    }

    public String getContent() {
        return content;
    }

    public List<String> getPics() {
        return pics;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public void setCustomAttrKey(String customAttrKey) {
        this.customAttrKey = customAttrKey;
    }
}
