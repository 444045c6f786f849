/*
 * Stand-in for ExoMedia 4.x (com.devbrackets.android.exomedia, not served by any registry here):
 * called once the VideoView holds a new source and is ready to play it.
 */
package com.devbrackets.android.exomedia.listener;

public interface OnPreparedListener {
    void onPrepared();
}
