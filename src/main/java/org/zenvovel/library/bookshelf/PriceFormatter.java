/*
 * Builds the price text: the current price in bold, and, when a different old price exists, a
 * smaller struck-through old price on a second line. Both strings first pass through roundNumbers.
 * It rewrites only the first number found to two decimals and keeps the surrounding text and the
 * comma or dot separator.
 */
package org.zenvovel.library.bookshelf;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class PriceFormatter {
	private static final Pattern numberPattern =
		Pattern.compile("[-+]?\\d+(?:[.,]\\d+)?");

	/**
	 * Returns null for an empty current price, so bindText hides the view. The comparison happens
	 * after rounding, so "5" and "5.00" count as equal and no old-price line is added.
	 */
	static CharSequence formatPrices(String currentPrice, String oldPrice) {
		if (TextUtils.isEmpty(currentPrice)) {
			return null;
		}
		currentPrice = roundNumbers(currentPrice);
		oldPrice = roundNumbers(oldPrice);
		SpannableStringBuilder price = new SpannableStringBuilder(currentPrice);
		price.setSpan(
			new StyleSpan(Typeface.BOLD),
			0,
			price.length(),
			Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
		);
		if (!TextUtils.isEmpty(oldPrice) && !currentPrice.equals(oldPrice)) {
			price.append('\n');
			int start = price.length();
			price.append(oldPrice);
			price.setSpan(
				new StrikethroughSpan(),
				start,
				price.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
			);
			price.setSpan(
				new RelativeSizeSpan(0.88f),
				start,
				price.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
			);
		}
		return price;
	}

	/**
	 * Rounds with HALF_UP and keeps the separator: "12,5 EUR" becomes "12,50 EUR", and "1.005"
	 * becomes "1.01". Text with no number is returned unchanged.
	 */
	private static String roundNumbers(String value) {
		if (TextUtils.isEmpty(value)) {
			return value;
		}
		Matcher matcher = numberPattern.matcher(value);
		if (!matcher.find()) {
			return value;
		}
		String number = matcher.group();
		boolean usesComma = number.indexOf(',') >= 0;
		try {
			String rounded = new BigDecimal(number.replace(',', '.'))
				.setScale(2, RoundingMode.HALF_UP)
				.toPlainString();
			if (usesComma) {
				rounded = rounded.replace('.', ',');
			}
			return value.substring(0, matcher.start()) +
				rounded +
				value.substring(matcher.end());
		} catch (NumberFormatException ignored) {
			return value;
		}
	}
}
