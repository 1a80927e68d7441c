/*
 * Reads a title, an author, a cover name and a first-page thumbnail from a DjVu file. Each call
 * opens a short-lived DjVuDocument and closes it in a finally block. Only RegularFile inputs are
 * read; any other file type, and any open or runtime failure, leaves the book unchanged or yields
 * null.
 */
package org.zenvovel.djvu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import org.zenvovel.book.AbstractBook;
import org.zenvovel.compound.document.CompoundDocumentException;
import org.zenvovel.compound.document.FileCoverProvider;
import org.zenvovel.filesystem.RegularFile;
import org.zenvovel.filesystem.UriFile;

import render.PageSize;

public final class DjVuMetainfoReader extends FileCoverProvider {
    private final Context context;

    public DjVuMetainfoReader(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void assignCover(AbstractBook book, UriFile file) {
        if (!(file instanceof RegularFile))
            return;
        DjVuDocument document = new DjVuDocument(context);
        try {
            // No book or password is passed, since only metadata is read.
            document.open(null, (RegularFile) file, null);
            String title = document.getMeta("title");
            String author = document.getMeta("author");
            // Existing values win: the title and author are copied only into an empty title or an
            // empty author list, and only when the file supplies a non-empty value.
            if (book.isTitleEmpty() && !title.isEmpty())
                book.setTitle(title);
            if (book.authors().isEmpty() && !author.isEmpty())
                book.addAuthor(author);
        } catch (CompoundDocumentException | RuntimeException e) {
            Log.w("DjVu", "Cannot read metadata", e);
        } finally {
            document.close();
        }
    }

    @Override
    public String getCoverName(UriFile file) {
        if (!(file instanceof RegularFile)) {
            return null;
        }
        DjVuDocument document = new DjVuDocument(context);
        try {
            document.open(null, (RegularFile) file, null);
            // The subject metadata serves as the cover name; an empty value becomes null.
            String result = document.getMeta("subject");
            return result.isEmpty() ? null : result;
        } catch (CompoundDocumentException | RuntimeException ignored) {
            return null;
        } finally {
            document.close();
        }
    }

    @Override
    public android.graphics.Bitmap loadCover(UriFile file, int maxWidth, int maxHeight) {
        if (!(file instanceof RegularFile) || maxWidth <= 0 || maxHeight <= 0) {
            return null;
        }
        DjVuDocument document = new DjVuDocument(context);
        android.graphics.Bitmap bitmap = null;
        try {
            document.open(null, (RegularFile) file, null);
            PageSize size = document.pageSize(0);
            // The scale is capped at 1, so the thumbnail is never larger than the page, and each
            // side is then kept at least one pixel wide.
            float scale = Math.min(1f, Math.min(maxWidth / size.width, maxHeight / size.height));
            int width = Math.max(1, Math.round(size.width * scale));
            int height = Math.max(1, Math.round(size.height * scale));
            bitmap = android.graphics.Bitmap.createBitmap(
                width,
                height,
                android.graphics.Bitmap.Config.ARGB_8888
            );
            // The whole page, from its origin to its full size, is mapped onto the whole bitmap,
            // so a single render call fills it.
            document.render(
                bitmap,
                0,
                new Rect(0, 0, Math.round(size.width), Math.round(size.height)),
                new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                false
            );
            return bitmap;
        } catch (CompoundDocumentException | RuntimeException ignored) {
            // On failure the partly drawn bitmap is released before returning null; a bitmap
            // returned on success is not recycled here and is left to the caller.
            if (bitmap != null)
                bitmap.recycle();
            return null;
        } finally {
            document.close();
        }
    }
}
