/*
 * Reports whether the player service is running in this app: with() holds the application context,
 * and isAlive() scans the ActivityManager's running services for one whose class name matches the
 * service class.
 */
package com.ixdelin.mobile.module.common.utils.audio.helper;

import android.app.ActivityManager;
import android.content.Context;

import com.ixdelin.mobile.module.common.services.ExoPlayerService;

/**
 * Tells whether the player service is running in this app.
 */
public class ServiceAliveChecker {
    private final Context context;

    private ServiceAliveChecker(Context context) {
        this.context = context.getApplicationContext();
    }

    public static ServiceAliveChecker with(Context context) {
        return new ServiceAliveChecker(context);
    }

    public boolean isAlive() {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // Integer.MAX_VALUE asks for every running service, so no cap on the list's length can
        // hide the player service.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ExoPlayerService.class.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
