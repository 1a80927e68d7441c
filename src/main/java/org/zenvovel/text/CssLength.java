/*
 * Represents a CSS length as a short plus a unit, parsing strings such as "12px" or "1.5em" and
 * printing them back. Relative units (em, rem, ex) are kept in hundredths so two decimal places
 * survive the integer storage.
 */
package org.zenvovel.text;

import java.util.Locale;

public final class CssLength {
	public enum CssUnit {
		PIXEL,
		POINT,
		EM_100,
		REM_100,
		EX_100,
		PERCENT
		;

		/**
		 * Codes 1..6 follow the declaration order; any other code, including 0, returns null.
		 */
		static CssUnit fromCode(byte code) {
			switch (code) {
				case 1: return PIXEL;
				case 2: return POINT;
				case 3: return EM_100;
				case 4: return REM_100;
				case 5: return EX_100;
				case 6: return PERCENT;
				default: return null;
			}
		}
	}

	public final short value;
	public final CssLength.CssUnit unit;

	public CssLength(short value, CssLength.CssUnit unit) {
		this.value = value;
		this.unit = unit;
	}

	private static short roundedValue(String value, int i) {
		return (short)Math.round(Double.valueOf(value.substring(0, value.length() - i)));
	}

	private static short hundredthsValue(String value, int i) {
		return (short)Math.round(Double.valueOf(value.substring(0, value.length() - i)) * 100);
	}

	/**
	 * Suffixes are tested in order, and rem must come before em because "2rem" also ends with em.
	 * Examples: "1.25em" gives 125 EM_100 and "12.6px" gives 13 PIXEL. A unitless value other than
	 * "0", or a number Double.valueOf cannot read, returns null.
	 */
	public static CssLength parse(String value) {
		if (value == null || value.length() == 0) return null;
		if ("0".equals(value)) return new CssLength((short)0, CssLength.CssUnit.PIXEL);
		try {
			if (value.endsWith("%")) {
				return new CssLength(roundedValue(value, 1), CssLength.CssUnit.PERCENT);
			} else if (value.endsWith("rem")) {
				return new CssLength(hundredthsValue(value, 3), CssLength.CssUnit.REM_100);
			} else if (value.endsWith("em")) {
				return new CssLength(hundredthsValue(value, 2), CssLength.CssUnit.EM_100);
			} else if (value.endsWith("ex")) {
				return new CssLength(hundredthsValue(value, 2), CssLength.CssUnit.EX_100);
			} else if (value.endsWith("px")) {
				return new CssLength(roundedValue(value, 2), CssLength.CssUnit.PIXEL);
			} else if (value.endsWith("pt")) {
				return new CssLength(roundedValue(value, 2), CssLength.CssUnit.POINT);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String toString() {
		switch (unit) {
			case PIXEL: 	return value + "px";
			case POINT: 	return value + "pt";
			// A null Locale disables localization, so the decimal separator is '.' and parse can
			// read the text back: 125 EM_100 prints "1.25em".
			case EM_100: return String.format((Locale)null, "%.2fem", value / 100.);
			case REM_100: return String.format((Locale)null, "%.2frem", value / 100.);
			case EX_100: return String.format((Locale)null, "%.2fex", value / 100.);
			case PERCENT:	return value + "%";
			default: 			return value + "px";
		}
	}
}
