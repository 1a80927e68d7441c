package styles;

import java.util.Collections;
import java.util.List;

import font.FontDescriptor;

import settings.BooleanSetting;
import settings.ClampedIntSetting;
import settings.ContentConfigStore;
import settings.StringSetting;

import style.StyleLoader;

/**
 * The base text style of a style collection as the text settings screen edits it: font family,
 * book-defined fonts, font size (the same setting the reader draws with), line spacing in tenths,
 * alignment and automatic hyphenation.
 */
public final class BaseStyle {
	public final StringSetting fontFamily;
	public final BooleanSetting useCSSFonts;
	public final ClampedIntSetting fontSize;
	public final ClampedIntSetting lineSpacing;
	public final ClampedIntSetting alignment;
	public final BooleanSetting autoHyphenation;

	public BaseStyle(ContentConfigStore store, StyleLoader collection) {
		final String group = "Style" + collection.name;
		fontFamily = store.newStringSetting(group, "Base:fontFamily", "sans-serif");
		useCSSFonts = store.newBooleanSetting(group, "Base:useCSSFonts", true);
		fontSize = collection.options.fontSize;
		lineSpacing = store.newClampedIntSetting(group, "Base:lineSpacing", 5, 20, 12);
		alignment = store.newClampedIntSetting(group, "Base:alignment", 1, 4, 4);
		autoHyphenation = store.newBooleanSetting(group, "Base:autoHyphenation", true);
	}

	public int getFontSize() {
		return fontSize.getInt();
	}

	/** The base font family, as the page's paint context takes it. */
	public List<FontDescriptor> fontEntries() {
		return Collections.singletonList(new FontDescriptor(null, fontFamily.getString(), false, false));
	}
}
