/*
 * Plays a knowledge chapter's video above its text, reusing ChapterDetailActivity's loading and
 * display. onCreate sets the video layout, reads the chapter id, runs init (the parent's setup,
 * then the content area and player) and requests the chapter. When the chapter arrives,
 * showChapter shows the text as the parent does and hands the first audio content URL to the
 * VideoView. The zoom buttons in the custom playback controls switch between a full-window
 * immersive player and a 180dp strip. onPause and onResume pause and restart playback only when it
 * was running.
 */
package com.ixdelin.mobile.module.business.activities.knowledge;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.listener.OnVideoSizeChangedListener;
import com.devbrackets.android.exomedia.ui.widget.VideoView;
import com.devbrackets.android.exomedia.ui.widget.VideoControlsCore;
import com.ixdelin.mobile.module.business.R;
import com.ixdelin.mobile.module.common.utils.ScreenUtils;
import com.ixdelin.mobile.module.common.utils.ToastUtil;
import com.ixdelin.mobile.module.common.widget.PlaybackControlsView;

public class KnowledgeVideoActivity extends ChapterDetailActivity {

    private String chapterId;
    private View contentArea;

    private View playbackView;
    private View zoomOutButton;
    private View zoomInButton;
    private View replayButton;
    private boolean fullscreen;

    /**
     * Found after layout inside the VideoView; it stays null if that child is not a SurfaceView,
     * and then the background steps are skipped.
     */
    private SurfaceView surfaceView;
    private VideoView videoView;
    private PlaybackControlsView controls;
    /**
     * Rotation in degrees: a nonzero value is undone in onVideoSizeChanged, and a value that is
     * not a multiple of 180 keeps zoom-out in portrait.
     */
    private int videoRotation;
    /**
     * Last size reported by the player, 0 until the first size callback. Before any size arrives
     * both are 0, and 0 >= 0 lets zoom-out pick landscape.
     */
    private int videoWidth;
    private int videoHeight;

    /**
     * Set only when onPause stops a video that was playing, so onResume does not start a video the
     * user had paused or that had finished.
     */
    private boolean resumeRequired;

    /**
     * setContentView must come before init, which finds views by id. loadChapter comes after,
     * since its callback calls showChapter, which needs videoView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mbusiness_activity_knowledge_video);

        chapterId = getIntent().getStringExtra("intent_key_chapter_id");

        init();
        loadChapter(chapterId);
    }

    /**
     * Replaces the parent's toolbar setup. This layout has a back button and a share button
     * instead, and no support action bar is set.
     */
    @Override
    public void setupToolbar() {
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.share).setVisibility(View.GONE);
    }

    @Override
    public void init() {
        // super.init must run first: it builds the product URL, starts the product request and
        // sets up the chapter WebView, calling this class's own setupToolbar.
        super.init();

        contentArea = findViewById(R.id.content_area);

        setupVideoView();
    }

    /**
     * Expects at least one audio content entry on the chapter; only the first one's URL is played.
     */
    @Override
    public void showChapter() {
        super.showChapter();

        videoView.setVideoURI(Uri.parse(chapter.getAudioContents().get(0).getUrl()));
    }

    private void setupVideoView() {
        playbackView = findViewById(R.id.mlive_playback_activity);

        videoView = (VideoView) findViewById(R.id.PLVideoTextureView);
        // Runs after the VideoView has been laid out and its inner views exist. It expects the
        // first child to be a RelativeLayout whose first child may be the SurfaceView, and paints
        // that black until the video is prepared.
        videoView.post(new Runnable() {
            @Override
            public void run() {
                videoView.getChildCount();
                if (surfaceView == null) {
                    View view = ((RelativeLayout) videoView.getChildAt(0)).getChildAt(0);
                    if (view instanceof SurfaceView) {
                        surfaceView = (SurfaceView) view;
                    }
                }
                if (surfaceView != null) {
                    surfaceView.setBackgroundColor(getResources().getColor(R.color.black));
                }
            }
        });

        // The controls are attached first, so every button looked up below comes from this
        // controls view.
        controls = new PlaybackControlsView(this);
        videoView.setControls((VideoControlsCore) controls);
        zoomOutButton = controls.findViewById(R.id.mlive_playback_zoomOut);
        zoomInButton = controls.findViewById(R.id.mlive_playback_zoomIn);

        videoView.setOnVideoSizedChangedListener(new OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
                ToastUtil.log("=========setOnVideoSizeChangedListener=====i:" + width + "=====i1" + height);
                videoWidth = width;
                videoHeight = height;
                if (videoRotation != 0) {
                    // Example: a rotation of 90 is set as 360 - 90 = 270, turning the picture back
                    // the other way.
                    videoView.setVideoRotation(360 - videoRotation);
                }
            }
        });

        videoView.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared() {
                if (surfaceView != null) {
                    // Once prepared, the black placeholder is cleared and the surface is put in
                    // the media overlay layer.
                    surfaceView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    surfaceView.setZOrderMediaOverlay(true);
                }
            }
        });

        videoView.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion() {
                // replayButton is assigned further down this method, before any playback can
                // complete, so it is set when this runs.
                replayButton.setVisibility(View.VISIBLE);
            }
        });

        replayButton = controls.findViewById(R.id.mlive_playback_replay);
        replayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // restart plays again from the beginning, and the button stays hidden until the
                // next completion.
                videoView.restart();
                replayButton.setVisibility(View.GONE);
            }
        });

        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until the chapter has loaded.
                if (videoView == null || chapter == null) {
                    return;
                }
                // landscape only for videos with width >= height that are not turned sideways
                if (videoWidth >= videoHeight && videoRotation % 180 == 0) {
                    // Example: a 1280x720 video at rotation 0 switches to landscape, while
                    // 720x1280, or any size at rotation 90, stays in portrait.
                    if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                }
                // Hides the text area and this button; zoomInButton takes its place as the way
                // back.
                setControlsVisibility(View.GONE);

                zoomInButton.setVisibility(View.VISIBLE);
                fullscreen = true;

                // The fullscreen flag hides the status bar. From API 19, immersive sticky also
                // hides the navigation bar, and a swipe shows the bars only briefly.
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                if (Build.VERSION.SDK_INT >= 19) {
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }

                // New params with no rules or margins make the player fill its RelativeLayout
                // parent.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                playbackView.setLayoutParams(params);
            }
        });
        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a landscape request is turned back to portrait; any other requested
                // orientation is left alone.
                if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                setControlsVisibility(View.VISIBLE);

                zoomInButton.setVisibility(View.GONE);
                fullscreen = false;

                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                if (Build.VERSION.SDK_INT >= 19) {
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }

                // Returns the player to a strip 180dp tall, converted to pixels for this screen's
                // density.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(KnowledgeVideoActivity.this, 180));
                playbackView.setLayoutParams(params);
            }
        });

        videoView.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoView != null && resumeRequired) {
            videoView.start();
            resumeRequired = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null && videoView.isPlaying()) {
            resumeRequired = true;
            videoView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (videoView != null) {
            videoView.release();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * Shows or hides the text area and the zoom-out button together; the callers set zoomInButton
     * to the opposite state themselves.
     */
    private void setControlsVisibility(int visible) {
        contentArea.setVisibility(visible);
        zoomOutButton.setVisibility(visible);
    }
}
