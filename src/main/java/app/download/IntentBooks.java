/*
 * Turns incoming intents into library books and asks the user to pick a new file for a book.
 * resolveBook and resolveBooks gather URIs from a book extra, a share stream, clip data, the local
 * chooser or storage paths, take persistable access for content URIs and look each up through
 * booksInFile, falling back to LibraryClient.getBookByUri. chooseFileForBook finds an unreadable
 * file of the book, showFileChooserDialog explains the need, and launchFileChooser opens either
 * the local chooser or the system document picker with the caller's request code.
 */
package app.download;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import app.files.SchemeSupport;
import app.files.UriConverter;
import app.files.UriHelper;
import mime.MimeType;
import app.storage.StorageAccess;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.zenvovel.book.Book;
import org.zenvovel.book.BookIntents;
import org.zenvovel.filechooser.LocalFileChooser;
import org.zenvovel.filesystem.UriFile;
import org.zenvovel.library.LibraryClient;
import org.zenvovel.md.MonochromeDialogBuilder;

public abstract class IntentBooks {
    public static Book resolveBook(Context context, Intent intent) {
        // A book carried in the intent itself wins over any URI.
        Book book = BookIntents.bookFromIntent(intent);
        if (book != null) {
            return book;
        }
        // Share intents carry the file in EXTRA_STREAM; every other action is read as a local
        // chooser result.
        final Uri selected = Intent.ACTION_SEND.equals(intent.getAction())
                ? (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM)
                : LocalFileChooser.getSelectedUri(intent);
        if (selected == null) {
            return null;
        }
        final String scheme = selected.getScheme();
        if (scheme == null) {
            return null;
        }
        final LibraryClient library = LibraryClient.getInstance(context);
        if ("file".equals(scheme)) {
            // A file URI is looked up directly, and only the first book found is returned, e.g.
            // the first book inside a zip.
            final List<Book> books = booksInFile(library, UriFile.createFileByUri(context, selected));
            return books.isEmpty() ? null : books.get(0);
        }
        if ("content".equals(scheme)) {
            try {
                final ContentResolver r = context.getContentResolver();
                // Keeps read and write access across restarts; if this or the lookup throws, the
                // book is looked up by URI in the library instead.
                r.takePersistableUriPermission(
                        selected,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                );
                final List<Book> books = booksInFile(library, UriFile.createFileByUri(context, selected));
                return books.isEmpty() ? null : books.get(0);
            } catch (Exception ignore) {
            }
            return library.getBookByUri(selected);
        }
        return null;
    }

