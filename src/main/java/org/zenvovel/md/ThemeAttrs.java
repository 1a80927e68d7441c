package org.zenvovel.md;

/** Theme attributes the library shelf reads its colours from. */
public final class ThemeAttrs {
	/** Background of a cover that has not loaded yet. */
	public static final int placeholderColor = app.zalnemex.R.attr.colorControlHighlight;
	public static final int accentColor = app.zalnemex.R.attr.colorAccent;

	private ThemeAttrs() {
	}
}
