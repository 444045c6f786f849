package com.ixdelin.mobile.module.common.models;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Freight {
    private boolean regionSupport;
    private boolean free;
    private List<FreightMode> freightModes;
    private Map<String, List<FreightMode>> regionModes;

    public boolean isRegionSupport() {
        return regionSupport;
    }

    public boolean isFree() {
        return free;
    }

    public List<FreightMode> getFreightModes() {
        return freightModes;
    }

    /**
     * The modes that the template gives for one zone code; an empty list when it gives none.
     */
    public List<FreightMode> getModeList(String zoneCode) {
        List<FreightMode> modes = regionModes == null ? null : regionModes.get(zoneCode);
        return modes == null ? new ArrayList<FreightMode>() : modes;
    }
}
