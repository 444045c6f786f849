package com.ixdelin.mobile.module.common.models;

import java.io.Serializable;

public class PreSell implements Serializable {
    private int presellType;
    private long presellStartAt;
    private long presellEndAt;

    public int getPresellType() {
        return presellType;
    }

    public void setPresellType(int presellType) {
        this.presellType = presellType;
    }

    public long getPresellStartAt() {
        return presellStartAt;
    }

    public void setPresellStartAt(long presellStartAt) {
        this.presellStartAt = presellStartAt;
    }

    public long getPresellEndAt() {
        return presellEndAt;
    }

    public void setPresellEndAt(long presellEndAt) {
        this.presellEndAt = presellEndAt;
    }
}
