/*
 * Turns a millisecond count into a clock-style string of whole seconds.
 */
package com.ixlerel.dev5820.app759719;

import java.util.Locale;

/**
 * Formats a play time for the player's labels.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * m:ss below an hour and h:mm:ss from an hour on. For example 65000 ms gives "1:05" and
     * 3723000 ms gives "1:02:03".
     */
    public static String format(long millis) {
        // Integer division drops the fraction, so 999 ms gives 0 seconds and shows "0:00".
        long totalSeconds = millis / 1000L;
        long hours = totalSeconds / 3600L;
        // Modulo 60 keeps minutes within the hour: 3723 s gives 62 minutes, shown as 02 after the
        // hour.
        long minutes = (totalSeconds / 60L) % 60L;
        long seconds = totalSeconds % 60L;

        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
