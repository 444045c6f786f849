package com.ixdelin.mobile.module.common.utils.audio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Formatter;
import java.util.Locale;

/**
 * The app's audio player: one source at a time, started, paused, sought and released; the play
 * state that the pages read, and a listener (the player service) told of each state change in
 * ExoPlayer's terms (play-when-ready and STATE_IDLE 1, BUFFERING 2, READY 3, ENDED 4).
 *
 * Stand-in part: making sound is a renderer, so this player decodes and plays nothing. It keeps
 * the source, the position (running on the clock while playing) and the state, and ends each
 * source after a nominal length of {@link #STAND_IN_DURATION_MS}.
 */
public class AudioPlayer {
    public static final int STATE_IDLE = 1;
    public static final int STATE_BUFFERING = 2;
    public static final int STATE_READY = 3;
    public static final int STATE_ENDED = 4;
    /** The length the stand-in gives every source. */
    public static final long STAND_IN_DURATION_MS = 3 * 60 * 1000;

    public interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);
    }

    private static AudioPlayer instance;

    private final StringBuilder formatBuilder = new StringBuilder();
    private final Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    private Listener listener;
    private boolean activityVisible;
    private boolean paused = true;
    private String currentUrl;
    private String currentIcon;
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    /** The position at positionTime (uptime); it runs on from there while playing. */
    private long position;
    private long positionTime;

    private final Runnable prepared = new Runnable() {
        @Override
        public void run() {
            setState(STATE_READY);
        }
    };

    private final Runnable ended = new Runnable() {
        @Override
        public void run() {
            position = getDuration();
            positionTime = SystemClock.uptimeMillis();
            setState(STATE_ENDED);
        }
    };

    public static synchronized AudioPlayer getInstance() {
        if (instance == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setActivityVisible(boolean activityVisible) {
        this.activityVisible = activityVisible;
    }

    public boolean isActivityVisible() {
        return activityVisible;
    }

    /** Plays url from its start; the source already loaded and not ended is resumed instead. */
    public void start(String icon, String url) {
        if (url == null) {
            return;
        }
        if (url.equals(currentUrl) && playbackState != STATE_IDLE && playbackState != STATE_ENDED) {
            play();
            return;
        }
        handler.removeCallbacks(prepared);
        currentUrl = url;
        currentIcon = icon;
        position = 0;
        positionTime = SystemClock.uptimeMillis();
        playWhenReady = true;
        paused = false;
        setState(STATE_BUFFERING);
        handler.post(prepared);
    }

    public void play() {
        if (currentUrl == null) {
            return;
        }
        settlePosition();
        if (playbackState == STATE_ENDED) {
            position = 0;
            playbackState = STATE_READY;
        }
        playWhenReady = true;
        paused = false;
        notifyState();
    }

    public void pause() {
        settlePosition();
        playWhenReady = false;
        paused = true;
        notifyState();
    }

    public boolean isPaused() {
        return paused;
    }

    /** Marks the player paused (and pauses it) or playing, as the page shows it. */
    public void setPaused(boolean paused) {
        if (paused && playWhenReady) {
            pause();
        }
        this.paused = paused;
    }

    /** Nothing loaded, released, or the source played to its end. */
    public boolean isStopped() {
        return playbackState == STATE_IDLE || playbackState == STATE_ENDED;
    }

    public boolean isPlaying() {
        return playWhenReady && playbackState == STATE_READY;
    }

    public void seekTo(long positionMs) {
        if (currentUrl == null) {
            return;
        }
        position = Math.max(0, Math.min(positionMs, getDuration()));
        positionTime = SystemClock.uptimeMillis();
        if (playbackState == STATE_ENDED && position < getDuration()) {
            playbackState = STATE_READY;
        }
        notifyState();
    }

    /** Stops and forgets the source. */
    public void release() {
        handler.removeCallbacks(prepared);
        currentUrl = null;
        currentIcon = null;
        position = 0;
        playWhenReady = false;
        paused = true;
        setState(STATE_IDLE);
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    public String getCurrentIcon() {
        return currentIcon;
    }

    public long getCurrentPosition() {
        return isPlaying() ? Math.min(getDuration(), position + SystemClock.uptimeMillis() - positionTime) : position;
    }

    public long getDuration() {
        return currentUrl == null ? 0 : STAND_IN_DURATION_MS;
    }

    /** The stand-in holds the whole source once it is prepared. */
    public long getBufferedPosition() {
        return playbackState == STATE_READY || playbackState == STATE_ENDED ? getDuration() : 0;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public StringBuilder getFormatBuilder() {
        return formatBuilder;
    }

    public Formatter getFormatter() {
        return formatter;
    }

    private void settlePosition() {
        position = getCurrentPosition();
        positionTime = SystemClock.uptimeMillis();
    }

    private void setState(int state) {
        settlePosition();
        playbackState = state;
        notifyState();
    }

    /** Reschedules the end of the source and tells the listener. */
    private void notifyState() {
        handler.removeCallbacks(ended);
        if (isPlaying()) {
            handler.postDelayed(ended, getDuration() - position);
        }
        if (listener != null) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }
}
