/*
 * Stand-in for ExoMedia 4.x (com.devbrackets.android.exomedia, not served by any registry here):
 * a plain video view that decodes and draws nothing. It keeps the source and the play state
 * (playing / paused / released), turns the surface by the rotation, and tells the prepared
 * listener, on the view's message queue, once a source is set. With no decoder there is no frame
 * size, so that listener is kept and not called; every source gets a nominal length
 * (STAND_IN_DURATION_MS), and the completion listener is told when playing reaches it. Its first
 * child is a RelativeLayout holding the SurfaceView; controls that are Views are laid over it.
 */
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.listener.OnVideoSizeChangedListener;

public class VideoView extends RelativeLayout {
    /** The length the stand-in gives every source, having no decoder to read one. */
    public static final long STAND_IN_DURATION_MS = 10 * 60 * 1000;
    private final SurfaceView surfaceView;
    private VideoControlsCore controls;
    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private OnVideoSizeChangedListener videoSizeChangedListener;
    private Uri videoUri;
    private boolean playing;
    private boolean released;
    /** The position played up to playingSince (uptime); it runs on from there while playing. */
    private long position;
    private long playingSince;

    private final Runnable ended = new Runnable() {
        @Override
        public void run() {
            position = STAND_IN_DURATION_MS;
            playing = false;
            if (completionListener != null) {
                completionListener.onCompletion();
            }
        }
    };

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        RelativeLayout surfaceContainer = new RelativeLayout(context);
        surfaceView = new SurfaceView(context);
        surfaceContainer.addView(surfaceView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(surfaceContainer, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setVideoURI(Uri uri) {
        final Uri source = uri;
        videoUri = uri;
        position = 0;
        playingSince = SystemClock.uptimeMillis();
        scheduleEnd();
        if (uri == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                // only if no other source was set or the view released in the meantime
                if (source != videoUri || released) {
                    return;
                }
                if (preparedListener != null) {
                    preparedListener.onPrepared();
                }
            }
        });
    }

    public void setControls(VideoControlsCore controls) {
        if (this.controls instanceof View) {
            removeView((View) this.controls);
        }
        this.controls = controls;
        if (controls instanceof View) {
            addView((View) controls, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnVideoSizedChangedListener(OnVideoSizeChangedListener listener) {
        videoSizeChangedListener = listener;
    }

    public void setVideoRotation(int rotation) {
        surfaceView.setRotation(rotation);
    }

    /** Playback is asked for; before a source is prepared it starts once there is one. */
    public void start() {
        if (released || playing) {
            return;
        }
        playing = true;
        playingSince = SystemClock.uptimeMillis();
        scheduleEnd();
    }

    public void pause() {
        if (playing) {
            position += SystemClock.uptimeMillis() - playingSince;
        }
        playing = false;
        removeCallbacks(ended);
    }

    public boolean isPlaying() {
        return playing;
    }

    /** Plays the current source again from its start; false when there is none. */
    public boolean restart() {
        if (videoUri == null || released) {
            return false;
        }
        position = 0;
        playing = false;
        start();
        return true;
    }

    public void release() {
        pause();
        released = true;
    }

    /** While a source plays, its end is due after what is left of its length. */
    private void scheduleEnd() {
        removeCallbacks(ended);
        if (playing && videoUri != null) {
            postDelayed(ended, Math.max(0, STAND_IN_DURATION_MS - position));
        }
    }
}
