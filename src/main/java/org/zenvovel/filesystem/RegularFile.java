/*
 * Base for UriFiles backed by a real file that can be opened as a descriptor or for writing,
 * deleted, and resolved to related paths. forFile wraps a java.io.File as a LocalFile.
 */
package org.zenvovel.filesystem;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;

public abstract class RegularFile extends UriFile {
    protected RegularFile(Context context, Uri uri) {
        super(context, uri);
    }

    public static RegularFile forFile(Context context, File file) {
        return new LocalFile(context, file);
    }

    public abstract boolean delete();

    public abstract RegularFile resolveAbsolute(String file);
    public abstract RegularFile resolveChild(String file);
    public abstract RegularFile resolveFolder(String file);

    public abstract ParcelFileDescriptor openDescriptor();
    public abstract OutputStream openOutputStream2() throws FileNotFoundException;

    @Override
    public final RegularFile containingRegularFile() {
        return this;
    }
}
