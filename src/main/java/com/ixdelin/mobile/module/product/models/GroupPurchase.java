package com.ixdelin.mobile.module.product.models;

/** One open group of a group-buy product: who opened it, how many joined of how many needed, and its end. */
public class GroupPurchase {
    private int id;
    private String productId;
    private String leaderName;
    private String leaderAvatar;
    private int joinedCount;
    private int requiredCount;
    private long endAt;
    private int status;

    public int getId() {
        return id;
    }

    public String getProductId() {
        return productId;
    }

    public String getLeaderName() {
        return leaderName;
    }

    public String getLeaderAvatar() {
        return leaderAvatar;
    }

    public int getJoinedCount() {
        return joinedCount;
    }

    public int getRequiredCount() {
        return requiredCount;
    }

    public long getEndAt() {
        return endAt;
    }

    public int getStatus() {
        return status;
    }
}
