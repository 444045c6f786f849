package com.ixdelin.mobile.module.common.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.devbrackets.android.exomedia.ui.widget.VideoControlsCore;
import com.ixdelin.mobile.module.common.R;

/**
 * The controls laid over the knowledge video: full screen (zoom out), back from full screen
 * (zoom in, shown in full screen) and replay (shown when the video has ended). The page wires
 * their clicks.
 */
public class PlaybackControlsView extends FrameLayout implements VideoControlsCore {

    public PlaybackControlsView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.mcommon_playback_controls, this, true);
    }
}
