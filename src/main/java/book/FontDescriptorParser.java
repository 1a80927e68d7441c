package book;

import java.util.Locale;

import font.FontDescriptor;

/**
 * Reads a font descriptor from the path of a font file: "fonts/Literata-BoldItalic.ttf" is family
 * "Literata", bold and italic.
 */
public final class FontDescriptorParser {
	private FontDescriptorParser() {
	}

	/**
	 * Null when the path names no TrueType, OpenType or WOFF file.
	 */
	public static FontDescriptor parse(String path) {
		if (path == null) {
			return null;
		}
		final String name = path.substring(path.lastIndexOf('/') + 1);
		final int dot = name.lastIndexOf('.');
		if (dot <= 0) {
			return null;
		}
		final String extension = name.substring(dot + 1).toLowerCase(Locale.ROOT);
		switch (extension) {
			case "ttf":
			case "otf":
			case "ttc":
			case "woff":
			case "woff2":
				break;
			default:
				return null;
		}
		String family = name.substring(0, dot);
		String style = "";
		final int dash = family.lastIndexOf('-');
		if (dash > 0) {
			style = family.substring(dash + 1).toLowerCase(Locale.ROOT);
			family = family.substring(0, dash);
		}
		return new FontDescriptor(path, family.replace('_', ' '), style.contains("bold"),
			style.contains("italic") || style.contains("oblique"));
	}
}
