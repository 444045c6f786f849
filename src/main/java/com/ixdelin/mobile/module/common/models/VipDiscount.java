package com.ixdelin.mobile.module.common.models;

import java.io.Serializable;

public class VipDiscount implements Serializable {
}
