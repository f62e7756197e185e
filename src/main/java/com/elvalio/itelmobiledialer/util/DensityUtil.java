package com.elvalio.itelmobiledialer.util;

import java.util.Locale;

/**
 * Small formatting helpers for the screens.
 */
public final class DensityUtil {

    private DensityUtil() {
    }

    /** A call's duration in seconds as "m:ss", or "h:mm:ss" from an hour on. */
    public static CharSequence formatDuration(long seconds) {
        if (seconds >= 3600) {
            return formatCallThroughDuration(seconds);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** A call-through duration in seconds, always with hours: "h:mm:ss". */
    public static CharSequence formatCallThroughDuration(long seconds) {
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
