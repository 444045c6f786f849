/*
 * Event object carrying the BusinessShop of a clicked store row, fixed at construction and only
 * read afterwards.
 */
package com.ixdelin.mobile.module.business.models.chainstores;

import com.ixdelin.mobile.module.common.models.BusinessShop;

public class OnStoreItemClickEvent {
    private BusinessShop shop;

    public BusinessShop getShop() {
        return shop;
    }

    public OnStoreItemClickEvent(BusinessShop shop) {
        this.shop = shop;
    }
}
