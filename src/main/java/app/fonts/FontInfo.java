package app.fonts;

/**
 * Holds a font family name together with its style name.
 */
final class FontInfo {
    public final String family;
    public final String style;

    public FontInfo(String fontName, String typefaceName) {
        family = fontName;
        // Only this exact family and style pair is renamed. Every other style name is kept as
        // given.
        if ("Literata".equals(fontName) && "Bold Literata".equals(typefaceName)) {
            typefaceName = "Bold Italic";
        }
        style = typefaceName;
    }

    @Override
    public String toString() {
        return "FontInfo [" + family + " (" + style + ")]";
    }
}
