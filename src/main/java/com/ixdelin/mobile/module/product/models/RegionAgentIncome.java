package com.ixdelin.mobile.module.product.models;

public class RegionAgentIncome {
}
