package org.zenvovel.text.view;

import app.reader.display.ColorProfile;

import model.Alignment;

/**
 * The style of a run of text: the plain base style, changed by the style kinds that the model's
 * control elements open and close. A style is immutable; opening a kind makes a child style and
 * closing it returns to the parent. Lengths are given in pixels for the Metrics of the page.
 */
public final class TextStyle {
	/**
	 * Style kinds of the model's control elements.
	 */
	static final byte KIND_TITLE = 1;
	static final byte KIND_SUBTITLE = 2;
	static final byte KIND_EMPHASIS = 3;
	static final byte KIND_STRONG = 4;
	static final byte KIND_LINK = 5;
	static final byte KIND_EPIGRAPH = 6;
	static final byte KIND_POEM = 7;
	static final byte KIND_CITE = 8;
	static final byte KIND_CODE = 9;

	/**
	 * What lengths are measured against: the base font size in pixels and the text area's width.
	 */
	public static final class Metrics {
		public final int fontSize;
		public final int width;

		public Metrics(int fontSize, int width) {
			this.fontSize = fontSize;
			this.width = width;
		}
	}

	private static final TextStyle BASE = new TextStyle(null, (byte) 0, Hyperlink.NO_LINK, null);

	public final TextStyle parent;
	public final byte kind;
	public final Hyperlink hyperlink;
	/**
	 * The href of a link target element, waiting for the link start that follows it.
	 */
	private final String pendingHref;

	private TextStyle(TextStyle parent, byte kind, Hyperlink hyperlink, String pendingHref) {
		this.parent = parent;
		this.kind = kind;
		this.hyperlink = hyperlink;
		this.pendingHref = pendingHref;
	}

	public static TextStyle base() {
		return BASE;
	}

	/**
	 * The style after the change: a start opens its kind, an end closes the innermost open
	 * style of its kind (and the styles opened inside it), and a link target is kept for the
	 * next link start.
	 */
	public TextStyle apply(StyleElement change) {
		if (change.href != null) {
			// The same place in the chain, with the href kept.
			return new TextStyle(parent, kind, hyperlink, change.href);
		}
		if (change.isStart) {
			final Hyperlink link = change.kind == KIND_LINK ? Hyperlink.forHref(pendingHref) : hyperlink;
			return new TextStyle(this, change.kind, link, null);
		}
		for (TextStyle style = this; style.parent != null; style = style.parent) {
			if (style.kind == change.kind) {
				return style.parent;
			}
		}
		return this;
	}

	private boolean has(byte wanted) {
		for (TextStyle style = this; style != null; style = style.parent) {
			if (style.kind == wanted) {
				return true;
			}
		}
		return false;
	}

	public Alignment getAlignment() {
		if (has(KIND_TITLE) || has(KIND_SUBTITLE)) {
			return Alignment.CENTER;
		}
		if (has(KIND_POEM) || has(KIND_CODE)) {
			return Alignment.LEFT;
		}
		return Alignment.JUSTIFY;
	}

	/**
	 * Font size in pixels: titles 1.4 and subtitles 1.2 times the base size, code 0.9 times.
	 */
	public int getFontSize(Metrics metrics) {
		float scale = 1.0f;
		if (has(KIND_TITLE)) {
			scale = 1.4f;
		} else if (has(KIND_SUBTITLE)) {
			scale = 1.2f;
		}
		if (has(KIND_CODE)) {
			scale *= 0.9f;
		}
		return Math.max(1, Math.round(metrics.fontSize * scale));
	}

	public boolean isBold() {
		return has(KIND_TITLE) || has(KIND_SUBTITLE) || has(KIND_STRONG);
	}

	public boolean isItalic() {
		return has(KIND_EMPHASIS) || has(KIND_EPIGRAPH) || has(KIND_CITE);
	}

	public boolean isUnderlined() {
		return hyperlink.type != 0;
	}

	/**
	 * The font family: monospace for code, else the default serif.
	 */
	public String getFontFamily() {
		return has(KIND_CODE) ? "monospace" : "serif";
	}

	/**
	 * Epigraphs start a third of the width in; cited text and poems two ems; code one em.
	 */
	public int getLeftIndent(Metrics metrics) {
		if (has(KIND_EPIGRAPH)) {
			return metrics.width / 3;
		}
		if (has(KIND_CITE) || has(KIND_POEM)) {
			return 2 * metrics.fontSize;
		}
		if (has(KIND_CODE)) {
			return metrics.fontSize;
		}
		return 0;
	}

	public int getRightIndent(Metrics metrics) {
		return has(KIND_CITE) ? 2 * metrics.fontSize : 0;
	}

	/**
	 * Plain and cited text start with an indent of 1.5 em; titles, poems, code and epigraphs
	 * without.
	 */
	public int getFirstLineIndent(Metrics metrics) {
		if (has(KIND_TITLE) || has(KIND_SUBTITLE) || has(KIND_POEM) || has(KIND_CODE) || has(KIND_EPIGRAPH)) {
			return 0;
		}
		return metrics.fontSize * 3 / 2;
	}

	/**
	 * Shift of the baseline; none of the model's style kinds raises or lowers text.
	 */
	public int getVerticalShift(Metrics metrics) {
		return 0;
	}

	public int getSpaceBefore(Metrics metrics) {
		if (has(KIND_TITLE)) {
			return metrics.fontSize;
		}
		if (has(KIND_SUBTITLE) || has(KIND_EPIGRAPH)) {
			return metrics.fontSize / 2;
		}
		return 0;
	}

	public int getSpaceAfter(Metrics metrics) {
		if (has(KIND_TITLE) || has(KIND_SUBTITLE) || has(KIND_EPIGRAPH)) {
			return metrics.fontSize / 2;
		}
		return 0;
	}

	/**
	 * Hidden text takes no room; the model's style kinds hide none.
	 */
	public boolean isSkippingText() {
		return false;
	}

	/**
	 * Code keeps its spaces as elements of the page, so they are drawn and hit like words.
	 */
	public boolean hasSpacers() {
		return has(KIND_CODE);
	}

	/**
	 * Link text takes the profile's (visited) link colour, other text its text colour.
	 */
	public long getColor(ColorProfile profile, boolean visited) {
		if (hyperlink.type != 0) {
			return visited ? profile.visitedHyperlinkColor.getLong() : profile.hyperlinkColor.getLong();
		}
		return profile.textColor.getLong();
	}

	/**
	 * Styles are equal when they open the same kinds in the same order with the same link.
	 */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof TextStyle)) {
			return false;
		}
		final TextStyle style = (TextStyle) other;
		return kind == style.kind && java.util.Objects.equals(hyperlink.id, style.hyperlink.id) && hyperlink.type == style.hyperlink.type && java.util.Objects.equals(pendingHref, style.pendingHref) && java.util.Objects.equals(parent, style.parent);
	}

	@Override
	public int hashCode() {
		return (parent != null ? parent.hashCode() * 31 : 0) + kind;
	}
}
