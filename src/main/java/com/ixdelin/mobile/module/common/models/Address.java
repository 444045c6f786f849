/*
 * A serializable address record: recipient name and phone, an int zone code with its text, street,
 * number and building, two full-address strings and a latitude/longitude pair. Every field except
 * the two detail-address strings has a getter and a setter. Those two have getters only.
 */
package com.ixdelin.mobile.module.common.models;

import java.io.Serializable;

public class Address implements Serializable {
    private String id;
    private String name;
    private String tel;
    /**
     * This is 0 when never set. Freight.getModeList keys its map by String, so look this code up
     * there by its decimal text: for example, 310101 becomes "310101".
     */
    private int zoneCode;
    private String zoneAddress;
    private String street;
    private String streetNum;
    private String building;
    private String detailAddress;
    private String detailAddressWithOutDoor;
    /**
     * Both coordinates default to 0.0 when unset. That is a real point, so 0.0 on its own does not
     * show that the location is missing.
     */
    private double latitude;
    private double longitude;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public int getZoneCode() {
        return zoneCode;
    }

    public void setZoneCode(int zoneCode) {
        this.zoneCode = zoneCode;
    }

    public String getZoneAddress() {
        return zoneAddress;
    }

    public void setZoneAddress(String zoneAddress) {
        this.zoneAddress = zoneAddress;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getStreetNum() {
        return streetNum;
    }

    public void setStreetNum(String streetNum) {
        this.streetNum = streetNum;
    }

    public String getBuilding() {
        return building;
    }

    public void setBuilding(String building) {
        this.building = building;
    }

    public String getDetailAddress() {
        return detailAddress;
    }

    public String getDetailAddressWithOutDoor() {
        return detailAddressWithOutDoor;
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
}
