package com.ixdelin.mobile.module.common.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;

import com.ixdelin.mobile.module.common.R;

/**
 * A transparent toolbar over scrolling content (set as the toolbar's layout_behavior in a
 * CoordinatorLayout): as the content scrolls down by up to maxOffset px, the toolbar's background
 * turns from its resting colours into the primary colour, the fade views appear and the fade
 * drawables (e.g. round backdrops of its icons) disappear.
 */
public class ToolbarAlphaBehavior extends CoordinatorLayout.Behavior<Toolbar> {
    private int offset;
    private int maxOffset;
    private int[] colors;
    private View[] fadeViews;
    private Drawable[] fadeDrawables;
    private boolean restCaptured;
    private Drawable restBackground;

    public ToolbarAlphaBehavior() {
    }

    public ToolbarAlphaBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The background gradient at rest; without it the toolbar keeps its own background at rest. */
    public void setColors(int[] colors) {
        this.colors = colors;
    }

    public void setMaxOffset(int maxOffset) {
        this.maxOffset = maxOffset;
    }

    public void setFadeViews(View[] fadeViews) {
        this.fadeViews = fadeViews;
    }

    public void setFadeDrawables(Drawable[] fadeDrawables) {
        this.fadeDrawables = fadeDrawables;
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout parent, @NonNull Toolbar child, @NonNull View directTarget,
                                       @NonNull View target, int axes, int type) {
        return (axes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onNestedScroll(@NonNull CoordinatorLayout parent, @NonNull Toolbar child, @NonNull View target,
                               int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        if (dyConsumed != 0) {
            updateOffset(child, offset + dyConsumed);
        }
    }

    /** The content now sits scrolled down by offset px: the toolbar takes the matching look. */
    public void updateOffset(Toolbar toolbar, int offset) {
        this.offset = Math.max(0, offset);
        apply(toolbar);
    }

    /** Forgets the scrolled distance (the content is back at its top). */
    public void resetOffset() {
        offset = 0;
    }

    /** Gives the toolbar the look of the current offset again, e.g. when its screen shows again. */
    public void restore(Toolbar toolbar) {
        apply(toolbar);
    }

    private void apply(Toolbar toolbar) {
        if (!restCaptured) {
            restCaptured = true;
            restBackground = toolbar.getBackground();
        }
        int max = maxOffset > 0 ? maxOffset : 3 * toolbar.getHeight();
        float progress = max <= 0 ? (offset > 0 ? 1f : 0f) : Math.min(1f, (float) offset / max);
        int primary = ContextCompat.getColor(toolbar.getContext(), R.color.color_primary);
        if (progress <= 0f && colors == null) {
            toolbar.setBackgroundDrawable(restBackground);
        } else {
            int[] from = colors != null ? colors : new int[]{Color.TRANSPARENT, Color.TRANSPARENT};
            int[] now = new int[from.length];
            for (int i = 0; i < from.length; i++) {
                int alpha = (int) (Color.alpha(from[i]) + (255 - Color.alpha(from[i])) * progress);
                int rgb = Color.alpha(from[i]) == 0 ? primary : ColorUtils.blendARGB(from[i], primary, progress);
                now[i] = ColorUtils.setAlphaComponent(rgb, alpha);
            }
            toolbar.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, now));
        }
        if (fadeViews != null) {
            for (View view : fadeViews) {
                view.setAlpha(progress);
            }
        }
        if (fadeDrawables != null) {
            for (Drawable drawable : fadeDrawables) {
                if (drawable != null) {
                    drawable.setAlpha((int) (255 * (1f - progress)));
                }
            }
        }
    }
}
