package fontdata;

import java.util.Arrays;
import java.util.Objects;

/**
 * A font family asked for by a book: either a named family (no files) or the family's own files,
 * one per style index (bit 0 bold, bit 1 italic).
 */
public final class FontDescriptor {
    public final String family;
    private final FontFileRef[] files;

    public FontDescriptor(String family) {
        this(family, null, null, null, null);
    }

    public FontDescriptor(String family, FontFileRef regular, FontFileRef bold, FontFileRef italic, FontFileRef boldItalic) {
        this.family = family;
        this.files = new FontFileRef[]{regular, bold, italic, boldItalic};
    }

    /**
     * A family with no files of its own is looked up by name.
     */
    public boolean isNamedFamily() {
        for (FontFileRef file : files) {
            if (file != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * The file for exactly this style, or null.
     */
    public FontFileRef getFileRef(boolean bold, boolean italic) {
        return files[(bold ? 1 : 0) | (italic ? 2 : 0)];
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof FontDescriptor)) {
            return false;
        }
        final FontDescriptor descriptor = (FontDescriptor) other;
        return Objects.equals(family, descriptor.family) && Arrays.equals(files, descriptor.files);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(family) * 31 + Arrays.hashCode(files);
    }
}
