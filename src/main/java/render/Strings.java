/*
 * Names the string resource ids of the reader's display option labels, grouped by option: page
 * indicator, two-column mode, CSS handling and reading progress.
 */
package render;

import app.zalnemex.R;

/**
 * String resources of the reader's display option labels.
 */
public abstract class Strings {
	/**
	 * Page indicator choices: none or a footer.
	 */
	public static final int indicatorNone = R.string.indicator_none;
	public static final int indicatorFooter = R.string.indicator_footer;
	/**
	 * Two-column choices: none, horizontal, vertical or both.
	 */
	public static final int twoColumnNone = R.string.two_column_none;
	public static final int twoColumnHorizontal = R.string.two_column_horizontal;
	public static final int twoColumnVertical = R.string.two_column_vertical;
	public static final int twoColumnBoth = R.string.two_column_both;
	/**
	 * CSS choices: use, invert or ignore.
	 */
	public static final int cssUse = R.string.css_use;
	public static final int cssInvert = R.string.css_invert;
	public static final int cssIgnore = R.string.css_ignore;
	/**
	 * Progress choices: hidden, as pages, as a percentage, or both.
	 */
	public static final int progressDontDisplay = R.string.progress_dont_display;
	public static final int progressAsPages = R.string.progress_as_pages;
	public static final int progressAsPercentage = R.string.progress_as_percentage;
	public static final int progressAsPagesAndPercentage = R.string.progress_as_pages_and_percentage;
}
