/*
 * Stand-in for PLDroidPlayer 2.x (com.pili.pldroid.player, not served by any registry here):
 * the callback for a playback error code; true when it was handled.
 */
package com.pili.pldroid.player;

public interface PLOnErrorListener {
    boolean onError(int errorCode);
}
