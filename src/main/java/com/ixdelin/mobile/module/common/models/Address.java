package com.ixdelin.mobile.module.common.models;

import java.io.Serializable;

public class Address implements Serializable {
}
