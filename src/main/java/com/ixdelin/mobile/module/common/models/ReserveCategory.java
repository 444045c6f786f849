/*
 * Declares a type with no fields or methods of its own.
 */
package com.ixdelin.mobile.module.common.models;

public class ReserveCategory {
}
