/*
 * Drives the screen's seek bar and time labels from the attached player. setMediaPlayer swaps the
 * player and restarts updater, which refreshes the views and then reposts itself on the seek bar
 * every 500 ms. The dragging flag is set by the bar's touch callbacks and keeps update from moving
 * the thumb under the user's finger. The player seeks only once the drag ends.
 */
package com.ixdelin.mobile.module.common.widget;

import android.widget.SeekBar;
import android.widget.TextView;

import com.pili.pldroid.player.IMediaController;

import java.util.Locale;

/**
 * Playback controls made of the screen's own views: a seek bar (0..1000 of the duration) and the
 * played and total times. While a player is attached they follow its position twice a second, and
 * dragging the bar seeks.
 */
public class PlaybackMediaController implements IMediaController {
    /**
     * This is the seek bar's resolution: progress 500 stands for half the duration.
     */
    private static final int MAX = 1000;
    private static final long UPDATE_INTERVAL = 500;

    private final SeekBar seekBar;
    private final TextView playedTime;
    private final TextView totalTime;
    private MediaPlayerControl player;
    private boolean dragging;

    private final Runnable updater = new Runnable() {
        @Override
        public void run() {
            update();
            // follows the player only while the controls are on screen
            if (player != null && seekBar.isAttachedToWindow()) {
                seekBar.postDelayed(this, UPDATE_INTERVAL);
            }
        }
    };

    public PlaybackMediaController(SeekBar seekBar, TextView playedTime, TextView totalTime) {
        this.seekBar = seekBar;
        this.playedTime = playedTime;
        this.totalTime = totalTime;
        seekBar.setMax(MAX);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && player != null) {
                    // During a drag the label shows the time under the thumb. For example,
                    // progress 250 of a 120000 ms video gives 30000 ms, shown as 00:30.
                    PlaybackMediaController.this.playedTime.setText(formatTime(player.getDuration() * progress / MAX));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                dragging = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                dragging = false;
                if (player != null) {
                    player.seekTo(player.getDuration() * bar.getProgress() / MAX);
                }
                update();
            }
        });
    }

    @Override
    public void setMediaPlayer(MediaPlayerControl player) {
        this.player = player;
        // Any pending tick is dropped first, so that switching players does not leave two update
        // loops running.
        seekBar.removeCallbacks(updater);
        if (player != null) {
            seekBar.post(updater);
        }
    }

    private void update() {
        if (player == null || dragging) {
            return;
        }
        long duration = player.getDuration();
        long position = player.getCurrentPosition();
        // A zero or unknown duration shows as progress 0. Multiplying before dividing keeps
        // precision: 45000 of 90000 ms gives 500.
        seekBar.setProgress(duration > 0 ? (int) (position * MAX / duration) : 0);
        playedTime.setText(formatTime(position));
        totalTime.setText(formatTime(duration));
    }

    /** mm:ss, or h:mm:ss from an hour on. */
    static String formatTime(long millis) {
        // Negative times count as zero. 3725000 ms is 3725 s, shown as 1:02:05, and 75000 ms is
        // shown as 01:15.
        long seconds = Math.max(0, millis) / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
