package com.ixdelin.mobile.module.common.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixdelin.mobile.module.common.R;
import com.ixdelin.mobile.module.common.models.ProductOrderCustomAttr;

import java.util.ArrayList;

/**
 * The order-level custom fields that this app's build configures (R.string.order_custom_attrs, a
 * JSON array of ProductOrderCustomAttr). Each call answers a fresh list, so callers may fill in
 * values.
 */
public class CustomAttrUtils {

    public static ArrayList<ProductOrderCustomAttr> loadCustomAttrs(Context context) {
        String json = context.getString(R.string.order_custom_attrs);
        if (TextUtils.isEmpty(json)) {
            return new ArrayList<>();
        }
        ArrayList<ProductOrderCustomAttr> attrs = new Gson().fromJson(json,
                new TypeToken<ArrayList<ProductOrderCustomAttr>>() {
                }.getType());
        return attrs == null ? new ArrayList<ProductOrderCustomAttr>() : attrs;
    }
}
