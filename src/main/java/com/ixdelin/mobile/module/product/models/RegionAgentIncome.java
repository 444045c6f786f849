/*
 * Serializable with no fields, so an Order holding one can still be serialized.
 */
package com.ixdelin.mobile.module.product.models;

import java.io.Serializable;

public class RegionAgentIncome implements Serializable {
}