    public static List<Book> resolveBooks(
            final Context context,
            final Intent intent
    ) {
        final List<Uri> uris = new ArrayList<>();
        final ClipData clipData = intent.getClipData();
        // URI sources are tried in order, clip data items, then chooser selections, then paths
        // from StorageAccess, and only the first present source is used.
        if (clipData != null) {
            final int itemCount = intent.getClipData().getItemCount();
            for (int i = 0; i < itemCount; ++i) {
                uris.add(intent.getClipData().getItemAt(i).getUri());
            }
        } else if (LocalFileChooser.getSelectedUri(intent) != null) {
            uris.addAll(LocalFileChooser.getSelectedUris(intent));
        } else {
            final List<String> paths = StorageAccess.getPaths();
            if (paths != null) {
                for (String p : paths) {
                    uris.add(Uri.fromFile(new File(p)));
                }
            }
        }
        final LibraryClient library = LibraryClient.getInstance(context);
        final List<Book> books = new ArrayList<>();
        for (Uri uri : uris) {
            try {
                if ("content".equals(uri.getScheme())) {
                    final ContentResolver r = context.getContentResolver();
                    r.takePersistableUriPermission(
                            uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    );
                }
                books.addAll(booksInFile(library, UriFile.createFileByUri(context, uri)));
            } catch (Exception ignore) {
                // If permission or file lookup fails, the URI itself is looked up; failures there
                // are dropped so one bad URI does not stop the rest.
                try {
                    final Book book = library.getBookByUri(uri);
                    if (book != null) {
                        books.add(book);
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return books;
    }

    private static List<Book> booksInFile(final LibraryClient library, final UriFile file) {
        if (file == null) {
            return Collections.emptyList();
        }
        // A file whose MIME type matches the rescan type is rescanned before the library is asked
        // for its book.
        if (MimeType.RESCAN_TYPE.name.equals(library.getMimeForFile(file))) {
            library.rescan(file, LibraryClient.ScanOption.scan);
        }
        final Book book = library.getBookByFile(file);
        if (book != null) {
            return Collections.singletonList(book);
        }
        final List<Book> books = new ArrayList<>();
        // A zip that is not itself a book yields the books among its children, possibly none.
        if ("application/zip".equals(library.getMimeForFile(file))) {
            for (UriFile f : file.children()) {
                final Book b = library.getBookByFile(f);
                if (b != null) {
                    books.add(b);
                }
            }
        }
        return books;
    }


    /**
     * Prefers a content URI whose file can be built but not read, then a file URI mapped to a
     * content URI; with neither, the dialog opens without a file name.
     */
    public static void chooseFileForBook(final Activity activity, final Book book, final int id) {
        // look for an unreadable content file of the book
        UriFile startFile = null;
        for (Uri uri : book.uris()) {
            final Uri rawUri = UriHelper.getRootArchiveUri(uri);
            if ("content".equals(rawUri.getScheme())) {
                final UriFile file = UriFile.createFileByUri(activity, uri);
                if ((file != null) && !file.isReadable()) {
                    startFile = file;
                    break;
                }
            }
        }
        // if file not found -> try to translate "file" uri to "content" uri
        if (startFile == null) {
            for (Uri uri : book.uris()) {
                final Uri rawUri = UriHelper.getRootArchiveUri(uri);
                if ("file".equals(rawUri.getScheme())) {
                    // The root archive's path is converted, so an entry URI inside an archive maps
                    // to the archive's content URI.
                    final Uri contentUri = UriConverter.toContentUri(activity, rawUri.getPath());
                    if (contentUri != null) {
                        final UriFile file = UriFile.createFileByUri(activity, contentUri);
                        if ((file != null) && !file.isReadable()) {
                            startFile = file;
                            break;
                        }
                    }
                }
            }
        }
        showFileChooserDialog(activity, startFile, id);
    }
    
    public static void showFileChooserDialog(
            final Activity activity,
            final UriFile startFile,
            final int id
    ) {
        final String title;
        final String name = (startFile != null) ? startFile.getShortName() : null;
        // An empty or missing short name selects the no-file text.
        if (name != null && !"".equals(name)) {
            title = activity.getString(DialogResIds.fileNameText, name);
        } else {
            title = activity.getString(DialogResIds.noFileText);
        }
        // Not cancelable, so the dialog closes only through its buttons; the positive one launches
        // the chooser with the same start file and request code.
        new MonochromeDialogBuilder(activity)
                .setTitle(DialogResIds.dialogTitle)
                .setMessage("\n" + Html.fromHtml(title))
                .setIcon(0)
                .setCancelable(false)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(DialogResIds.positiveButton, (dialog, which) -> launchFileChooser(activity, startFile, id)).create().show();
    }

    public static void launchFileChooser(
            final Activity activity,
            final UriFile startFile,
            final int id
    ) {
        // Without content-scheme support the local chooser opens at the start file's URI, or at
        // none when startFile is null.
        if (!SchemeSupport.isContentSchemeEnabled(activity)) {
            LocalFileChooser.startForResult(
                    activity,
                    (startFile != null) ? startFile.uri : null,
                    false,
                    id);
            return;
        }
        try {
            final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            // Multiple selection and the persistable flag let resolveBooks take lasting permission
            // for every picked document.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
            );
            try {
                // A null start file or folder throws here, so the picker simply opens at its
                // default location.
                intent.putExtra("android.provider.extra.INITIAL_URI", startFile.containingFolder().uri);
            } catch (Exception ignore) {
            }
            activity.startActivityForResult(intent, id);
        } catch (ActivityNotFoundException ignore) {
            // With no document picker installed, StorageAccess handles the request code instead.
            StorageAccess.of(activity).fallback(id);
        }
    }
}
