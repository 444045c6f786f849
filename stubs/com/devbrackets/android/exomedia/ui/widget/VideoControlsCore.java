/*
 * Stand-in for ExoMedia 4.x (com.devbrackets.android.exomedia, not served by any registry here):
 * the type of the controls that VideoView.setControls takes; a controls View is shown over the
 * video.
 */
package com.devbrackets.android.exomedia.ui.widget;

public interface VideoControlsCore {
}
