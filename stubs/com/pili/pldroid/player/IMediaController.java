/*
 * Stand-in for PLDroidPlayer 2.x (com.pili.pldroid.player, not served by any registry here):
 * the type of the controls that PLVideoTextureView.setMediaController takes; the view hands
 * itself to them as the player whose position they show and set.
 */
package com.pili.pldroid.player;

public interface IMediaController {

    void setMediaPlayer(MediaPlayerControl player);

    interface MediaPlayerControl {
        boolean isPlaying();

        long getCurrentPosition();

        long getDuration();

        void seekTo(long position);
    }
}
