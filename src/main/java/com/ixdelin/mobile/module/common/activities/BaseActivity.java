package com.ixdelin.mobile.module.common.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ixdelin.mobile.module.common.api.BaseApi;
import com.ixdelin.mobile.module.common.utils.LocalStore;
import com.ixdelin.mobile.module.common.utils.ToastUtil;

/**
 * Parent of the app's screens. It tells its subclass when the screen shows or hides, when the
 * network comes or goes, and when the member signed in or out while the screen was away
 * (onAccessChanged, which the hosts forward to their fragments' updateAccess).
 */
public class BaseActivity extends AppCompatActivity {
    private Boolean signedIn;
    private BroadcastReceiver networkReceiver;
    private boolean visible;
    private boolean networkConnected = true;
    /** Set once the network was seen lost while this screen lived. */
    protected boolean wasDisconnected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseApi.init(this);
        ToastUtil.init(this);
        signedIn = !LocalStore.getInstance().isGuest(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
                onNetworkStateChanged(info != null && info.isConnected());
            }
        };
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onStop() {
        unregisterReceiver(networkReceiver);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean nowSignedIn = !LocalStore.getInstance().isGuest(this);
        if (signedIn != nowSignedIn) {
            signedIn = nowSignedIn;
            onAccessChanged(nowSignedIn);
        }
        visible = true;
        onVisibilityChanged(true);
    }

    @Override
    protected void onPause() {
        visible = false;
        onVisibilityChanged(false);
        super.onPause();
    }

    protected void onVisibilityChanged(boolean visible) {
    }

    protected void onNetworkStateChanged(boolean connected) {
        networkConnected = connected;
        if (!connected) {
            wasDisconnected = true;
        }
    }

    /** Errors are shown while the screen is in front and the network is up (offline is expected). */
    protected boolean shouldShowError() {
        return visible && networkConnected;
    }

    /** The member signed in (true) or out (false) since this screen last showed. */
    protected void onAccessChanged(boolean accessGranted) {
    }
}
