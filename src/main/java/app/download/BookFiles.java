/*
 * Works out which files of a book are local and lists them. getBookFiles takes Book.files and
 * drops every archive that contains another listed entry, through UriInSetPredicate and
 * containsUri. hasLocalFiles checks the book's URIs and may add document URIs to the book and save
 * it through LibraryClient. Dialog.show displays the result of getBookFiles.
 */
package app.download;

import android.content.Context;
import android.net.Uri;

import app.files.UriConverter;
import app.files.UriHelper;
import app.files.SchemeSupport;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.zenvovel.book.Book;
import org.zenvovel.filesystem.ArchiveEntryFile;
import org.zenvovel.filesystem.UriFile;
import org.zenvovel.library.LibraryClient;

public abstract class BookFiles {
    public static boolean containsUri(final Set<Uri> uris, final UriFile file) {
        return uris.contains(file.uri);
    }

    public static List<UriFile> getBookFiles(Context context, Book book) {
        final List<UriFile> bookFiles = book.files(context);
        final Set<Uri> omitted = new HashSet<>();
        // Walk each entry's chain of parents; e.g. an entry inside b.zip inside a.zip adds the
        // URIs of both b.zip and a.zip, and the loop stops once a parent is not itself an archive
        // entry.
        for (UriFile f : bookFiles) {
            UriFile fparent = f;
            while (fparent instanceof ArchiveEntryFile) {
                fparent = fparent.getParent();
                omitted.add(fparent.uri);
            }
        }
        // Removing the containers leaves only the innermost entries; the list from book.files is
        // edited in place and then returned.
        bookFiles.removeIf(new UriInSetPredicate(omitted));
        return bookFiles;
    }

    public static boolean hasLocalFiles(Context context, Book book) {
        if (!SchemeSupport.isContentSchemeEnabled(context)) {
            return !book.files(context).isEmpty();
        }
        boolean hasContentUri = false;
        boolean hasFileUri = false;
        for (final Uri uri : book.uris()) {
            final Uri rawUri = UriHelper.getRootArchiveUri(uri);
            // A URI under the book folder, or one with the asset scheme, ends the scan at once
            // with true.
            if (UriHelper.isInBookFolder(context, rawUri)) {
                return true;
            }
            if ("content".equals(rawUri.getScheme())) {
                hasContentUri = true;
            } else if ("file".equals(rawUri.getScheme())) {
                hasFileUri = true;
            } else if ("asset".equals(rawUri.getScheme())) {
                return true;
            }
        }
        // With file URIs but no content URI, each file URI is converted to a document URI; if any
        // converts, all are attached to the book and the book is saved before returning true.
        if (!hasContentUri && hasFileUri) {
            final List<Uri> dslist = new ArrayList<>();
            for (final Uri uri : book.uris()) {
                final Uri rawUri = UriHelper.getRootArchiveUri(uri);
                if ("file".equals(rawUri.getScheme())) {
                    final Uri dsuri = UriConverter.toDocumentUri(context, uri);
                    if (dsuri != null) {
                        dslist.add(dsuri);
                    }
                }
            }
            if (!dslist.isEmpty()) {
                for (final Uri dsuri : dslist) {
                    book.addUri(dsuri);
                }
                LibraryClient.getInstance(context).saveBook(book);
                return true;
            }
        }
        // Otherwise a content URI is needed and the book must still resolve to at least one file.
        return hasContentUri && !book.files(context).isEmpty();
    }

    /** The "book files" dialog: the display names of the book's files, one a line. */
    public static final class Dialog {
        private Dialog() {
        }

        public static void show(android.app.Activity activity, Book book) {
            final List<UriFile> files = getBookFiles(activity, book);
            final CharSequence[] names = new CharSequence[files.size()];
            for (int i = 0; i < names.length; ++i) {
                final String name = files.get(i).getDisplayName();
                names[i] = name != null ? name : files.get(i).uri.toString();
            }
            new androidx.appcompat.app.AlertDialog.Builder(activity)
                    .setTitle(book.getTitle())
                    .setItems(names, null)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }
}
