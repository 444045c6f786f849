/*
 * Holds one delivery point's identity, coordinates, name, server time text, address and express
 * alias as plain mutable fields, each with a getter and setter. Only the address getter changes
 * its value on the way out; every other accessor returns or stores the field as it is. The class
 * is Serializable, and all its fields are Strings or doubles.
 */
package com.ixdelin.mobile.module.product.models;

import java.io.Serializable;

public class DistInfo implements Serializable {

    private String deliveryPointId;
    private double deliveryPointLatitude;
    private double deliveryPointLongitude;
    private String deliveryPointName;
    private String deliveryPointServerTime;
    private String deliveryPointAddress;
    private String expressAlias;

    public String getDeliveryPointId() {
        return deliveryPointId;
    }

    public void setDeliveryPointId(String deliveryPointId) {
        this.deliveryPointId = deliveryPointId;
    }

    public double getDeliveryPointLatitude() {
        return deliveryPointLatitude;
    }

    public void setDeliveryPointLatitude(double deliveryPointLatitude) {
        this.deliveryPointLatitude = deliveryPointLatitude;
    }

    public double getDeliveryPointLongitude() {
        return deliveryPointLongitude;
    }

    public void setDeliveryPointLongitude(double deliveryPointLongitude) {
        this.deliveryPointLongitude = deliveryPointLongitude;
    }

    public String getDeliveryPointName() {
        return deliveryPointName;
    }

    public void setDeliveryPointName(String deliveryPointName) {
        this.deliveryPointName = deliveryPointName;
    }

    public String getDeliveryPointServerTime() {
        return deliveryPointServerTime;
    }

    public void setDeliveryPointServerTime(String deliveryPointServerTime) {
        this.deliveryPointServerTime = deliveryPointServerTime;
    }

    public String getDeliveryPointAddress() {
        // Removes "_0" first and then any remaining "_", so "Road_0 5_B" becomes "Road 5B". In the
        // other order the "0" would be left behind. Both patterns are regexes with no special
        // characters. If the address was never set, this throws NullPointerException.
        return deliveryPointAddress.replaceAll("_0", "").replaceAll("_", "");
    }

    public void setDeliveryPointAddress(String deliveryPointAddress) {
        this.deliveryPointAddress = deliveryPointAddress;
    }

    public String getExpressAlias() {
        return expressAlias;
    }

    public void setExpressAlias(String expressAlias) {
        this.expressAlias = expressAlias;
    }
}
