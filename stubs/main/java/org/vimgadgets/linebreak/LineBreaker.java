/*
 * Stand-in for org.vimgadgets.linebreak.LineBreaker, the JNI wrapper of the libunibreak line
 * breaking library, which has no artifact that loads here. It finds the break opportunities with
 * the JDK's java.text.BreakIterator for the language it is made for.
 */
package org.vimgadgets.linebreak;

import java.text.BreakIterator;
import java.util.Locale;

public final class LineBreaker {
	/**
	 * Break classes written after each character, as libunibreak writes them.
	 */
	public static final byte MUSTBREAK = 0;
	public static final byte ALLOWBREAK = 1;
	public static final byte NOBREAK = 2;
	public static final byte INSIDEACHAR = 3;

	private final Locale locale;

	/**
	 * lang is a language tag such as "en" or "de-AT"; null or empty means no language.
	 */
	public LineBreaker(String lang) {
		locale = lang == null || lang.isEmpty() ? Locale.ROOT : Locale.forLanguageTag(lang.replace('_', '-'));
	}

	/**
	 * Fills breaks[i] with the break class after text[offset + i], for len characters: a line
	 * feed, carriage return or paragraph separator must break, a line boundary allows a break, the
	 * first half of a surrogate pair is inside a character, and anything else does not break.
	 */
	public void a(char[] text, int offset, int len, byte[] breaks) {
		final String string = new String(text, offset, len);
		final BreakIterator iterator = BreakIterator.getLineInstance(locale);
		iterator.setText(string);
		for (int i = 0; i < len; ++i) {
			breaks[i] = Character.isHighSurrogate(string.charAt(i)) ? INSIDEACHAR : NOBREAK;
		}
		for (int boundary = iterator.next(); boundary != BreakIterator.DONE; boundary = iterator.next()) {
			if (boundary > 0 && boundary <= len) {
				breaks[boundary - 1] = ALLOWBREAK;
			}
		}
		for (int i = 0; i < len; ++i) {
			final char c = string.charAt(i);
			if (c == '\n' || c == '\r' && (i + 1 == len || string.charAt(i + 1) != '\n') || c == '\u2029' || c == '\u2028') {
				breaks[i] = MUSTBREAK;
			}
		}
	}
}
