/*
 * Stand-in for ExoMedia 4.x (com.devbrackets.android.exomedia, not served by any registry here):
 * the callback for a video played to its end.
 */
package com.devbrackets.android.exomedia.listener;

public interface OnCompletionListener {
    void onCompletion();
}
