/*
 * Read-only record of one bought item: order id, bill number, title, cover icon and a product id.
 * The id is an int, so it must become a String for ProductNavigator.openProduct.
 */
package com.ixdelin.mobile.module.business.models;

public class MyBought {
    private String orderId;
    private String billNum;
    private String title;
    private int productId;
    private String coverIcon;

    public String getOrderId() {
        return orderId;
    }

    public String getBillNum() {
        return billNum;
    }

    public String getTitle() {
        return title;
    }

    public int getProductId() {
        return productId;
    }

    public String getCoverIcon() {
        return coverIcon;
    }
}
