/*
 * Describes one voucher held by a member. It holds identifiers, face value, status and several
 * integer type codes, validity windows as VoucherEffectiveTime entries, and product entries as
 * VoucherUsingScope. It also holds giving and sharing fields, the flags checked and manJian, and
 * the amount manJianMoney. Every member is a plain getter or setter with no checks, so any value,
 * null lists included, is stored as given. The two toString methods build debug text.
 */
package com.ixdelin.mobile.module.product.models;

import java.util.List;

/**
 * Des：优惠卷
 */
public class MemberVoucher {

    private String givingCode;
    private String givingMemberId;
    private String discountStr;

    /**
     * shareType is declared below its accessors; Java resolves fields regardless of where they
     * appear, so this ordering has no effect.
     */
    public boolean isShareType() {
        return shareType;
    }

    public void setShareType(boolean shareType) {
        this.shareType = shareType;
    }

    private boolean shareType;
    public String getGivingCode() {
        return givingCode;
    }

    public void setGivingCode(String givingCode) {
        this.givingCode = givingCode;
    }

    public String getGivingMemberId() {
        return givingMemberId;
    }

    public void setGivingMemberId(String givingMemberId) {
        this.givingMemberId = givingMemberId;
    }

    public String getDiscountStr() {
        return discountStr;
    }

    public void setDiscountStr(String discountStr) {
        this.discountStr = discountStr;
    }

    public int getVoucherType() {
        return voucherType;
    }

    public void setVoucherType(int voucherType) {
        this.voucherType = voucherType;
    }

    /**
     * Returns the stored list itself, so edits made through the result change this voucher.
     */
    public List<VoucherUsingScope> getVoucherUsingScope() {
        return voucherUsingScope;
    }

    public void setVoucherUsingScope(List<VoucherUsingScope> voucherUsingScope) {
        this.voucherUsingScope = voucherUsingScope;
    }

    /**
     * voucherType is an int code that nothing in this class interprets. voucherUsingScope stays
     * null until its setter is called.
     */
    private int voucherType;//优惠券使用范围
    private List<VoucherUsingScope> voucherUsingScope;//优惠券适用产品

    /**
     * A non-static inner class, so creating an instance directly needs an enclosing MemberVoucher
     * (outer.new VoucherUsingScope()), unlike the static VoucherEffectiveTime below. Each entry
     * holds an id, a long price and a title.
     */
    public class VoucherUsingScope{
        private int id;
        private long price;
        private String title;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public long getPrice() {
            return price;
        }

        public void setPrice(long price) {
            this.price = price;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }
    /**
     * createdAt, updatedAt and usingTime are raw long values with no conversion here; a field that
     * was never set reads 0.
     */
    private long createdAt;// 创建时间
    private int id;
    private int memberId;
    private int productId;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    private int status;//优惠券状态(未使用0/已使用1)
    private long updatedAt;//更新时间
    private long usingTime;//使用时间
    private String voucherDescribe;//优惠券描述
    /**
     * Each entry is one begin/end pair, so a voucher can carry several validity windows. Nothing
     * here sorts them or checks begin against end.
     */
    private List<VoucherEffectiveTime> voucherEffectiveTimes;//优惠券有效期
    private long voucherFaceValue;//优惠券面额
    private int voucherGetType;//优惠券领取方式
    private String voucherGiveScope;//优惠券发放范围（全网发放/仅线下）
    private int voucherGiveType;//优惠券分发方式（公开坐标/私密）
    private String voucherId;//优惠券id
    private String voucherName;//优惠券名称
    private String voucherRemark;//优惠券备注
    private int voucherSort;//优惠卷采用的类型0立减1满减
    private int voucherUseType;//优惠券领用属性(draw是｜nouse否）
    private boolean checked;//自定义变量设置是否选中（默认false）
    private boolean manJian;//自定义变量是否满减，默认false

    /**
     * Returns manJianMoney unchanged. No code here ties it to manJian or voucherSort, so setting
     * one does not update the others.
     */
    public long getManJianMoney() {
        return manJianMoney;
    }

    public void setManJianMoney(long manJianMoney) {
        this.manJianMoney = manJianMoney;
    }

