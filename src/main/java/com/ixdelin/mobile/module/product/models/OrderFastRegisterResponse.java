/*
 * Bundles an order, a member record and an address, with plain accessors. The member is an untyped
 * LinkedHashMap, so readers look values up by key, cast them, and see keys in insertion order.
 * Serializing the object needs every map value to be Serializable.
 */
package com.ixdelin.mobile.module.product.models;

import com.ixdelin.mobile.module.common.models.Address;

import java.io.Serializable;
import java.util.LinkedHashMap;

public class OrderFastRegisterResponse implements Serializable{

    private Order amaOrder;
    private LinkedHashMap <String, Object> amaMember;
    private Address amaAddress;

    public Order getAmaOrder() {
        return amaOrder;
    }

    public void setAmaOrder(Order amaOrder) {
        this.amaOrder = amaOrder;
    }

    public LinkedHashMap<String, Object> getAmaMember() {
        return amaMember;
    }

    public void setAmaMember(LinkedHashMap<String, Object> amaMember) {
        this.amaMember = amaMember;
    }

    public Address getAmaAddress() {
        return amaAddress;
    }

    public void setAmaAddress(Address amaAddress) {
        this.amaAddress = amaAddress;
    }
}
