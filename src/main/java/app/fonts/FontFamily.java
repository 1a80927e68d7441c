/*
 * Loads a font file and prepares four typefaces indexed by style: regular, bold, italic and bold
 * italic. load reads the file's variation axes. Where a weight or slope axis is usable, the bold
 * and italic faces come from variable instances built with Typeface.Builder; otherwise they come
 * from synthetic styling of the base. flags records the base style plus bit 1 for a weight variant
 * and bit 2 for a slope variant.
 */
package app.fonts;

import android.graphics.Typeface;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

final class FontFamily {
    final Typeface base;
    final boolean hasWeightAxis;
    private final Typeface[] styles;
    final int flags;

    private FontFamily(File file, Typeface typeface, VariationAxes axes) {
        base = typeface;
        // weight stays 0 unless applyAxis found a usable wght range, so this is false for fonts
        // without one.
        hasWeightAxis = axes.weight >= 1.0f;
        // The weight variant keeps the base's italic flag. createVariant returns null below API 26
        // or when the builder throws IllegalArgumentException, and either case falls back to
        // synthetic bold.
        Typeface weightTypeface = hasWeightAxis ? createVariant(file, axes.weight, null, typeface.isItalic()) : null;
        Typeface boldTypeface = weightTypeface != null ? weightTypeface : applyStyle(typeface, Typeface.BOLD);
        String slope = axes.toSettingsString();
        Typeface slopeTypeface = slope != null ? createVariant(file, 0, slope, true) : null;
        Typeface italicTypeface = slopeTypeface != null ? slopeTypeface : applyStyle(typeface, Typeface.ITALIC);
        Typeface boldItalicTypeface;
        // Bold italic prefers a variable instance with both axes, then one axis plus synthetic
        // styling, then fully synthetic styling.
        if (weightTypeface != null && slopeTypeface != null) {
            boldItalicTypeface = createVariant(file, axes.weight, slope, true);
            if (boldItalicTypeface == null) {
                boldItalicTypeface = applyStyle(slopeTypeface, Typeface.BOLD);
            }
        } else if (slopeTypeface != null) {
            boldItalicTypeface = applyStyle(slopeTypeface, Typeface.BOLD);
        } else if (weightTypeface != null) {
            boldItalicTypeface = applyStyle(weightTypeface, Typeface.ITALIC);
        } else {
            boldItalicTypeface = applyStyle(typeface, Typeface.BOLD_ITALIC);
        }
        styles = new Typeface[]{
                typeface,
                boldTypeface,
                italicTypeface,
                boldItalicTypeface
        };
        flags = typeface.getStyle()
                | (weightTypeface != null ? 1 : 0)
                | (slopeTypeface != null ? 2 : 0);
    }

    private static Typeface applyStyle(Typeface typeface, int style) {
        // These are the style bits the typeface lacks; for example, an ITALIC base asked for
        // BOLD_ITALIC leaves only BOLD.
        int missing = style & ~typeface.getStyle();
        if (missing == 0) {
            return typeface;
        }
        boolean italic = typeface.isItalic() || (style & Typeface.ITALIC) != 0;
        if (Build.VERSION.SDK_INT >= 28) {
            // For example, an italic base of weight 400 asked for BOLD gives weight 700 with
            // italic true, while a base of weight 900 keeps 900.
            int weight = (missing & Typeface.BOLD) != 0
                    ? Math.max(700, typeface.getWeight())
                    : typeface.getWeight();
            return Typeface.create(typeface, weight, italic);
        }
        if (Build.VERSION.SDK_INT >= 26) {
            style = (italic ? Typeface.ITALIC : 0) | (missing & Typeface.BOLD);
            return Typeface.create(typeface, style);
        }
        return Typeface.create(typeface, typeface.getStyle() | style);
    }

    static FontFamily load(File file) {
        Typeface typeface = Typeface.createFromFile(file);
        VariationAxes axes;
        try {
            axes = readVariations(file);
        } catch (IOException ignored) {
            axes = new VariationAxes();
        }
        return new FontFamily(file, typeface, axes);
    }

