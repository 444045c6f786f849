/*
 * Starts sign-in through an intent with the goto action and the app-scheme login link, limited to
 * this app's package.
 */
package com.ixdelin.mobile.module.common.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ixdelin.mobile.module.common.R;

/**
 * Opens the account module's sign-in screen through its deep link.
 */
public class LoginHelper {

    public static void startLogin(Context context) {
        Intent intent = new Intent("ixdelin.action.goto",
                Uri.parse(context.getString(R.string.app_id) + "://module.account.login"));
        intent.setPackage(context.getPackageName());
        // Without an activity there is no task to join, so a new task is required.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
