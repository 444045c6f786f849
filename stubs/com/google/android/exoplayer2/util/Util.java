/*
 * Stand-in for ExoPlayer 2.8 util (com.google.android.exoplayer2, not served by any registry here):
 * the time label formatting that the pages call.
 */
package com.google.android.exoplayer2.util;

import java.util.Formatter;

public final class Util {

    private Util() {
    }

    /**
     * Writes a time in milliseconds as "mm:ss", or "h:mm:ss" from one hour up, into builder
     * through formatter (which must write to builder) and returns it; e.g. 65000 gives "01:05".
     */
    public static String getStringForTime(StringBuilder builder, Formatter formatter, long timeMs) {
        long totalSeconds = (Math.max(0, timeMs) + 500) / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        builder.setLength(0);
        return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : formatter.format("%02d:%02d", minutes, seconds).toString();
    }
}
