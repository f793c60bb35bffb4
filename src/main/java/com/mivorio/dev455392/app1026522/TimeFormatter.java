/*
 * Pure formatting helpers. They turn play positions into clock strings with Locale.US digits, byte
 * counts into KiB ints, and byte counts into localized short sizes placed in caller templates.
 */
package com.mivorio.dev455392.app1026522;

import android.content.Context;
import android.text.format.Formatter;

/** Formats play times for the pages' time labels, and download sizes. */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as m:ss, or h:mm:ss from an hour on. */
    static String formatTime(long millis) {
        // Negative times show as 0:00. The division truncates, so 1,500 ms shows as 0:01.
        long seconds = Math.max(0, millis) / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        // For example, 3,725,000 ms is 3,725 s, giving 1 hour, 2 minutes and 5 seconds, so
        // 1:02:05. 125,000 ms has no hours and gives 2:05.
        return hours > 0
                ? String.format(java.util.Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(java.util.Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /** A duration in seconds, as formatTime shows it. */
    static String formatDuration(long seconds) {
        return formatTime(seconds * 1000);
    }

    /** Bytes in KiB, small enough for a progress bar's int. */
    static int toKiB(long bytes) {
        // Truncates, so 1,535 bytes gives 1.
        return (int) (bytes / 1024);
    }

    /** The template (two %s: bytes so far, total) filled with readable sizes. */
    static String formatDownloadProgress(Context context, long bytes, long totalBytes, String template) {
        // The template is formatted in the default locale, and both sizes use the context's short
        // file-size units.
        return String.format(template, Formatter.formatShortFileSize(context, bytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    /** The template (one %s: bytes so far) filled with a readable size. */
    static String formatDownloadedBytes(Context context, long bytes, String template) {
        return String.format(template, Formatter.formatShortFileSize(context, bytes));
    }
}
