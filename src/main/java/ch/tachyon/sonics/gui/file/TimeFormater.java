/*
 * Formats a duration in seconds as compact text such as "1h02:05" or "3.25s", printing days,
 * hours, minutes and seconds from the largest non-zero unit downward, then up to four fractional
 * digits. maxElements caps how many units print and maxElementsMillis drops the fraction once that
 * many units are present; the file variant uses 3 and 2, the full variant has no limit.
 */
package ch.tachyon.sonics.gui.file;

import ch.tachyon.sonics.data.audio.AudioFile;

public class TimeFormater {

	private static final long MINUTE = 60; // seconds
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	private static final int MAX_ELEMENTS = 3;
	private static final int MAX_ELEMENTS_FOR_MILLIS = 2;

	public static String formatDuration(AudioFile file) {
		double duration = (double) file.getLength() / file.getSampleRate();
		return formatDuration(duration, MAX_ELEMENTS, MAX_ELEMENTS_FOR_MILLIS);
	}
	
	public static String formatFullDuration(double durationSeconds) {
		return formatDuration(durationSeconds, Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	public static String formatDuration(double durationSeconds, int maxElements, int maxElementsMillis) {
		// Rounding to four decimals first keeps the fraction in range: 2.99996 becomes 3.0 instead
		// of 2 seconds plus a fraction that would round up to 10000.
		durationSeconds = Math.round(durationSeconds * 10000) / 10000.0;
		int days = (int) (durationSeconds / DAY);
		durationSeconds = durationSeconds - (days * DAY);
		int hours = (int) (durationSeconds / HOUR);
		durationSeconds = durationSeconds - (hours * HOUR);
		int minutes = (int) (durationSeconds / MINUTE);
		durationSeconds = durationSeconds - (minutes * MINUTE);
		int seconds = (int) durationSeconds;
		durationSeconds = durationSeconds - seconds;
		// Tenths of a millisecond, 0 to 9999: 3725.5 s gives 1 h, 2 min, 5 s and 5000, printed as
		// "1h02:05" by the file variant.
		int tmillis = (int) (durationSeconds * 10000 + 0.5);

		StringBuilder result = new StringBuilder();
		int numElements = 0;
		
		if (days > 0 && numElements<maxElements) {
			result.append(days);
			result.append('d');
			numElements++;
		}
		// Once a larger unit has printed, smaller ones print even when zero, so one day and 5
		// seconds gives "1d0h00" under a three-unit cap.
		if ((hours > 0 || numElements>0) && numElements<maxElements) {
			result.append(hours);
			result.append('h');
			numElements++;
		}
		if ((minutes > 0 || numElements>0) && numElements<maxElements) {
			// After a larger unit, minutes and seconds take two digits; alone they print bare, so
			// 65 s gives "1:05".
			if (numElements > 0) {
				result.append(minutes/10);
				result.append(minutes%10);
			} else {
				result.append(minutes);
			}
			numElements++;
		}
		if (numElements<maxElements) {
			if (numElements > 0) {
				result.append(':');
				result.append(seconds/10);
				result.append(seconds%10);
			} else {
				result.append(seconds);
			}
			
			// The "s" suffix follows bare seconds only; with a fraction it is added after the
			// fraction instead, as in "3.25s".
			if (++numElements == 1 && tmillis==0) { result.append("s"); }
		}
		// The fraction is dropped once the unit count reaches the cap, so the file variant prints
		// 3725.5 s without ".5".
		if (tmillis > 0 && numElements<maxElementsMillis) {
			result.append('.');
			// The fraction keeps its four digits: its leading zeros stay and trailing zeros are
			// dropped, so 2500 prints as "25" and 500 (0.05 s) as "05".
			for (int digit = 1000; tmillis < digit; digit /= 10) { result.append('0'); }
			while (tmillis > 0 && (tmillis%10) == 0) { tmillis = tmillis/10; } //Trim!
			result.append(tmillis);
			if (numElements == 1) { result.append("s"); }
		}

		return result.toString();
	}

}
