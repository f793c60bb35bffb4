package com.mivorio.dev455392.app1026522;

/** Formats play times for the pages' time labels. */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as m:ss, or h:mm:ss from an hour on. */
    static String formatTime(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        return hours > 0
                ? String.format(java.util.Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(java.util.Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
