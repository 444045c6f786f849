/*
 * Area subtype holding ChannelData entries, which Gson reads from an "items" or a "channels" key.
 */
package com.ixdelin.mobile.module.product.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChannelArea extends Area {

    @SerializedName(value = "items", alternate = "channels")
    private List<ChannelData> dataList;

    public List<ChannelData> getDataList() {
        return dataList;
    }

    public void setDataList(List<ChannelData> dataList) {
        this.dataList = dataList;
    }
}
