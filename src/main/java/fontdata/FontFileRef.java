package fontdata;

import android.net.Uri;

import org.zenvovel.filesystem.UriFile;

/**
 * A font file stored in a book: the file's URI and the options its entry is read with.
 */
public final class FontFileRef {
    public final Uri uri;
    public final UriFile.ArchiveInfo entryName;

    public FontFileRef(Uri uri, UriFile.ArchiveInfo entryName) {
        this.uri = uri;
        this.entryName = entryName;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof FontFileRef)) {
            return false;
        }
        final FontFileRef ref = (FontFileRef) other;
        return java.util.Objects.equals(uri, ref.uri) && entryName == ref.entryName;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(uri) * 31 + java.util.Objects.hashCode(entryName);
    }
}
