/*
 * Turns a millisecond timestamp into a localized phrase relative to now by sorting the elapsed
 * seconds into threshold bands and choosing a plain or plural string resource.
 */
package org.zenvovel.sync;

import android.content.Context;

import app.zalnemex.R;

abstract class RelativeTimeFormatter {
	static String formatRelativeTime(Context context, long timestamp) {
		// Integer division truncates to whole seconds, so a timestamp less than one second from
		// now in either direction gives 0 and the 'now' string.
		final long diff = (System.currentTimeMillis() - timestamp) / 1000;
		if (diff == 0) {
			return context.getString(R.string.time_now);
		}
		// A negative diff means the timestamp is ahead of now; the size of the interval is
		// formatted, and the sign only picks the future or the past wrapper.
		final String interval = formatElapsed(context, Math.abs(diff));
		return context.getString(diff < 0 ? R.string.time_in_future : R.string.time_ago, interval);
	}

	private static String formatElapsed(Context context, long diff) {
		final double minutes = diff / 60.0;
		final double hours = minutes / 60.0;
		final double days = hours / 24.0;
		final double months = days / 30.0;
		final double years = days / 365.0;
		// Bands round up early: 100 s gives minutes 1.67, under 45, so roundToInt yields 2
		// minutes; 25 hours passes hours < 24 but falls under hours < 42 and reads as one day.
		if (diff < 45) {
			return context.getString(R.string.time_seconds);
		}
		if (diff < 90) {
			return context.getString(R.string.time_one_minute);
		}
		if (minutes < 45) {
			return formatQuantity(context, R.plurals.time_minutes, roundToInt(minutes));
		}
		if (minutes < 90) {
			return context.getString(R.string.time_one_hour);
		}
		if (hours < 24) {
			return formatQuantity(context, R.plurals.time_hours, roundToInt(hours));
		}
		if (hours < 42) {
			return context.getString(R.string.time_one_day);
		}
		if (days < 30) {
			return formatQuantity(context, R.plurals.time_days, roundToInt(days));
		}
		if (days < 45) {
			return context.getString(R.string.time_one_month);
		}
		// Months use 30-day units, so 300 days gives 10 months, while years use 365 days.
		if (days < 365) {
			return formatQuantity(context, R.plurals.time_months, roundToInt(months));
		}
		if (years < 1.5) {
			return context.getString(R.string.time_one_year);
		}
		return formatQuantity(context, R.plurals.time_years, roundToInt(years));
	}

	private static String formatQuantity(Context context, int quantityStringId, int quantity) {
		return context.getResources().getQuantityString(quantityStringId, quantity, quantity);
	}

	private static int roundToInt(double value) {
		// Math.round rounds halves up, so 2.5 becomes 3.
		return (int) Math.round(value);
	}
}
