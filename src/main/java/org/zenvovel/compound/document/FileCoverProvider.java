/*
 * Abstract contract for file covers: attaching one to a book, naming it, and loading a bitmap at a
 * given width and height.
 */
package org.zenvovel.compound.document;

import android.graphics.Bitmap;

import org.zenvovel.book.AbstractBook;
import org.zenvovel.filesystem.UriFile;

public abstract class FileCoverProvider {
    public abstract void assignCover(AbstractBook book, UriFile file);

    public abstract String getCoverName(UriFile file);

    public abstract Bitmap loadCover(UriFile file, int width, int height);
}
