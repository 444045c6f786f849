/*
 * Stand-in for ExoPlayer 2.8 ui (com.google.android.exoplayer2, not served by any registry here):
 * a plain View TimeBar. It draws the track, the buffered part and the played part as flat bars,
 * and a touch on it scrubs: down starts, moves move and up stops, each with the position under the
 * finger (its share of the width times the duration).
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads nothing from attrs: colors are fixed grays and white and the bar size follows the view
 * height, whereas the library's DefaultTimeBar takes bar height, scrubber size and played,
 * buffered and unplayed colors from XML attributes; key presses and ad markers are not handled
 * here.
 */
public class DefaultTimeBar extends View implements TimeBar {
    private final List<OnScrubListener> listeners = new ArrayList<>();
    private final Paint paint = new Paint();
    private long position;
    private long bufferedPosition;
    private long duration;
    private boolean scrubbing;

    public DefaultTimeBar(Context context) {
        this(context, null);
    }

    public DefaultTimeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Listeners can only be added here; the library's TimeBar also has removeListener.
     */
    @Override
    public void addListener(OnScrubListener listener) {
        listeners.add(listener);
    }

    @Override
    public void setPosition(long position) {
        // while the user drags, the bar follows the finger rather than the player
        if (scrubbing) {
            return;
        }
        this.position = position;
        invalidate();
    }

    @Override
    public void setBufferedPosition(long bufferedPosition) {
        this.bufferedPosition = bufferedPosition;
        invalidate();
    }

    @Override
    public void setDuration(long duration) {
        this.duration = duration;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || duration <= 0 || getWidth() <= 0) {
            return false;
        }
        long touched = positionAt(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scrubbing = true;
                position = touched;
                for (OnScrubListener listener : listeners) {
                    listener.onScrubStart(this, touched);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scrubbing) {
                    return false;
                }
                position = touched;
                for (OnScrubListener listener : listeners) {
                    listener.onScrubMove(this, touched);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!scrubbing) {
                    return false;
                }
                scrubbing = false;
                boolean canceled = event.getActionMasked() == MotionEvent.ACTION_CANCEL;
                if (!canceled) {
                    position = touched;
                }
                for (OnScrubListener listener : listeners) {
                    listener.onScrubStop(this, position, canceled);
                }
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    private long positionAt(float x) {
        int left = getPaddingLeft();
        int width = getWidth() - left - getPaddingRight();
        if (width <= 0) {
            return 0;
        }
        float share = Math.max(0f, Math.min(1f, (x - left) / width));
        return (long) (share * duration);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        int centerY = getHeight() / 2;
        float half = Math.max(2f, getHeight() / 8f);
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(left, centerY - half, right, centerY + half, paint);
        if (duration > 0) {
            float buffered = left + (right - left) * Math.min(1f, (float) bufferedPosition / duration);
            float played = left + (right - left) * Math.min(1f, (float) position / duration);
            paint.setColor(Color.GRAY);
            canvas.drawRect(left, centerY - half, buffered, centerY + half, paint);
            paint.setColor(Color.WHITE);
            canvas.drawRect(left, centerY - half, played, centerY + half, paint);
            canvas.drawCircle(played, centerY, half * 3, paint);
        }
    }
}
