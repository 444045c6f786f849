/*
 * Feeds every touch to a pinch detector and a gesture detector. Both ways of zooming go through
 * zoomTo, which clamps to 1x..4x, switches to a MATRIX scale type when leaving 1x and returns to
 * the resting scale type at 1x. scale tracks the zoom relative to the fitted image, and keepInside
 * clamps or re-centres the image after each zoom or pan. Only single taps confirmed not to be
 * double taps become clicks.
 */
package com.ixdelin.mobile.module.common.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms: pinch to zoom (1x to 4x), drag to pan while zoomed, double tap to
 * switch between 1x and 2x. At 1x it shows the image with its own scale type; a single tap and a
 * long press still reach the view's click and long-click listeners.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_SCALE = 4f;

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    /**
     * This is the scale type shown at 1x. setScaleType updates it for every type except MATRIX,
     * which zoomTo sets through super.
     */
    private ScaleType restingScaleType;
    private float scale = 1f;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        restingScaleType = getScaleType();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event lets the detector receive the rest of the gesture.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public void onLongPress(MotionEvent e) {
                performLongClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Any zoom above 1x goes back to 1x. At 1x, a double tap zooms to 2x around the
                // tapped point.
                zoomTo(scale > 1f ? 1f : 2f, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scale > 1f) {
                    matrix.postTranslate(-distanceX, -distanceY);
                    keepInside();
                    setImageMatrix(matrix);
                    // While a zoomed image is being panned, a parent such as a pager is kept from
                    // taking over the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            }
        });
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        super.setScaleType(scaleType);
        // Setting any non-matrix type from outside also resets the zoom to 1x.
        if (scaleType != ScaleType.MATRIX) {
            restingScaleType = scaleType;
            scale = 1f;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // The event is always consumed, so both detectors see the whole stream.
        return true;
    }

    private void zoomTo(float target, float focusX, float focusY) {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // A pinch past 4x stops at 4x. Any target of 1x or below restores the resting layout.
        target = Math.max(1f, Math.min(MAX_SCALE, target));
        if (target == 1f) {
            setScaleType(restingScaleType);
            return;
        }
        if (scale == 1f) {
            // Start from the fitted image, as the resting scale type shows it.
            matrix.set(getImageMatrix());
            // Going through super skips the override, so restingScaleType keeps the fitted type.
            super.setScaleType(ScaleType.MATRIX);
        }
        // postScale multiplies the current matrix, so the step is a ratio: going from 2x to 3x
        // scales by 1.5 around the focus.
        float factor = target / scale;
        matrix.postScale(factor, factor, focusX, focusY);
        scale = target;
        keepInside();
        setImageMatrix(matrix);
    }

    /** Keeps the zoomed image covering the view, or centred along a side where it is smaller. */
    private void keepInside() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(rect);
        float dx = 0;
        float dy = 0;
        // When the image is narrower than the view, its left edge moves to (view - image) / 2, so
        // a 300 px image in a 400 px view lands at left 50. Otherwise, whichever edge has opened a
        // gap is pulled back to the view's edge.
        if (rect.width() <= getWidth()) {
            dx = (getWidth() - rect.width()) / 2 - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < getWidth()) {
            dx = getWidth() - rect.right;
        }
        if (rect.height() <= getHeight()) {
            dy = (getHeight() - rect.height()) / 2 - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < getHeight()) {
            dy = getHeight() - rect.bottom;
        }
        matrix.postTranslate(dx, dy);
    }
}
