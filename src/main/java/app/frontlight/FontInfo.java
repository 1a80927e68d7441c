/*
 * Holds a font's family and style names, with one style name rewritten on construction.
 */
package app.frontlight;

final class FontInfo {
    public final String fontFamily;
    public final String fontStyle;

    public FontInfo(String family, String style) {
        fontFamily = family;
        // For the Literata family, the style "Bold Literata" is stored as "Bold Italic"; every
        // other pair is kept unchanged.
        if ("Literata".equals(family) && "Bold Literata".equals(style)) {
            fontStyle = "Bold Italic";
        } else {
            fontStyle = style;
        }
    }

    @Override
    public String toString() {
        return "FontInfo [" + fontFamily + " (" + fontStyle + ")]";
    }
}
