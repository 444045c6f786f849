package com.ixdelin.mobile.module.common.utils.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.ixdelin.mobile.module.common.services.ExoPlayerService;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the app's one binding to the player service (made with the application context, so it
 * outlives the pages). Binding answers asynchronously: getService() is null until it has.
 */
public class PlayerServiceManager {
    private static PlayerServiceManager instance;

    private ExoPlayerService service;
    private boolean binding;
    private final List<Runnable> onBound = new ArrayList<>();

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            binding = false;
            if (binder instanceof ExoPlayerService.PlayerBinder) {
                service = ((ExoPlayerService.PlayerBinder) binder).getService();
                List<Runnable> waiting = new ArrayList<>(onBound);
                onBound.clear();
                for (Runnable runnable : waiting) {
                    runnable.run();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public static synchronized PlayerServiceManager getInstance() {
        if (instance == null) {
            instance = new PlayerServiceManager();
        }
        return instance;
    }

    /** Binds the player service unless it is bound or binding; true when it is bound already. */
    public boolean bindService(Context context) {
        if (service != null) {
            return true;
        }
        if (!binding) {
            Context app = context.getApplicationContext();
            binding = app.bindService(new Intent(app, ExoPlayerService.class), connection, Context.BIND_AUTO_CREATE);
        }
        return false;
    }

    /** Binds as above and runs whenBound once the service is there (at once when it is). */
    public void bindService(Context context, Runnable whenBound) {
        if (bindService(context)) {
            whenBound.run();
        } else {
            onBound.add(whenBound);
        }
    }

    public ExoPlayerService getService() {
        return service;
    }
}
