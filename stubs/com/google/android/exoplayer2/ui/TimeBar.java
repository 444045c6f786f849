/*
 * Stand-in for ExoPlayer 2.8 ui (com.google.android.exoplayer2, not served by any registry here):
 * a bar that shows a position, a buffered position and a duration, and tells its scrub listeners
 * when the user drags it.
 */
package com.google.android.exoplayer2.ui;

public interface TimeBar {

    void addListener(OnScrubListener listener);

    void setPosition(long position);

    void setBufferedPosition(long bufferedPosition);

    void setDuration(long duration);

    interface OnScrubListener {
        void onScrubStart(TimeBar timeBar, long position);

        void onScrubMove(TimeBar timeBar, long position);

        void onScrubStop(TimeBar timeBar, long position, boolean canceled);
    }
}
