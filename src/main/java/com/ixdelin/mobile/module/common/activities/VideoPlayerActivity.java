/*
 * Plays a video full screen and seeks to the position handed over in back_point once the player is
 * prepared. It chooses landscape when the displayed picture is wider than high, and
 * counter-rotates the view by the stream's rotation. A PlaybackMediaController drives the seek bar
 * and time labels, and the pause button toggles playback. The lifecycle methods pause in onPause,
 * restart in onResume only what was playing, and stop playback in onDestroy.
 */
package com.ixdelin.mobile.module.common.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.R;
import com.ixdelin.mobile.module.common.utils.ToastUtil;
import com.ixdelin.mobile.module.common.widget.PlaybackMediaController;
import com.pili.pldroid.player.PLOnErrorListener;
import com.pili.pldroid.player.PLOnPreparedListener;
import com.pili.pldroid.player.widget.PLVideoTextureView;

/**
 * Full-screen video, continued from where the inline player was: extras "video_url",
 * "back_point" (ms), "video_width", "video_height" and "video_rotation" (degrees). A video wider
 * than high, as it is shown, turns the screen to landscape.
 */
public class VideoPlayerActivity extends AppCompatActivity {
    private PLVideoTextureView videoView;
    private ImageButton pauseButton;
    /**
     * Whether playback was running when the activity paused; onResume restarts only then and
     * clears it, so a video the user paused stays paused.
     */
    private boolean wasPlaying;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.mcommon_activity_video_player);

        String videoUrl = getIntent().getStringExtra("video_url");
        final long backPoint = getIntent().getLongExtra("back_point", 0);
        int width = getIntent().getIntExtra("video_width", 0);
        int height = getIntent().getIntExtra("video_height", 0);
        int rotation = getIntent().getIntExtra("video_rotation", 0);
        // A rotation of 90 or 270 swaps width and height as shown. Example: a 1920x1080 stream
        // with rotation 90 is shown 1080 wide by 1920 high, so 1080 > 1920 fails and the screen
        // stays portrait; with rotation 0 it turns to landscape. Unknown sizes, both 0, never turn
        // it.
        boolean turned = rotation % 180 != 0;
        if ((turned ? height : width) > (turned ? width : height)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        videoView = (PLVideoTextureView) findViewById(R.id.video_view);
        if (rotation != 0) {
            // Turns the picture back the other way: rotation 90 gives display orientation 270.
            videoView.setDisplayOrientation(360 - rotation);
        }
        videoView.setMediaController(new PlaybackMediaController((SeekBar) findViewById(R.id.mlive_playback_seekbar),
                (TextView) findViewById(R.id.mlive_playback_played_time), (TextView) findViewById(R.id.mlive_playback_time)));
        videoView.setOnPreparedListener(new PLOnPreparedListener() {
            @Override
            public void onPrepared(int i) {
                // Seeking after preparation continues from where the inline player stopped;
                // back_point 0 starts from the beginning.
                videoView.seekTo(backPoint);
                videoView.start();
            }
        });
        videoView.setOnErrorListener(new PLOnErrorListener() {
            @Override
            public boolean onError(int code) {
                ToastUtil.show(VideoPlayerActivity.this, R.string.video_not_support);
                return false;
            }
        });

        pauseButton = (ImageButton) findViewById(R.id.mlive_playback_pause);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                    pauseButton.setImageResource(R.mipmap.ic_live_play);
                } else {
                    videoView.start();
                    pauseButton.setImageResource(R.mipmap.ic_live_suspend);
                }
            }
        });
        findViewById(R.id.video_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Checked after the listeners are set; a missing URL toasts and closes without loading
        // anything.
        if (videoUrl == null) {
            ToastUtil.show(this, R.string.video_not_support);
            finish();
            return;
        }
        videoView.setVideoPath(videoUrl);
    }

    @Override
    protected void onPause() {
        super.onPause();
        wasPlaying = videoView.isPlaying();
        if (wasPlaying) {
            videoView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (wasPlaying) {
            videoView.start();
            wasPlaying = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        videoView.stopPlayback();
    }
}
