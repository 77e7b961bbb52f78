package com.obtato.brnbs;

/**
 * Playback times for display.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * m:ss below an hour, h:mm:ss from one hour on; 0 or less gives "0:00".
     *
     * @param millis time in milliseconds
     */
    public static String format(long millis) {
        if (millis <= 0) {
            return "0:00";
        }
        long totalSeconds = millis / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds / 60) % 60;
        long seconds = totalSeconds % 60;
        StringBuilder sb = new StringBuilder();
        if (hours > 0) {
            sb.append(hours).append(':');
            appendTwoDigits(sb, minutes);
        } else {
            sb.append(minutes);
        }
        sb.append(':');
        appendTwoDigits(sb, seconds);
        return sb.toString();
    }

    private static void appendTwoDigits(StringBuilder sb, long value) {
        if (value < 10) {
            sb.append('0');
        }
        sb.append(value);
    }
}
