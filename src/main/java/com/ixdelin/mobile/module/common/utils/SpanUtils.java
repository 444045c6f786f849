package com.ixdelin.mobile.module.common.utils;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/**
 * Coloured parts of a text.
 */
public class SpanUtils {

    /** The text with [start, end) in the colour colorRes; the range is clipped to the text. */
    public static CharSequence highlightSpan(Context context, String text, int colorRes, int start, int end) {
        SpannableString span = new SpannableString(text == null ? "" : text);
        int from = Math.max(0, Math.min(start, span.length()));
        int to = Math.max(from, Math.min(end, span.length()));
        if (to > from) {
            span.setSpan(new ForegroundColorSpan(context.getResources().getColor(colorRes)), from, to,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return span;
    }
}
