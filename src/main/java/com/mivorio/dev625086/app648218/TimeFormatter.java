/*
 * Static formatters. Every time goes through formatTime in whole seconds, and the download texts
 * fill a caller's format string with sizes from Android's Formatter.
 */
package com.mivorio.dev625086.app648218;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Playback times as "m:ss" or "h:mm:ss", and the download progress texts and values.
 */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	/**
	 * A position in milliseconds: 65000 gives "1:05", 3723000 gives "1:02:03". Negative counts as
	 * 0.
	 */
	public static String formatTime(int millis) {
		// Partial seconds are dropped, so 1999 gives "0:01". Locale.US keeps the digits ASCII
		// whatever the device language.
		long totalSeconds = Math.max(0, millis) / 1000L;
		long hours = totalSeconds / 3600;
		long minutes = (totalSeconds / 60) % 60;
		long seconds = totalSeconds % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}

	/**
	 * A duration in seconds, as the playlist items store it.
	 */
	public static String formatDuration(int seconds) {
		// seconds * 1000 is computed as an int, so a duration over about 596 hours overflows, and
		// the wrapped value is what gets formatted.
		return formatTime(seconds * 1000);
	}

	/**
	 * Fills a "%1$s of %2$s" text with both byte counts shown as file sizes.
	 */
	public static String formatProgressMessage(Context context, long progressBytes, long totalBytes, String format) {
		return String.format(format, Formatter.formatFileSize(context, progressBytes), Formatter.formatFileSize(context, totalBytes));
	}

	/**
	 * Fills a "%1$s" text with the byte count shown as a file size, for downloads of unknown size.
	 */
	public static String formatBytesMessage(Context context, long progressBytes, String format) {
		return String.format(format, Formatter.formatFileSize(context, progressBytes));
	}

	/**
	 * Byte counts as whole kilobytes, which fit an int ProgressBar.
	 */
	public static int toKilobytes(long bytes) {
		// Truncates, so 1535 bytes give 1. Counts up to about 2 TiB fit in the int.
		return (int) (bytes / 1024L);
	}
}
