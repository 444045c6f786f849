/*
 * Mutable bundle of order parameters: balance, points and prepay-card switches, express and zone
 * codes, voucher, address, coordinates and delivery point, a pre-sale type, and a list of line
 * items. Callers fill it through setters. clone builds a separate top-level copy that still shares
 * the item list. Each line is a nested Item that implements Parcelable, writing its twelve fields
 * to a Parcel and reading them back in the same fixed order through the protected constructor and
 * CREATOR.
 */
package com.ixdelin.mobile.module.product.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ReqOrderFee {

    private boolean balanceSwitch;
    private int express;
    private boolean integralSwitch;
    private int zoneCode;
    private String voucherId;
    private String addressId;
    /**
     * Both coordinates default to 0.0 when never set, and clone copies them as they are.
     */
    private double latitude;
    private double longitude;
    private String deliveryPointId; // 自提点
    private String deliveryPointName;
    /**
     * Null until setItems is called; toString then prints null, and clone passes the same
     * reference on.
     */
    private ArrayList<Item> items;

    private boolean prepayCardSwitch;

    private boolean integralShopFlag;

    /**
     * A pre-sale type for the request as a whole; each Item carries its own presellType as well.
     */
    private int presellType;

    public int getPresellType() {
        return presellType;
    }

    public void setPresellType(int presellType) {
        this.presellType = presellType;
    }

    public boolean isIntegralShopFlag() {
        return integralShopFlag;
    }

    public void setIntegralShopFlag(boolean integralShopFlag) {
        this.integralShopFlag = integralShopFlag;
    }

    public boolean isPrepayCardSwitch() {
        return prepayCardSwitch;
    }

    public void setPrepayCardSwitch(boolean prepayCardSwitch) {
        this.prepayCardSwitch = prepayCardSwitch;
    }

    public boolean isBalanceSwitch() {
        return balanceSwitch;
    }

    public void setBalanceSwitch(boolean balanceSwitch) {
        this.balanceSwitch = balanceSwitch;
    }

    public int getExpress() {
        return express;
    }

    public void setExpress(int express) {
        this.express = express;
    }

    public boolean isIntegralSwitch() {
        return integralSwitch;
    }

    public void setIntegralSwitch(boolean integralSwitch) {
        this.integralSwitch = integralSwitch;
    }

    public ArrayList<Item> getItems() {
        return items;
    }

    public void setItems(ArrayList<Item> items) {
        this.items = items;
    }

    public String getVoucherId() {
        return voucherId;
    }

    public void setVoucherId(String voucherId) {
        this.voucherId = voucherId;
    }

    public int getZoneCode() {
        return zoneCode;
    }

    public void setZoneCode(int zoneCode) {
        this.zoneCode = zoneCode;
    }

    public String getDeliveryPointId() {
        return deliveryPointId;
    }

    public void setDeliveryPointId(String deliveryPointId) {
        this.deliveryPointId = deliveryPointId;
    }

    public String getDeliveryPointName() {
        return deliveryPointName;
    }

    public void setDeliveryPointName(String deliveryPointName) {
        this.deliveryPointName = deliveryPointName;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getAddressId() {
        return addressId;
    }

    public void setAddressId(String addressId) {
        this.addressId = addressId;
    }

    /**
     * Overrides Object.clone without calling super.clone, so the class needs no Cloneable and
     * never throws CloneNotSupportedException. All fourteen fields are copied by hand, so a newly
     * added field is left at its default in the copy unless a line is added here.
     */
    @Override
    public ReqOrderFee clone() {
        ReqOrderFee newOrder = new ReqOrderFee();
        newOrder.setBalanceSwitch(this.isBalanceSwitch());
        newOrder.setPrepayCardSwitch(this.prepayCardSwitch);
        newOrder.setExpress(this.getExpress());
        newOrder.setIntegralSwitch(this.isIntegralSwitch());
        // Shares the list rather than copying it: adding, removing or editing items through either
        // object changes both.
        newOrder.setItems(this.getItems());
        newOrder.setVoucherId(this.getVoucherId());
        newOrder.setZoneCode(this.getZoneCode());
        newOrder.setAddressId(this.getAddressId());
        newOrder.setLatitude(this.getLatitude());
        newOrder.setLongitude(this.getLongitude());
        newOrder.setDeliveryPointId(this.getDeliveryPointId());
        newOrder.setDeliveryPointName(this.getDeliveryPointName());
        newOrder.setIntegralShopFlag(this.integralShopFlag);
        newOrder.setPresellType(this.presellType);
        return newOrder;
    }

    /**
     * Prints only six fields; items appears through ArrayList.toString, which calls Item.toString
     * on each element, and a null list prints as null.
     */
    @Override
    public String toString() {
        return "ReqOrderFee{" +
                "balanceSwitch=" + balanceSwitch +
                ", express=" + express +
                ", integralSwitch=" + integralSwitch +
                ", items=" + items +
                ", voucherId='" + voucherId + '\'' +
                ", zoneCode=" + zoneCode +
                '}';
    }

    /**
     * The parcel layout is positional: writeToParcel and the Parcel constructor must list the same
     * fields in the same order with matching types, or every field read after the mismatch gets
     * wrong values.
     */
    public static class Item implements Parcelable {
        private int count;
        private String customAttrKey;
        private int productId;
        private boolean panic;
        private int groupId;
        private String specialOfferId;
        private boolean gift;
        private long giftId;
        private int specialOfferType;
        private boolean isMasterProduct;      //是否为套餐主产品
        private int presellType;
        private String presellId;

        public String getPresellId() {
            return presellId;
        }

        public void setPresellId(String presellId) {
            this.presellId = presellId;
        }

        public int getPresellType() {
            return presellType;
        }

        public void setPresellType(int presellType) {
            this.presellType = presellType;
        }

        public boolean isMasterProduct() {
            return isMasterProduct;
        }

        public void setMasterProduct(boolean masterProduct) {
            isMasterProduct = masterProduct;
        }

        public int getSpecialOfferType() {
            return specialOfferType;
        }

        public void setSpecialOfferType(int specialOfferType) {
            this.specialOfferType = specialOfferType;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public String getCustomAttrKey() {
            return customAttrKey;
        }

        public void setCustomAttrKey(String customAttrKey) {
            this.customAttrKey = customAttrKey;
        }

        public int getProductId() {
            return productId;
        }

        public void setProductId(int productId) {
            this.productId = productId;
        }

        public boolean isPanic() {
            return panic;
        }

        public void setPanic(boolean panic) {
            this.panic = panic;
        }

        public int getGroupId() {
            return groupId;
        }

        public void setGroupId(int groupId) {
            this.groupId = groupId;
        }

        public String getSpecialOfferId() {
            return specialOfferId;
        }

        public void setSpecialOfferId(String specialOfferId) {
            this.specialOfferId = specialOfferId;
        }

        public boolean isGift() {
            return gift;
        }

        public void setGift(boolean gift) {
            this.gift = gift;
        }

        public long getGiftId() {
            return giftId;
        }

        public void setGiftId(long giftId) {
            this.giftId = giftId;
        }

        /**
         * Omits specialOfferType, isMasterProduct, presellType and presellId.
         */
        @Override
        public String toString() {
            return "Item{" +
                    "count=" + count +
                    ", customAttrKey='" + customAttrKey + '\'' +
                    ", productId=" + productId +
                    ", panic=" + panic +
                    ", groupId=" + groupId +
                    ", specialOfferId='" + specialOfferId + '\'' +
                    ", gift=" + gift +
                    ", giftId=" + giftId  +
                    '}';
        }

        /**
         * 0 tells Android the parcel holds no file descriptors.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Order written: int count, String customAttrKey, int productId, byte panic, int
            // groupId, String specialOfferId, byte gift, long giftId, int specialOfferType, byte
            // isMasterProduct, int presellType, String presellId.
            dest.writeInt(this.count);
            dest.writeString(this.customAttrKey);
            dest.writeInt(this.productId);
            // Booleans travel as one byte, 1 for true and 0 for false; the reader maps any nonzero
            // byte back to true.
            dest.writeByte(this.panic ? (byte) 1 : (byte) 0);
            dest.writeInt(this.groupId);
            dest.writeString(this.specialOfferId);
            dest.writeByte(this.gift ? (byte) 1 : (byte) 0);
            dest.writeLong(this.giftId);
            dest.writeInt(this.specialOfferType);
            dest.writeByte(this.isMasterProduct ? (byte) 1 : (byte) 0);
            dest.writeInt(this.presellType);
            dest.writeString(this.presellId);
        }

        /**
         * No-argument constructor for building an Item through its setters; every field starts at
         * its default.
         */
        public Item() {
        }

        /**
         * Rebuilds an Item by reading the values back in exactly the order writeToParcel wrote
         * them; strings written as null come back as null.
         */
        protected Item(Parcel in) {
            this.count = in.readInt();
            this.customAttrKey = in.readString();
            this.productId = in.readInt();
            this.panic = in.readByte() != 0;
            this.groupId = in.readInt();
            this.specialOfferId = in.readString();
            this.gift = in.readByte() != 0;
            this.giftId = in.readLong();
            this.specialOfferType = in.readInt();
            this.isMasterProduct = in.readByte() != 0;
            this.presellType = in.readInt();
            this.presellId = in.readString();
        }

        /**
         * Android looks up this public static field named CREATOR to rebuild Items from a Parcel,
         * so its name and modifiers must stay as they are; newArray only allocates an empty array
         * of the requested size.
         */
        public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
            @Override
            public Item createFromParcel(Parcel source) {
                return new Item(source);
            }

            @Override
            public Item[] newArray(int size) {
                return new Item[size];
            }
        };
    }
}
