/*
 * Pages bind through PlayerBinder and register an OnProgressListener. The shared AudioPlayer calls
 * onPlayerStateChanged, which forwards the state and restarts progressUpdate. That runnable
 * reports once, then reposts itself each second only while a listener is set and audio plays, so
 * it stops by itself when playback stops. Playback starts from sticky DoStartEvents on the main
 * thread, and onDestroy undoes what onCreate set up: the bus registration, the player listener and
 * the player.
 */
package com.ixdelin.mobile.module.common.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.exoplayer2.util.Util;
import com.ixdelin.mobile.module.common.models.DoStartEvent;
import com.ixdelin.mobile.module.common.utils.audio.AudioPlayer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The background audio player service: it plays what a DoStartEvent names (through AudioPlayer)
 * and reports position, duration, buffer, time labels and play state to the page that listens,
 * once a second while playing.
 */
public class ExoPlayerService extends Service implements AudioPlayer.Listener {
    /**
     * The time between reports while audio plays.
     */
    private static final long PROGRESS_INTERVAL_MS = 1000;

    private final IBinder binder = new PlayerBinder();
    /**
     * Bound to the main looper, so every report reaches the listener on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Only one listener at a time; setting null stops both reports and the loop.
     */
    private OnProgressListener progressListener;

    public interface OnProgressListener {
        void onPositionChanged(long position);

        void onDurationChanged(long duration);

        void onBufferedPositionChanged(long bufferedPosition);

        void onStartTimeChanged(String sec);

        void onEndTimeChanged(String sec);

        void onPlaybackStateChanged(boolean playWhenReady, int playbackState);
    }

    public class PlayerBinder extends Binder {
        public ExoPlayerService getService() {
            return ExoPlayerService.this;
        }
    }

    private final Runnable progressUpdate = new Runnable() {
        @Override
        public void run() {
            reportProgress();
            // Dropping any pending copy before reposting means a startProgressUpdates call during
            // a tick never leaves two loops running.
            handler.removeCallbacks(this);
            if (progressListener != null && isPlaying()) {
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The player is set up before bus registration because a sticky subscriber can receive a
        // pending DoStartEvent during register itself.
        AudioPlayer.getInstance().init(this);
        AudioPlayer.getInstance().setListener(this);
        EventBus.getDefault().register(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        handler.removeCallbacks(progressUpdate);
        AudioPlayer.getInstance().setListener(null);
        AudioPlayer.getInstance().release();
        super.onDestroy();
    }

    /** A page asks to play a source; the sticky event is taken so that it plays once. */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onDoStartEvent(DoStartEvent event) {
        // Removing the sticky event keeps a later registration, such as a recreated service, from
        // playing it again.
        EventBus.getDefault().removeStickyEvent(event);
        AudioPlayer.getInstance().start(event.getIcon(), event.getUrl());
    }

    public boolean isPlaying() {
        return AudioPlayer.getInstance().isPlaying();
    }

    /** Stops the player and forgets its source; the service stays for the next one. */
    public void release() {
        // The loop is cancelled first so that no report runs after the player is released.
        handler.removeCallbacks(progressUpdate);
        AudioPlayer.getInstance().release();
    }

    /**
     * Returns this so that startProgressUpdates can be chained after it.
     */
    public ExoPlayerService setOnProgressLis(OnProgressListener listener) {
        progressListener = listener;
        return this;
    }

    /**
     * Removing before posting keeps a single loop; the first report goes out at once, even when
     * nothing plays.
     */
    public void startProgressUpdates() {
        handler.removeCallbacks(progressUpdate);
        handler.post(progressUpdate);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (progressListener != null) {
            progressListener.onPlaybackStateChanged(playWhenReady, playbackState);
        }
        // Runs on every state change: a stopped player gets one final report, and a playing one
        // resumes the one-second loop.
        startProgressUpdates();
    }

    private void reportProgress() {
        if (progressListener == null) {
            return;
        }
        AudioPlayer player = AudioPlayer.getInstance();
        long position = player.getCurrentPosition();
        long duration = player.getDuration();
        // Duration is sent before position. Both time labels are formatted with the player's
        // shared builder and formatter.
        progressListener.onDurationChanged(duration);
        progressListener.onPositionChanged(position);
        progressListener.onBufferedPositionChanged(player.getBufferedPosition());
        progressListener.onStartTimeChanged(Util.getStringForTime(player.getFormatBuilder(), player.getFormatter(), position));
        progressListener.onEndTimeChanged(Util.getStringForTime(player.getFormatBuilder(), player.getFormatter(), duration));
    }
}
