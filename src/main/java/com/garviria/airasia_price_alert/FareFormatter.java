package com.garviria.airasia_price_alert;

import android.content.Context;

/**
 * Text helpers shared by the configuration screen: currency and month labels from the
 * resources, two-digit padding, and lenient number parsing for the input fields.
 */
public class FareFormatter {

	/**
	 * The currency label, "Name - XXX", of the airport at this index of R.array.country_arrays.
	 */
	static String currencyOf(int originIndex, Context context) {
		return context.getResources().getStringArray(R.array.currency_arrays)[originIndex];
	}

	/**
	 * The three-letter name of a month numbered 1 to 12.
	 */
	static String monthName(int month, Context context) {
		return context.getResources().getStringArray(R.array.months)[month - 1];
	}

	static String twoDigits(int number) {
		return (number < 10) ? ("0" + number) : Integer.toString(number);
	}

	/**
	 * An empty field reads as 0.
	 */
	static int toInt(String text) {
		return text.trim().isEmpty() ? 0 : Integer.parseInt(text.trim());
	}

	static double toDouble(String text) {
		return text.trim().isEmpty() ? 0 : Double.parseDouble(text.trim());
	}
}
