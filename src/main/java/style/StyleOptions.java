package style;

import settings.BooleanSetting;
import settings.ClampedIntSetting;
import settings.ContentConfigStore;

/**
 * The options of a text style collection's base style: the base font size in pixels, whether
 * the base font is bold and italic, and which of the book's own (CSS) settings are applied.
 */
public final class StyleOptions {
	public final ClampedIntSetting fontSize;
	public final BooleanSetting bold;
	public final BooleanSetting italic;
	public final BooleanSetting fontFamily;
	public final BooleanSetting textAlignment;
	public final BooleanSetting margins;
	public final BooleanSetting cssFontSize;

	StyleOptions(ContentConfigStore store, String name, int defaultFontSize) {
		final String group = "Style" + name;
		fontSize = store.newClampedIntSetting(group, "Base:fontSize", 5, 144, defaultFontSize);
		bold = store.newBooleanSetting(group, "Base:bold", false);
		italic = store.newBooleanSetting(group, "Base:italic", false);
		fontFamily = store.newBooleanSetting(group, "Css:fontFamily", true);
		textAlignment = store.newBooleanSetting(group, "Css:textAlignment", true);
		margins = store.newBooleanSetting(group, "Css:margins", true);
		cssFontSize = store.newBooleanSetting(group, "Css:fontSize", true);
	}
}
