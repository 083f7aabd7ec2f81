/*
 * Formats playback positions for display: format splits whole seconds into hours, minutes and
 * seconds and pads them with twoDigits.
 */
package com.selrinex;

/** TimeFormatter turns a playback position in milliseconds into the text shown as the time */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	/**
	 * Formats milliseconds as m:ss, or h:mm:ss from one hour on. A negative position (-1 means
	 * unknown) gives "0:00".
	 */
	public static String format(int positionMs) {
		// Fractions of a second are dropped: 3725000 ms gives 1:02:05, and 65000 ms gives 1:05.
		int seconds = positionMs > 0 ? positionMs / 1000 : 0;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		seconds = seconds % 60;
		if (hours > 0) {
			return hours + ":" + twoDigits(minutes) + ":" + twoDigits(seconds);
		}
		return minutes + ":" + twoDigits(seconds);
	}

	private static String twoDigits(int value) {
		return value < 10 ? "0" + value : String.valueOf(value);
	}
}
