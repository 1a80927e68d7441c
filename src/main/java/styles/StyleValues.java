/*
 * Builds fourteen text settings for one tag kind, all kept in the collection's settings group and
 * told apart from the other tag kinds only by their key prefix.
 */
package styles;

import settings.ContentConfigStore;
import settings.StringSetting;

/**
 * The CSS-like values of one text style (one tag kind) of a style collection, each kept as text
 * as the style screen edits it ("" or "inherit" leaves the value to the book).
 */
public final class StyleValues {
	public final StringSetting fontFamily;
	public final StringSetting fontSize;
	public final StringSetting bold;
	public final StringSetting italic;
	public final StringSetting decoration;
	public final StringSetting hyphenations;
	public final StringSetting alignment;
	public final StringSetting lineSpacing;
	public final StringSetting spaceBefore;
	public final StringSetting spaceAfter;
	public final StringSetting leftIndent;
	public final StringSetting rightIndent;
	public final StringSetting firstLineIndent;
	public final StringSetting verticalAlignment;

	public StyleValues(ContentConfigStore store, String collection, byte index) {
		final String group = "Style" + collection;
		// The byte is written in decimal, so index 3 of collection Base gives group StyleBase and
		// keys such as 3:bold. These numeric prefixes cannot clash with the Base: and Css: keys
		// that StyleOptions and BaseStyle keep in the same group.
		final String prefix = index + ":";
		fontFamily = store.newStringSetting(group, prefix + "fontFamily", "");
		fontSize = store.newStringSetting(group, prefix + "fontSize", "");
		// Bold, italic, decoration and hyphenations default to inherit. The other ten values
		// default to empty text.
		bold = store.newStringSetting(group, prefix + "bold", "inherit");
		italic = store.newStringSetting(group, prefix + "italic", "inherit");
		decoration = store.newStringSetting(group, prefix + "decoration", "inherit");
		hyphenations = store.newStringSetting(group, prefix + "hyphenations", "inherit");
		alignment = store.newStringSetting(group, prefix + "alignment", "");
		lineSpacing = store.newStringSetting(group, prefix + "lineSpacing", "");
		spaceBefore = store.newStringSetting(group, prefix + "spaceBefore", "");
		spaceAfter = store.newStringSetting(group, prefix + "spaceAfter", "");
		leftIndent = store.newStringSetting(group, prefix + "leftIndent", "");
		rightIndent = store.newStringSetting(group, prefix + "rightIndent", "");
		firstLineIndent = store.newStringSetting(group, prefix + "firstLineIndent", "");
		verticalAlignment = store.newStringSetting(group, prefix + "verticalAlignment", "");
	}
}
