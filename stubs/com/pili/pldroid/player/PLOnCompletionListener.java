/*
 * Stand-in for PLDroidPlayer 2.x (com.pili.pldroid.player, not served by any registry here):
 * the callback for a video played to its end.
 */
package com.pili.pldroid.player;

public interface PLOnCompletionListener {
    void onCompletion();
}
