/*
 * Carries what a share shows and where it leads: title, description, picture, link, amounts,
 * circle-share settings and a mini-program path. The fields have only getters. Values go in
 * through the nested Builder, whose methods each write one field straight into a single
 * ShareContent and return the builder for chaining.
 */
package com.ixdelin.mobile.module.common.models;

public class ShareContent {
    private String title;
    private String desc;
    /**
     * Earning and price are longs, while integral is an int.
     */
    private long earning;
    private boolean shareImage;
    private long price;
    private int integral;
    private String picUrl;
    private String shareUrl;
    private boolean circleShare;
    /**
     * An int setting read only through its getter; nothing here checks its range.
     */
    private int circleShareType;
    private String miniProgramPath;
    private String circleShareId;
    private boolean copyToShare;

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public long getEarning() {
        return earning;
    }

    public boolean isShareImage() {
        return shareImage;
    }

    public long getPrice() {
        return price;
    }

    public int getIntegral() {
        return integral;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public boolean isCircleShare() {
        return circleShare;
    }

    public int getCircleShareType() {
        return circleShareType;
    }

    public String getMiniProgramPath() {
        return miniProgramPath;
    }

    public String getCircleShareId() {
        return circleShareId;
    }

    public boolean isCopyToShare() {
        return copyToShare;
    }

    /**
     * Fills one instance made when the builder is created. build() returns that same object every
     * time, so two build() calls give one shared ShareContent. Builder calls made after build()
     * still change the object already handed out.
     */
    public static class Builder {
        private final ShareContent content = new ShareContent();

        public Builder title(String title) {
            content.title = title;
            return this;
        }

        public Builder desc(String desc) {
            content.desc = desc;
            return this;
        }

        public Builder earning(long earning) {
            content.earning = earning;
            return this;
        }

        public Builder shareImage(boolean shareImage) {
            content.shareImage = shareImage;
            return this;
        }

        public Builder price(long price) {
            content.price = price;
            return this;
        }

        public Builder integral(int integral) {
            content.integral = integral;
            return this;
        }

        public Builder picUrl(String picUrl) {
            content.picUrl = picUrl;
            return this;
        }

        public Builder shareUrl(String shareUrl) {
            content.shareUrl = shareUrl;
            return this;
        }

        public Builder circleShare(boolean circleShare) {
            content.circleShare = circleShare;
            return this;
        }

        public Builder circleShareType(int circleShareType) {
            content.circleShareType = circleShareType;
            return this;
        }

        public Builder miniProgramPath(String miniProgramPath) {
            content.miniProgramPath = miniProgramPath;
            return this;
        }

        public Builder circleShareId(String circleShareId) {
            content.circleShareId = circleShareId;
            return this;
        }

        public Builder copyToShare(boolean copyToShare) {
            content.copyToShare = copyToShare;
            return this;
        }

        /**
         * Runs no checks: any field left unset stays null, false or 0.
         */
        public ShareContent build() {
            return content;
        }
    }
}
