/*
 * Builds the regular, bold, italic and bold italic typefaces for one font file. load reads the
 * font's variation axes straight from the file. The constructor prefers real variable-font
 * instances for bold and italic. It falls back to synthesized styles when an axis is absent, the
 * API level is too low or the platform rejects the settings. get returns one of the four by style
 * index.
 */
package app.frontlight;

import app.fonts.FontManager;
import android.graphics.Typeface;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

final class TypefaceVariants {
    final Typeface base;
    /**
     * True when the font has a usable weight axis whose default is below the bold target.
     */
    final boolean variable;
    /**
     * The regular typeface's own style, plus the bold and italic bits that come from real
     * variations rather than synthesis.
     */
    final int syntheticStyle;
    private final Typeface[] styles;

    private TypefaceVariants(File file, Typeface regular, VariationAxes axes) {
        base = regular;
        variable = axes.weight >= 1;
        Typeface variableBold = variable
                ? createVariation(file, axes.weight, null, regular.isItalic())
                : null;
        Typeface bold = variableBold != null ? variableBold : synthesize(regular, Typeface.BOLD);
        String axisSettings = axes.toSettingsString();
        Typeface variableItalic = axisSettings != null
                ? createVariation(file, 0, axisSettings, true) : null;
        Typeface italic = variableItalic != null
                ? variableItalic : synthesize(regular, Typeface.ITALIC);
        Typeface boldItalic;
        // Bold italic comes from one variation call only when both the bold and italic variations
        // exist; otherwise it is synthesized from whichever variation exists, or from regular.
        if (variableBold == null || variableItalic == null) {
            if (variableItalic != null) {
                boldItalic = synthesize(variableItalic, Typeface.BOLD);
            } else if (variableBold != null) {
                boldItalic = synthesize(variableBold, Typeface.ITALIC);
            } else {
                boldItalic = synthesize(regular, Typeface.BOLD_ITALIC);
            }
        } else {
            boldItalic = createVariation(file, axes.weight, axisSettings, true);
            if (boldItalic == null) {
                boldItalic = synthesize(variableItalic, Typeface.BOLD);
            }
        }
        // Indexed by the Typeface style constants NORMAL, BOLD, ITALIC and BOLD_ITALIC (0 to 3).
        styles = new Typeface[] { regular, bold, italic, boldItalic };
        syntheticStyle = regular.getStyle()
                | (variableBold != null ? Typeface.BOLD : 0)
                | (variableItalic != null ? Typeface.ITALIC : 0);
    }

