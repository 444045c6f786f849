package com.ixdelin.mobile.module.common.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ixdelin.mobile.module.common.R;

/**
 * Intents into the app's other modules, by deep link.
 */
public class IntentUtils {

    /**
     * The customer-service screen of the account module (&lt;app_id&gt;://module.account.service);
     * the product asked about is the one stored in AppConfigManager.setSupportProduct.
     */
    public static Intent getSupportIntent(Context context) {
        Intent intent = new Intent();
        intent.setData(Uri.parse(context.getString(R.string.app_id).concat("://module.account.service")));
        intent.setAction("ixdelin.action.goto");
        return intent;
    }
}
