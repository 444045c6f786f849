package com.ixdelin.mobile.module.common.models;

import java.io.Serializable;

public class NewBanner implements Serializable {
}
