/*
 * A serializable product review. On the reading side, userName, avatar, attrText and createdAt
 * have getters only. On the writing side, itemId, customAttrKey, productId and anonymous have
 * setters only. Score, content and pics go both ways.
 */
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
    /**
     * A String, while Item and CachedProduct hold the product id as an int, so pass String.valueOf
     * of theirs: for example, 42 becomes "42".
     */
    private String productId;
    private String avatar;
    private String attrText;
    private long createdAt;

    public String getUserName() {
        return userName;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Returns the list itself, not a copy, so changes made through it alter this review; it is
     * null when never set.
     */
    public List<String> getPics() {
        return pics;
    }

    public void setPics(List<String> pics) {
        this.pics = pics;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getAttrText() {
        return attrText;
    }

    public long getCreatedAt() {
        return createdAt;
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
