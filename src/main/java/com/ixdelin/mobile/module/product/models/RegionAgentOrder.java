/*
 * Holds one Order next to one RegionAgentIncome entity through plain accessors; both start null,
 * and nothing here links or checks the two values.
 */
package com.ixdelin.mobile.module.product.models;

public class RegionAgentOrder {

    private Order order;
    private RegionAgentIncome regionAgentIncomeEntity;

    public RegionAgentIncome getRegionAgentIncomeEntity() {
        return regionAgentIncomeEntity;
    }

    public void setRegionAgentIncomeEntity(RegionAgentIncome regionAgentIncomeEntity) {
        this.regionAgentIncomeEntity = regionAgentIncomeEntity;
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }
}