    // reads the variation axes from the font's 'fvar' table
    private static VariationAxes readVariations(File file) throws IOException {
        VariationAxes result = new VariationAxes();
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            raf.seek(4);
            // Reads the table count from the font header; each 16-byte table record from offset 12
            // holds a tag, checksum, offset and length.
            int tableCount = raf.readUnsignedShort();
            long fvar = -1;
            for (int i = 0; i < tableCount; i++) {
                raf.seek(12 + i * 16L);
                if (raf.readInt() == 1719034226) {
                    raf.skipBytes(4);
                    fvar = raf.readInt() & 0xffffffffL;
                    break;
                }
            }
            long length;
            // The length is read only when the table was found, directly after its offset. A table
            // under 16 bytes, or one running past the end of the file, yields no axes.
            if (fvar < 0 || (length = raf.readInt() & 0xffffffffL) < 16 || fvar + length > raf.length()) {
                return result;
            }
            raf.seek(fvar);
            if (raf.readInt() != 65536) {
                return result;
            }
            // Reads the header fields: axis array offset, a skipped reserved field, axis count and
            // axis record size. The whole array must fit inside the table.
            int axesOffset = raf.readUnsignedShort();
            raf.skipBytes(2);
            int axisCount = raf.readUnsignedShort();
            int axisSize = raf.readUnsignedShort();
            if (axesOffset < 16 || axisSize < 20 || axesOffset + axisCount * (long) axisSize > length) {
                return result;
            }
            for (int i = 0; i < axisCount; i++) {
                raf.seek(fvar + axesOffset + i * (long) axisSize);
                int tag = raf.readInt();
                // Values are 16.16 fixed point, so a raw 0x02BC0000 becomes 700.0.
                float min = raf.readInt() / 65536f;
                float value = raf.readInt() / 65536f;
                float max = raf.readInt() / 65536f;
                result.applyAxis(tag, min, value, max);
            }
            return result;
        } finally {
            raf.close();
        }
    }

    private static Typeface createVariant(File file, float weight, String variation, boolean italic) {
        if (Build.VERSION.SDK_INT < 26) {
            return null;
        }
        try {
            TypefaceSupport.prepare();
            Typeface.Builder builder = TypefaceBuilders.createBuilder(file)
                    .setItalic(italic);
            if (weight >= 1.0f) {
                // setWeight takes the rounded weight, while the settings string keeps the float,
                // for example "'wght' 700.0, 'slnt' -14.0".
                builder.setWeight(Math.round(weight));
                variation = "'wght' " + weight + (variation == null ? "" : ", " + variation);
            }
            return builder.setFontVariationSettings(variation).build();
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    Typeface getTypeface(int style) {
        // style must be 0 to 3; any other value throws ArrayIndexOutOfBoundsException.
        return styles[style];
    }

    private static final class VariationAxes {
        float weight;
        float slant;
        float italic;

        String toSettingsString() {
            // An ital axis wins over slnt when both are present.
            if (italic > 0) {
                return "'ital' " + italic;
            }
            return slant != 0 ? "'slnt' " + slant : null;
        }

        void applyAxis(int tag, float min, float value, float max) {
            // Axes whose default lies outside their own range are ignored.
            if (min > value || value > max) {
                return;
            }
            switch (tag) {
                case 0x77676874 -> { // wght
                    // Targets 700, or the axis maximum if that is lower, only when the default is
                    // below it. For example, 100..900 with default 400 gives 700, 100..600 gives
                    // 600, and a default of 700 leaves weight at 0.
                    float limit = Math.min(700f, max);
                    if (value < limit) {
                        weight = limit;
                    }
                }
                case 0x736c6e74 -> { // slnt
                    // Picks -14 for ranges that reach below zero, else 14, then clamps it into
                    // range; for example, -20..0 gives -14 and 0..10 gives 10.
                    float unit = min < 0 ? -14f : 14f;
                    slant = Math.max(min, Math.min(max, unit));
                }
                case 0x6974616c -> { // ital
                    if (min <= 1 && max > 0) {
                        italic = Math.min(1, max);
                    }
                }
            }
        }
    }
}