    private long manJianMoney;//自定义变量满减点数，如果没有默认0

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getMemberId() {
        return memberId;
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public long getUsingTime() {
        return usingTime;
    }

    public void setUsingTime(long usingTime) {
        this.usingTime = usingTime;
    }

    public String getVoucherDescribe() {
        return voucherDescribe;
    }

    public void setVoucherDescribe(String voucherDescribe) {
        this.voucherDescribe = voucherDescribe;
    }

    public List<VoucherEffectiveTime> getVoucherEffectiveTimes() {
        return voucherEffectiveTimes;
    }

    public void setVoucherEffectiveTimes(List<VoucherEffectiveTime> voucherEffectiveTimes) {
        this.voucherEffectiveTimes = voucherEffectiveTimes;
    }

    /**
     * A long with no unit conversion in this class, kept separate from manJianMoney.
     */
    public long getVoucherFaceValue() {
        return voucherFaceValue;
    }

    public void setVoucherFaceValue(long voucherFaceValue) {
        this.voucherFaceValue = voucherFaceValue;
    }

    public int getVoucherGetType() {
        return voucherGetType;
    }

    public void setVoucherGetType(int voucherGetType) {
        this.voucherGetType = voucherGetType;
    }

    public String getVoucherGiveScope() {
        return voucherGiveScope;
    }

    public void setVoucherGiveScope(String voucherGiveScope) {
        this.voucherGiveScope = voucherGiveScope;
    }

    public int getVoucherGiveType() {
        return voucherGiveType;
    }

    public void setVoucherGiveType(int voucherGiveType) {
        this.voucherGiveType = voucherGiveType;
    }

    public String getVoucherId() {
        return voucherId;
    }

    public void setVoucherId(String voucherId) {
        this.voucherId = voucherId;
    }

    public String getVoucherName() {
        return voucherName;
    }

    public void setVoucherName(String voucherName) {
        this.voucherName = voucherName;
    }

    public String getVoucherRemark() {
        return voucherRemark;
    }

    public void setVoucherRemark(String voucherRemark) {
        this.voucherRemark = voucherRemark;
    }

    public int getVoucherSort() {
        return voucherSort;
    }

    public void setVoucherSort(int voucherSort) {
        this.voucherSort = voucherSort;
    }

    public int getVoucherUseType() {
        return voucherUseType;
    }

    public void setVoucherUseType(int voucherUseType) {
        this.voucherUseType = voucherUseType;
    }

    /**
     * checked has no effect inside this class; only its setter changes it.
     */
    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isManJian() {
        return manJian;
    }

    public void setManJian(boolean manJian) {
        this.manJian = manJian;
    }

    /**
     * A static nested class, so an instance needs no outer voucher. begin and end are plain longs
     * with no check that begin is not after end.
     */
    public static class VoucherEffectiveTime{
        private long begin;
        private long end;

        public long getBegin() {
            return begin;
        }

        public void setBegin(long begin) {
            this.begin = begin;
        }

        public long getEnd() {
            return end;
        }

        public void setEnd(long end) {
            this.end = end;
        }

        @Override
        public String toString() {
            // Prints both bounds as raw numbers; this is the text the outer toString shows inside
            // the voucherEffectiveTimes list.
            return "VoucherEffectiveTime{" +
                    "begin=" + begin +
                    ", end=" + end +
                    '}';
        }
    }

    @Override
    public String toString() {
        // Debug text for most scalar fields and the validity list. givingCode, givingMemberId,
        // discountStr, shareType, voucherType and voucherUsingScope do not appear, and a null
        // validity list prints as null.
        return "MemberVoucher{" +
                "createdAt=" + createdAt +
                ", id=" + id +
                ", memberId=" + memberId +
                ", productId=" + productId +
                ", status=" + status +
                ", updatedAt=" + updatedAt +
                ", usingTime=" + usingTime +
                ", voucherDescribe='" + voucherDescribe + '\'' +
                ", voucherEffectiveTimes=" + voucherEffectiveTimes +
                ", voucherFaceValue=" + voucherFaceValue +
                ", voucherGetType=" + voucherGetType +
                ", voucherGiveScope='" + voucherGiveScope + '\'' +
                ", voucherGiveType=" + voucherGiveType +
                ", voucherId='" + voucherId + '\'' +
                ", voucherName='" + voucherName + '\'' +
                ", voucherRemark='" + voucherRemark + '\'' +
                ", voucherSort=" + voucherSort +
                ", voucherUseType=" + voucherUseType +
                ", checked=" + checked +
                ", manJian=" + manJian +
                ", manJianMoney=" + manJianMoney +
                '}';
    }
}
