/*
 * Stand-in for ExoMedia 4.x (com.devbrackets.android.exomedia, not served by any registry here):
 * the callback for the video's frame size.
 */
package com.devbrackets.android.exomedia.listener;

public interface OnVideoSizeChangedListener {
    void onVideoSizeChanged(int intrinsicWidth, int intrinsicHeight, float pixelWidthHeightRatio);
}
