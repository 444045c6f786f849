package com.ixdelin.mobile.module.common.models;

/**
 * Declares a type with no fields or methods of its own.
 */
public class ShowWindowEvent {
}
