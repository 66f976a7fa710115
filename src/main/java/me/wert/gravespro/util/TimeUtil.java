package me.wert.gravespro.util;

/**
 * Formats durations for players.
 */
public final class TimeUtil {

    private TimeUtil() {
    }

    /**
     * Whole seconds, rounded up, as hours, minutes and seconds with zero parts left out. For
     * example, 3,849,000 ms gives "1h 4m 9s", 45,000 ms gives "45s", and 0 gives "0s".
     */
    public static String formatRemaining(long millis) {
        long seconds = (Math.max(0L, millis) + 999L) / 1000L;
        String text = (seconds >= 3600L ? seconds / 3600L + "h " : "")
            + (seconds % 3600L >= 60L ? seconds % 3600L / 60L + "m " : "")
            + (seconds % 60L > 0L ? seconds % 60L + "s" : "");
        return text.isEmpty() ? "0s" : text.trim();
    }
}
