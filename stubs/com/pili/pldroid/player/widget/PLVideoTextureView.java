/*
 * Stand-in for PLDroidPlayer 2.x (com.pili.pldroid.player, not served by any registry here):
 * a plain video view (a FrameLayout around a TextureView) that decodes and draws nothing. It keeps
 * the source and the play state (playing / paused / position / stopped), turns the texture by the
 * display orientation, and tells the prepared listener, on the view's message queue, once a source
 * is set or a stopped one is started again. With no decoder there is no frame size, duration,
 * rotation info, error or end, so those listeners are kept and not called.
 */
package com.pili.pldroid.player.widget;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pili.pldroid.player.IMediaController;
import com.pili.pldroid.player.PLOnCompletionListener;
import com.pili.pldroid.player.PLOnErrorListener;
import com.pili.pldroid.player.PLOnInfoListener;
import com.pili.pldroid.player.PLOnPreparedListener;
import com.pili.pldroid.player.PLOnVideoSizeChangedListener;

public class PLVideoTextureView extends FrameLayout implements IMediaController.MediaPlayerControl {
    private final TextureView textureView;
    private PLOnPreparedListener preparedListener;
    private PLOnCompletionListener completionListener;
    private PLOnInfoListener infoListener;
    private PLOnVideoSizeChangedListener videoSizeChangedListener;
    private PLOnErrorListener errorListener;
    private String videoPath;
    private boolean playing;
    private boolean stopped;
    private long position;

    public PLVideoTextureView(Context context) {
        this(context, null);
    }

    public PLVideoTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PLVideoTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        textureView = new TextureView(context);
        addView(textureView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setVideoPath(String path) {
        videoPath = path;
        position = 0;
        stopped = false;
        prepare();
    }

    private void prepare() {
        final String source = videoPath;
        if (source == null) {
            return;
        }
        final long startedAt = SystemClock.elapsedRealtime();
        post(new Runnable() {
            @Override
            public void run() {
                // only if no other source was set or playback stopped in the meantime
                if (source != videoPath || stopped) {
                    return;
                }
                if (preparedListener != null) {
                    preparedListener.onPrepared((int) (SystemClock.elapsedRealtime() - startedAt));
                }
            }
        });
    }

    /** No frame is drawn, so there is nothing to fit to the ratio. */
    public void setDisplayAspectRatio(int ratio) {
    }

    public void setDisplayOrientation(int degree) {
        textureView.setRotation(degree);
    }

    public void setMediaController(IMediaController controller) {
        if (controller != null) {
            controller.setMediaPlayer(this);
        }
    }

    public void setOnPreparedListener(PLOnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnCompletionListener(PLOnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnInfoListener(PLOnInfoListener listener) {
        infoListener = listener;
    }

    public void setOnVideoSizeChangedListener(PLOnVideoSizeChangedListener listener) {
        videoSizeChangedListener = listener;
    }

    public void setOnErrorListener(PLOnErrorListener listener) {
        errorListener = listener;
    }

    /** Plays the source; after stopPlayback it is opened again from its start. */
    public void start() {
        if (videoPath == null) {
            return;
        }
        if (stopped) {
            stopped = false;
            prepare();
        }
        playing = true;
    }

    public void pause() {
        playing = false;
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    public void stopPlayback() {
        playing = false;
        stopped = true;
        position = 0;
    }

    @Override
    public long getCurrentPosition() {
        return position;
    }

    /** Unknown without a decoder: 0. */
    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    public void seekTo(long position) {
        this.position = Math.max(0, position);
    }
}
