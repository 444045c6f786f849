/*
 * Draws a rounded bar along the bottom edge, placed from the tab positions handed in by
 * onPositionDataProvide and moved by the page events. onPageScrolled stores the page and the
 * scroll fraction, onPageSelected resets the fraction to zero, and each asks for a redraw. onDraw
 * blends the current tab's ends toward the next tab's ends by that fraction, through the two
 * interpolators, and picks the colour by page. The setters for mode, size, radius and colours
 * redraw at once, while the interpolator setters take effect on the next draw.
 */
package com.ixdelin.mobile.module.common.widget.magicindicator.buildins.commonnavigator.indicators;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.ixdelin.mobile.module.common.widget.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import com.ixdelin.mobile.module.common.widget.magicindicator.buildins.commonnavigator.model.PositionData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A line at the bottom of the strip under the selected title. During a page scroll its left end
 * moves with the start interpolator and its right end with the end interpolator, so it stretches
 * toward the next title. MODE_MATCH_EDGE spans the whole title, MODE_WRAP_CONTENT its text,
 * MODE_EXACTLY a fixed line width centred under it.
 */
public class LinePagerIndicator extends View implements IPagerIndicator {
    public static final int MODE_MATCH_EDGE = 0;
    public static final int MODE_WRAP_CONTENT = 1;
    public static final int MODE_EXACTLY = 2;

    /**
     * Paint and rectangle are reused on every draw, so onDraw allocates nothing.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF lineRect = new RectF();
    /**
     * Replaced by a copy on each onPositionDataProvide, so later changes to the caller's list
     * don't move the line.
     */
    private List<PositionData> positions = new ArrayList<>();
    private List<Integer> colors = new ArrayList<>(Arrays.asList(Color.RED));
    private Interpolator startInterpolator = new LinearInterpolator();
    private Interpolator endInterpolator = new LinearInterpolator();
    private int mode = MODE_MATCH_EDGE;
    private float lineHeight;
    private float lineWidth;
    private float roundRadius;
    /**
     * The page the line starts from and the fraction (0 to 1) scrolled from it toward position +
     * 1.
     */
    private int position;
    private float offset;

    public LinePagerIndicator(Context context) {
        super(context);
        // Default sizes are in dp, 3 high and 10 wide; on a density of 2 that is 6 px and 20 px.
        float density = context.getResources().getDisplayMetrics().density;
        lineHeight = 3 * density;
        lineWidth = 10 * density;
        paint.setStyle(Paint.Style.FILL);
    }

    public void setMode(int mode) {
        this.mode = mode;
        invalidate();
    }

    public void setLineHeight(float lineHeight) {
        this.lineHeight = lineHeight;
        invalidate();
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
        invalidate();
    }

    public void setRoundRadius(float roundRadius) {
        this.roundRadius = roundRadius;
        invalidate();
    }

    public void setStartInterpolator(Interpolator startInterpolator) {
        // Null falls back to linear, so onDraw never sees a null interpolator.
        this.startInterpolator = startInterpolator == null ? new LinearInterpolator() : startInterpolator;
    }

    public void setEndInterpolator(Interpolator endInterpolator) {
        this.endInterpolator = endInterpolator == null ? new LinearInterpolator() : endInterpolator;
    }

    /** The line's colour; with several, the colour of the page it sits under. */
    public void setColors(Integer... colors) {
        this.colors = new ArrayList<>(Arrays.asList(colors));
        invalidate();
    }

    private float lineLeft(PositionData data) {
        if (mode == MODE_WRAP_CONTENT) {
            return data.contentLeft;
        } else if (mode == MODE_EXACTLY) {
            // Example: a title from 100 to 200 with lineWidth 20 gives centre 150 and a line from
            // 140 to 160.
            return data.horizontalCenter() - lineWidth / 2;
        }
        // Any mode value other than the two above falls back to the title's full bounds.
        return data.left;
    }

    private float lineRight(PositionData data) {
        if (mode == MODE_WRAP_CONTENT) {
            return data.contentRight;
        } else if (mode == MODE_EXACTLY) {
            return data.horizontalCenter() + lineWidth / 2;
        }
        return data.right;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn before positions arrive or while the page index lies outside them.
        if (positions.isEmpty() || position < 0 || position >= positions.size()) {
            return;
        }
        PositionData current = positions.get(position);
        // On the last page there is no next tab, so the line blends into itself and stays put.
        PositionData next = positions.get(Math.min(position + 1, positions.size() - 1));
        // Example with linear interpolators and offset 0.5: current 0 to 100 and next 100 to 220
        // give left 50 and right 100 + 120 × 0.5 = 160.
        float left = lineLeft(current) + (lineLeft(next) - lineLeft(current)) * startInterpolator.getInterpolation(offset);
        float right = lineRight(current) + (lineRight(next) - lineRight(current)) * endInterpolator.getInterpolation(offset);
        // The line hugs the bottom edge of this view and is lineHeight tall.
        lineRect.set(left, getHeight() - lineHeight, right, getHeight());
        if (!colors.isEmpty()) {
            // Pages past the last colour reuse it: with three colours, page 5 gives index min(5,
            // 2) % 3 = 2; an empty list leaves the paint's colour as it was.
            paint.setColor(colors.get(Math.min(position, colors.size() - 1) % colors.size()));
        }
        canvas.drawRoundRect(lineRect, roundRadius, roundRadius, paint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        this.position = position;
        this.offset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        this.position = position;
        this.offset = 0f;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPositionDataProvide(List<PositionData> dataList) {
        positions = new ArrayList<>(dataList);
        invalidate();
    }
}