    private static Typeface synthesize(Typeface base, int requestedStyle) {
        // Only style bits the base lacks are added; asking for bold on an already bold typeface
        // returns it unchanged.
        int missingStyle = requestedStyle & ~base.getStyle();
        if (missingStyle == 0) {
            return base;
        }
        boolean italic = base.isItalic() || (requestedStyle & Typeface.ITALIC) != 0;
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 28) {
            // Example: a base of weight 400 asked for bold becomes weight 700, while a weight-800
            // base keeps 800.
            int weight = (missingStyle & Typeface.BOLD) != 0
                    ? Math.max(700, base.getWeight())
                    : base.getWeight();
            return Typeface.create(base, weight, italic);
        }
        if (sdk >= 26) {
            return Typeface.create(base,
                    (italic ? Typeface.ITALIC : 0)
                            | ((base.getStyle() | missingStyle) & Typeface.BOLD));
        }
        return Typeface.create(base, base.getStyle() | requestedStyle);
    }

    /**
     * Any IOException while reading axes leaves empty axes, so every style is synthesized.
     */
    static TypefaceVariants load(File file) {
        Typeface regular = Typeface.createFromFile(file);
        VariationAxes axes;
        try {
            axes = readAxes(file);
        } catch (IOException e) {
            axes = new VariationAxes();
        }
        return new TypefaceVariants(file, regular, axes);
    }

    private static final class VariationAxes {
        float weight;
        float italic;
        float slant;

        String toSettingsString() {
            if (italic > 0) {
                return "'ital' " + italic;
            }
            if (slant != 0) {
                return "'slnt' " + slant;
            }
            return null;
        }

        void applyAxis(int tag, float min, float defaultValue, float max) {
            // Axes whose default lies outside their own range are ignored.
            if (min > defaultValue || defaultValue > max) {
                return;
            }
            if (tag == 0x77676874) {
                // Example: a 100..900 axis with default 400 gives a target of 700; a 100..600 axis
                // gives 600; a default already at or above the target sets no weight.
                float bold = Math.min(700, max);
                if (defaultValue < bold) {
                    weight = bold;
                }
            } else if (tag == 0x6974616C) {
                // The italic value is capped at 1.
                if (min <= 1 && max > 0) {
                    italic = Math.min(1, max);
                }
            } else if (tag == 0x736C6E74) {
                // Chooses -14 when the axis allows negative values and 14 otherwise, then clamps
                // into the range; for example, a -10..0 axis gives -10.
                slant = Math.max(min, Math.min(max, min < 0 ? -14 : 14));
            }
        }
    }

    // Reads the variation axes from the font's 'fvar' table
    private static VariationAxes readAxes(File file) throws IOException {
        VariationAxes result = new VariationAxes();
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // Byte 4 holds the table count; table records of 16 bytes each start at byte 12.
            raf.seek(4);
            int tableCount = raf.readUnsignedShort();
            int i = 0;
            while (i < tableCount) {
                raf.seek(12 + i * 16L);
                if (raf.readInt() != 0x66766172) {
                    i++;
                    continue;
                }
                raf.skipBytes(4);
                // Offset and length are read as unsigned 32-bit values, and the table must lie
                // inside the file.
                long fvarOffset = raf.readInt() & 0xFFFFFFFFL;
                long fvarLength = raf.readInt() & 0xFFFFFFFFL;
                if (fvarLength < 16 || fvarOffset + fvarLength > raf.length()) {
                    return result;
                }

                raf.seek(fvarOffset);
                // A table that does not start with the expected version word is treated as having
                // no axes.
                if (raf.readInt() != 0x00010000) {
                    return result;
                }
                int axesArrayOffset = raf.readUnsignedShort();
                raf.skipBytes(2);
                int axisCount = raf.readUnsignedShort();
                int axisSize = raf.readUnsignedShort();
                // The axis array must fit inside the table and each record must be at least 20
                // bytes, enough for the tag and the three values read below.
                if (axesArrayOffset < 16 || axisSize < 20
                        || axisCount * (long) axisSize + axesArrayOffset > fvarLength) {
                    return result;
                }

                for (i = 0; i < axisCount; i++) {
                    raf.seek(fvarOffset + axesArrayOffset + i * (long) axisSize);
                    int tag = raf.readInt();
                    // Axis values are 16.16 fixed-point, so dividing by 65536 gives the float.
                    float min = raf.readInt() / 65536f;
                    float defaultValue = raf.readInt() / 65536f;
                    float max = raf.readInt() / 65536f;
                    result.applyAxis(tag, min, defaultValue, max);
                }
                // Only the first matching table is used.
                return result;
            }
        }
        return result;
    }

    private static Typeface createVariation(
            File file, float weight, String settings, boolean italic) {
        // Below API 26 the builder calls used here are unavailable, so callers synthesize instead.
        if (Build.VERSION.SDK_INT < 26) {
            return null;
        }
        try {
            FontManager.prepare();
            Typeface.Builder b = FontFileBuilders.builder(file).setItalic(italic);
            if (weight >= 1) {
                b.setWeight(Math.round(weight));
                // The weight setting goes first; for example, weight 700 with "'ital' 1.0" becomes
                // "'wght' 700.0, 'ital' 1.0".
                settings = "'wght' " + weight + (settings == null ? "" : ", " + settings);
            }
            return b.setFontVariationSettings(settings).build();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    Typeface get(int style) {
        // style must be 0 to 3; other values throw.
        return styles[style];
    }
}
