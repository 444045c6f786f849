/*
 * Stand-in for PLDroidPlayer 2.x (com.pili.pldroid.player, not served by any registry here):
 * the callback for the video's frame size.
 */
package com.pili.pldroid.player;

public interface PLOnVideoSizeChangedListener {
    void onVideoSizeChanged(int width, int height);
}
