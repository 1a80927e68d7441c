/*
 * Manages a book library on top of BookDatabase: it turns files and URIs into EditableBook
 * records, keeps their URIs, hashes and LCP identities in step with the database, and stores
 * bookmarks, positions, labels and highlighting styles. Imports run from importFileOrDirectory,
 * findOrImportBook or getBookByUri through lookupBook, which classifies a file as a known record,
 * a hash or LCP-identity match, or a new book. They then pass through storeBook, which inserts or
 * updates the record and fires a BookUpdateEvent. Content URIs and EPUB archive entries are first
 * copied into a dated import folder by importFile and prepareImportedBook. Position changes queue
 * a deferred SyncWorker through WorkManager, and a static build status is reported to listeners
 * through setState.
 */
package org.zenvovel.book;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import filetype.FileType;
import filetype.FileTypes;
import routes.ActivityRoute;
import mime.MimeType;
import settings.BooleanSetting;
import position.StoredPosition;
import res.NotificationStrings;
import storage.StorageDirectories;
import storage.StorageOptions;
import app.files.UriHelper;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.zenvovel.common.NotificationHelper;
import org.zenvovel.filesystem.RegularFile;
import org.zenvovel.filesystem.UriFile;
import org.zenvovel.filesystem.ZipEntryFile;
import org.zenvovel.format.BookException;
import org.zenvovel.format.BookFormatException;
import org.zenvovel.format.BookNotOpenableException;
import org.zenvovel.format.FormatDetector;
import org.zenvovel.format.FormatPlugin;
import org.zenvovel.format.PluginCollection;
import org.zenvovel.format.FormatResources;
import org.zenvovel.library.LibraryClient;
import org.zenvovel.library.LibraryEventSource;
import org.zenvovel.sync.SyncManager;
import org.zenvovel.sync.SyncSettings;

public class BookCollection extends LibraryEventSource implements BookSerializer.BookFactory {

    /**
     * Background job queued by scheduleSync; it runs a full sync and reads the includePositions
     * flag from its input data, treating a missing flag as true. It returns success once syncAll
     * returns.
     */
    public static class SyncWorker extends Worker {
        public SyncWorker(Context context, WorkerParameters workerParams) {
            super(context, workerParams);
        }

        @Override
        public Result doWork() {
            SyncManager.syncAll(getApplicationContext(), getInputData().getBoolean("includePositions", true));
            return Result.success();
        }
    }

    private final Context context;
    private final BookDatabase database;

    /**
     * Highlighting styles keyed by style id, filled lazily by loadStyles and emptied by
     * setBookmarkStyle so the next read reloads them from the database. The TreeMap keeps
     * getStyles in ascending key order.
     */
    private final Map stylesById = Collections.synchronizedMap(new TreeMap<>());
    /**
     * Monitor held by lookupBook for its whole check-then-create sequence; it is separate from the
     * instance monitor taken by the synchronized methods of this class.
     */
    private final Object lock = new Object();
    /**
     * Static and volatile, so one build status is shared by all instances and is visible across
     * threads; it is written only through setState.
     */
    private static volatile BuildStatus state = BuildStatus.NotStarted;

    /**
     * Reports Started, runs the one-time storage setup, then reports Succeeded or Failed. Any
     * Throwable from the setup is printed and swallowed, so the constructor returns normally and
     * callers learn the outcome from getState.
     */
    public BookCollection(Context paramContext, BookDatabase paramBookDatabase) {
        this.context = paramContext;
        this.database = paramBookDatabase;
        setState(BuildStatus.Started);
        try {
            initializeStorage();
            setState(BuildStatus.Succeeded);
            return;
        } catch (Throwable throwable) {
            setState(BuildStatus.Failed);
            throwable.printStackTrace();
            return;
        }
    }

    /**
     * Fires a Removed event when the book holding this file has no URIs left. When no book is
     * passed, it is looked up by the file's URI. This method only notifies; deleting the record is
     * up to the caller.
     */
    private void notifyRemovalIfOrphaned(UriFile paramUriFile, EditableBook paramBook2) {
        if (paramUriFile == null)
            return;
        EditableBook book = paramBook2;
        if (paramBook2 == null)
            book = this.database.getBookByUri(paramUriFile.uri);
        if (book != null && book.uris().isEmpty())
            fireBookEvent(new BookUpdateEvent(BookEvent.Type.Removed, book));
    }

    /**
     * Carries out one BookAction for a file against a book. paramInt caps the hashes: in the link
     * actions a hash of the file is added only while the book holds fewer than paramInt hashes.
     * For example, with 8 a book holding 7 hashes gets the new one and a book holding 8 does not.
     * A null file or an unhandled action does nothing.
     */
    private void applyFileAction(EditableBook paramBook2, UriFile paramUriFile, BookAction paramAction, int paramInt) {
        if (paramUriFile == null)
            return;
        switch (paramAction) {
            // Detaches the file from its current book, saves that book and reports it if it is now
            // orphaned, then runs the file through findOrImportBook so it becomes, or joins,
            // another record.
            case CreateNewBook:
                paramBook2.removeUri(paramUriFile.uri);
                saveBook(paramBook2);
                notifyRemovalIfOrphaned(paramUriFile, paramBook2);
                findOrImportBook(paramUriFile);
                return;
            case LinkExistingBook:
            case LinkExistingAndUpdateMetainfo:
                paramBook2.addUri(paramUriFile.uri);
                if (paramBook2.hashes().size() < paramInt)
                    paramBook2.addHash(BookHasher.computeHash(paramUriFile));
                // Only this action re-reads metadata from the file into the book before saving.
                if (paramAction == BookAction.LinkExistingAndUpdateMetainfo)
                    BookInfoReader.readMetainfo(context, paramBook2);
                saveBook(paramBook2);
                return;
            case RemoveFileFromLibrary:
                paramBook2.removeUri(paramUriFile.uri);
                saveBook(paramBook2);
                notifyRemovalIfOrphaned(paramUriFile, paramBook2);
                return;
            default:
                break;
        }
    }

    /**
     * Handles a file whose content hash is new for its book. If the detected MIME is anything but
     * plain/text and the file is readable, the user is asked through a modified-file notification.
     * Otherwise a readable file is linked with at most 8 hashes kept, and an unreadable one is
     * removed from the book.
     */
    private void linkOrRemoveFile(EditableBook paramBook2, UriFile paramUriFile) {
        if (!"plain/text".equals(FormatDetector.instance(this.context).detectMime(paramUriFile)) && BookInfoReader.isReadable(this.context, paramUriFile)) {
            notifyModifiedFile(paramUriFile, paramBook2);
            return;
        }
        applyFileAction(paramBook2, paramUriFile, BookInfoReader.isReadable(this.context, paramUriFile) ? BookAction.LinkExistingBook : BookAction.RemoveFileFromLibrary, 8);
    }

    /**
     * Fills in a book's description from its files, but only for a saved book (id other than -1)
     * that has no stored description and at least one file. A null or empty annotation is not
     * stored.
     */
    private void storeDescriptionIfMissing(EditableBook paramBook2) {
        if (paramBook2 == null || paramBook2.getId() == -1L)
            return;
        if (this.database.getDescription(paramBook2.getId()) == null && !paramBook2.files(this.context).isEmpty()) {
            String str = BookInfoReader.readAnnotation(this.context, paramBook2);
            if (str != null && str.length() != 0)
                this.database.setDescription(paramBook2.getId(), new BookAnnotation(str, "text/html"));
        }
    }

    /**
     * Overwrites the target's description with the annotation read from the source book, stored as
     * text/html. A missing or empty annotation leaves the existing description untouched.
     */
    private void copyDescription(EditableBook paramBook21, EditableBook paramBook22) {
        String str = BookInfoReader.readAnnotation(this.context, paramBook22);
        if (str == null || str.isEmpty())
            return;
        this.database.setDescription(paramBook21.getId(), new BookAnnotation(str, "text/html"));
    }

    /**
     * Runs after position changes. When sync is enabled, positions are synced at once unless their
     * mode is never. Bookmarks and books go through SyncWorker with includePositions false, since
     * positions were just handled. Unique work with REPLACE cancels any pending request and
     * restarts the 15-second delay, so a burst of updates gives one run 15 seconds after the last.
     */
    private void scheduleSync() {
        SyncSettings syncOptions = SyncSettings.get(this.context);
        if (!syncOptions.enabled.isEnabled())
            return;
        SyncSettings.Mode never = SyncSettings.Mode.never;
        if (syncOptions.positionsSyncMode.getEnum() != never)
            SyncManager.syncPositions(this.context);
        if (syncOptions.bookmarksSyncMode.getEnum() != never || syncOptions.booksSyncMode.getEnum() != never) {
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SyncWorker.class)
                    .setInitialDelay(15L, TimeUnit.SECONDS)
                    .setInputData(new Data.Builder().putBoolean("includePositions", false).build())
                    .build();
            WorkManager.getInstance(this.context).enqueueUniqueWork("org.zenvovel.sync.READING_IDLE", ExistingWorkPolicy.REPLACE, request);
            return;
        }
    }

    /**
     * Copies a file into a subfolder of the import directory named by today's date in yyyy-MM-dd
     * form and imports the copy. A null file, a missing import directory or an unresolvable folder
     * give null. The method is synchronized, so two imports through it never run at once on one
     * instance.
     */
    private synchronized EditableBook importToDatedDirectory(UriFile paramUriFile) throws BookFormatException, BookNotOpenableException {
        if (paramUriFile == null)
            return null;
        RegularFile regularFile1 = StorageDirectories.instance(this.context).importDirectory();
        if (regularFile1 == null)
            return null;
        RegularFile regularFile2 = regularFile1.resolveFolder(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        if (regularFile2 == null)
            return null;
        try {
            return importFile(regularFile2, paramUriFile);
        } finally {
            // Deletion of the dated folder is attempted on every exit, including when importFile
            // throws.
            regularFile2.delete();
        }
    }

    /**
     * Returns the last path segment of the file's short name, ignoring trailing slashes. For
     * example "books/Tale.fb2/" gives "Tale.fb2" and a name without slashes is returned whole. A
     * null, empty or all-slash name gives "Unnamed".
     */
    private static String lastPathSegment(UriFile paramUriFile) {
        String str = paramUriFile.getShortName();
        int i;
        if (str != null) {
            i = str.length();
        } else {
            i = 0;
        }
        // trailing slashes are not part of the name
        while (i > 0 && str.charAt(i - 1) == '/')
            i--;
        if (i == 0)
            return "Unnamed";
        // lastIndexOf returns -1 when no slash comes before position i, so the +1 starts the
        // substring at 0.
        return str.substring(str.lastIndexOf('/', i - 1) + 1, i);
    }

    /**
     * Reads the file as a book only for the four LCP-capable MIME types, and returns it only if it
     * carries at least one LCP identity. A BookException or an empty identity list gives null, so
     * callers treat null as having no LCP data.
     */
    private EditableBook readLcpBook(UriFile paramUriFile, String paramString, FormatPlugin paramFormatPlugin) {
        if (!MimeType.LCP_LICENSE.name.equals(paramString) && !MimeType.LCP_PDF.name.equals(paramString)
                && !MimeType.EPUB.name.equals(paramString) && !MimeType.LCP_AUDIOBOOK.name.equals(paramString))
            return null;
        EditableBook abstractBook;
        boolean empty;
        try {
            abstractBook = new EditableBook(paramUriFile, paramString, paramFormatPlugin);
            empty = abstractBook.lcpIdentities().isEmpty();
        } catch (BookException bookException) {
            return null;
        }
        if (empty)
            return null;
        return abstractBook;
    }

    /**
     * Adds every hash and LCP identity of the source to the target. When paramBoolean is set,
     * forceMerge with the source is called first.
     */
    private static void mergeBookInfo(EditableBook paramBook2toMerge, EditableBook paramBook2Source, boolean paramBoolean) {
        if (paramBoolean)
            paramBook2toMerge.forceMerge(paramBook2Source);
        for (String str : paramBook2Source.hashes())
            paramBook2toMerge.addHash(str);
        for (LcpIdentity lcpIdentity : paramBook2Source.lcpIdentities())
            paramBook2toMerge.addLcpIdentity(lcpIdentity.provider, lcpIdentity.key);
    }

    /**
     * Builds a throwaway EditableBook from a new file URI so its metadata can be merged into an
     * existing record. Gives null in several cases: the scheme is not file, content or asset
     * (taken from the enclosing archive when the URI points inside one); the book already has an
     * openable file; the file is missing or has no plugin; the plugin's file type is LCPL; or
     * anything throws.
     */
    private EditableBook openBookFromUri(EditableBook paramBook2, Uri paramUri, String paramString) {
        Uri uri = UriHelper.getRootArchiveUri(paramUri);
        String str;
        if (uri != null) {
            str = uri.getScheme();
        } else {
            str = paramUri.getScheme();
        }
        if (!"file".equals(str) && !"content".equals(str) && !"asset".equals(str) || hasOpenableFile(paramBook2))
            return null;
        try {
            UriFile uriFile = UriFile.createFileByUri(this.context, paramUri);
            if (uriFile != null && uriFile.exists()) {
                // An empty MIME hint is replaced by the database's detection for the file.
                if (paramString == null || paramString.length() == 0)
                    paramString = this.database.getMimeType(uriFile);
                FormatPlugin formatPlugin = PluginCollection.instance(this.context).pluginForMime(paramString);
                if (formatPlugin != null && !"LCPL".equals(formatPlugin.fileType))
                    return new EditableBook(uriFile, paramString, formatPlugin);
            }
        } catch (Throwable throwable) {
        }
        return null;
    }

    /**
     * Returns the file's hash only when it is new to the book. It gives null when the file is not
     * backed by an existing regular file, when hashing yields null, or when the book already lists
     * that hash.
     */
    private String newHashOf(EditableBook paramBook2, UriFile paramUriFile) {
        RegularFile regularFile = paramUriFile.containingRegularFile();
        if (regularFile == null || !regularFile.exists())
            return null;
        String str = BookHasher.computeHash(paramUriFile);
        if (str == null || paramBook2.hashes().contains(str))
            return null;
        return str;
    }

    /**
     * Runs the database's initial setup once, guarded by a persisted flag. The flag is set only
     * after setup returns, so if setup throws, the flag stays off and the next construction tries
     * again.
     */
    private void initializeStorage() {
        BooleanSetting option = StorageOptions.initialized(this.context);
        if (!option.isEnabled()) {
            this.database.runInitialSetup();
            option.setEnabled(true);
        }
    }

    public void clearCache() {
        this.database.clearCache();
    }

    public void deleteBooks(List paramList) {
        this.database.deleteBooks(paramList);
    }

    /**
     * A null book gives the shared immutable empty list, so callers must not add to the result.
     */
    public List getUrisByKey(EditableBook paramBook2, String paramString) {
        if (paramBook2 != null)
            return this.database.getUrisByKey(paramBook2.getId(), paramString);
        return Collections.EMPTY_LIST;
    }

    /**
     * getRecentBooksA and getRecentBooksB differ only in the 0 or 1 passed to the database as its
     * second argument.
     */
    public List getRecentBooksA(String[] paramArrayOfString, int paramInt) {
        return this.database.getRecentBooks(paramArrayOfString, 0, paramInt);
    }

    public List getRecentBooksB(String[] paramArrayOfString, int paramInt) {
        return this.database.getRecentBooks(paramArrayOfString, 1, paramInt);
    }

    /**
     * True only for a regular file that has the same URI authority as the given directory URI,
     * lies inside it, and is detected as EPUB. prepareImportedBook uses this with the books
     * directory to judge whether an EPUB entry import duplicates a file already there.
     */
    private boolean isSameLocalFile(UriFile paramUriFile, Uri paramUri) {
        return paramUriFile instanceof RegularFile && paramUri != null
                && Objects.equals(paramUriFile.uri.getAuthority(), paramUri.getAuthority())
                && UriHelper.isInside(paramUriFile.uri, paramUri, true)
                && MimeType.EPUB.name.equals(this.database.getMimeType(paramUriFile));
    }

    /**
     * Finds the book holding the label by name and removes the first label on it whose name
     * matches; any later label with the same name stays. A result of -1 from the database means no
     * book has the label.
     */
    public void removeLabel(String paramString) {
        long l = this.database.getBookIdByLabel(paramString);
        if (l == -1L)
            return;
        AbstractBook abstractBook = getBook(l);
        if (abstractBook != null)
            for (BookLabel bookLabel : abstractBook.labels()) {
                if (paramString.equals(bookLabel.name)) {
                    abstractBook.removeLabel(bookLabel);
                    break;
                }
            }
    }

    /**
     * Writes a bookmark that already has an id; null and unsaved bookmarks (id -1) are ignored.
     * BookmarksUpdated fires only for a visible bookmark whose book still exists.
     */
    public void updateBookmark(Bookmark paramBookmark) {
        if (paramBookmark == null || paramBookmark.getId() == -1L)
            return;
        this.database.updateBookmark(paramBookmark);
        if (paramBookmark.visible) {
            EditableBook abstractBook = getBook(paramBookmark.bookId);
            if (abstractBook != null)
                fireBookEvent(new BookUpdateEvent(BookEvent.Type.BookmarksUpdated, abstractBook));
        }
    }

    /**
     * Deletes the book record and fires Removed. When paramBoolean is true, the regular file
     * containing each of the book's files is deleted first.
     */
    public void removeBook(EditableBook paramBook2, boolean paramBoolean) {
        for (UriFile uriFile : paramBook2.files(this.context)) {
            if (paramBoolean) {
                RegularFile regularFile = uriFile.containingRegularFile();
                if (regularFile != null)
                    regularFile.delete();
            }
        }
        this.database.deleteBook(paramBook2.getId());
        fireBookEvent(new BookUpdateEvent(BookEvent.Type.Removed, paramBook2));
    }

    public List getBookRange(int paramInt1, int paramInt2) {
        return this.database.getBookRange(paramInt1, paramInt2);
    }

    /**
     * Stores a metadata string and fires Updated only when the book exists, the string is
     * non-empty and the database reports a change. The book is returned either way, or null if the
     * id is unknown.
     */
    public EditableBook setMetainfo(long paramLong, String paramString) {
        EditableBook abstractBook = this.database.getBookById(paramLong);
        if (abstractBook != null && paramString != null && paramString.length() != 0 && this.database.setMetainfo(paramLong, paramString))
            fireBookEvent(new BookUpdateEvent(BookEvent.Type.Updated, abstractBook));
        return abstractBook;
    }

    public List getAllBooks() {
        return this.database.getAllBooks();
    }

    /**
     * The URIs stored under the key are read before the database deletes them, so they can be
     * subtracted from the in-memory list. This keeps the returned book in step with the database
     * without reloading it. Updated fires only when the database reports a removal.
     */
    public EditableBook removeUrisByKey(long paramLong, String paramString) {
        EditableBook book2 = this.database.getBookById(paramLong);
        if (book2 != null && paramString != null && paramString.length() != 0) {
            List list = this.database.getUrisByKey(paramLong, paramString);
            if (this.database.removeUrisByKey(paramLong, paramString)) {
                List<Uri> list1 = book2.uris();
                list1.removeAll(list);
                book2.setUris(list1);
                fireBookEvent(new BookUpdateEvent(BookEvent.Type.Updated, book2));
            }
        }
        return book2;
    }

    public boolean updateBookmarkText(Bookmark paramBookmark, String paramString1, String paramString2) {
        return this.database.updateBookmarkText(paramBookmark, paramString1, paramString2);
    }

    /**
     * An id of -1 marks a book that was never saved, so there is no row to update and false is
     * returned.
     */
    public boolean updateBookSettings(long paramLong, StoredPosition paramPositionRecord, String paramString) {
        if (paramLong == -1L)
            return false;
        return this.database.updateBookSettings(paramLong, paramPositionRecord, paramString);
    }

    public void markBookRead(EditableBook paramBook2) {
        this.database.markBookRead(paramBook2.getId(), 1);
        fireBookEvent(new BookUpdateEvent(BookEvent.Type.Updated, paramBook2));
    }

    /**
     * Deletes a book's local copies. It reloads the book from the database and deletes the regular
     * file behind each file whose root URI scheme is file or content, then drops those URIs; asset
     * and remote URIs remain. If no URIs are left, the record is deleted and Removed fires;
     * otherwise the trimmed book is saved and Updated fires.
     */
    public void removeBookFiles(EditableBook paramBook2) {
        EditableBook abstractBook = this.database.getBookById(paramBook2.getId());
        if (abstractBook == null)
            return;
        for (UriFile uriFile : abstractBook.files(this.context)) {
            // For a file inside an archive, the root archive's URI decides whether it is local.
            Uri uri = UriHelper.getRootArchiveUri(uriFile.uri);
            if (uri != null && ("file".equals(uri.getScheme()) || "content".equals(uri.getScheme()))) {
                RegularFile regularFile = uriFile.containingRegularFile();
                if (regularFile != null)
                    regularFile.delete();
            }
        }
        for (Uri uri : abstractBook.uris()) {
            Uri uri1 = UriHelper.getRootArchiveUri(uri);
            if (uri1 != null && ("file".equals(uri1.getScheme()) || "content".equals(uri1.getScheme())))
                abstractBook.removeUri(uri);
        }
        if (abstractBook.uris().isEmpty()) {
            this.database.deleteBook(abstractBook.getId());
            fireBookEvent(new BookUpdateEvent(BookEvent.Type.Removed, abstractBook));
            return;
        }
        abstractBook.save(this.database);
        fireBookEvent(new BookUpdateEvent(BookEvent.Type.Updated, abstractBook));
    }

    public List getAllLabels() {
        return this.database.getAllLabels();
    }

    /**
     * Outcome of storeBook, which importFileOrDirectory and findOrImportBook switch on. Saved
     * covers both an insertion and an update that changed something.
     */
    private enum SaveResult {
        Saved, NoBook, FormatDisabled, DbFailure, NothingToSave, AlreadyExists}

    /**
     * Scans one file or archive into the library. A file with no plugin is handled only when it is
     * a ZIP, according to the scan policy. A file with a plugin is looked up, then inserted,
     * merged into another record, or checked for changes. Archive children are scanned with
     * ScanOption.skip, so an archive nested in an archive is not opened.
     */
    public void importFileOrDirectory(UriFile paramUriFile, LibraryClient.ScanOption paramPolicy) {
        String str = this.database.getMimeType(paramUriFile);
        FormatPlugin formatPlugin = PluginCollection.instance(this.context).pluginForMime(str);
        if (formatPlugin == null) {
            if ("application/zip".equals(str)) switch (paramPolicy) {
                default:
                    break;
                // The heuristic applies only to files with a zip extension. An archive with fewer
                // than 10 entries is always expanded. With 10 or more, the first 10 entries are
                // checked, and the archive is expanded when at least 5 of them have a plugin. For
                // example, 6 books among the first 10 entries expands it, while 4 leaves it alone.
                case useBookArchiveHeuristic: {
                    if ("zip".equals(paramUriFile.extension())) {
                        paramUriFile.forceZipArchive();
                        List<UriFile> children = paramUriFile.children();
                        boolean bool = children.size() < 10;
                        if (!bool) {
                            // treat the archive as a book collection if most of its first entries are books
                            int fileCount = 0;
                            for (int i = 0; i < 10; i++) {
                                if (PluginCollection.instance(this.context).pluginForMime(this.database.getMimeType(children.get(i))) != null)
                                    fileCount++;
                            }
                            bool = (fileCount >= 5);
                        }
                        if (bool)
                            for (UriFile uriFile : paramUriFile.children())
                                importFileOrDirectory(uriFile, LibraryClient.ScanOption.skip);
                    }
                    break;
                }
                // scan expands any ZIP, whatever its extension or contents.
                case scan: {
                    paramUriFile.forceZipArchive();
                    for (UriFile uriFile : paramUriFile.children())
                        importFileOrDirectory(uriFile, LibraryClient.ScanOption.skip);
                    break;
                }
            }
        } else {
            // A file that no longer exists is not imported. Instead, the book holding its real
            // book file is reported if it has no URIs left.
            if (!paramUriFile.exists()) {
                notifyRemovalIfOrphaned(formatPlugin.realBookFile(paramUriFile, str), null);
                return;
            }
            LookupResult lookupResult = lookupBook(paramUriFile, str);
            switch (lookupResult.kind()) {
                default:
                    break;
                // A new book is inserted without forcing; when the insert succeeds, it is saved
                // once more through saveBook.
                case NewlyCreated:
                    if (storeBookNow(lookupResult.book(), formatPlugin, false) == SaveResult.Saved)
                        saveBook(lookupResult.book());
                    break;
                // For a known record, first check whether the file's LCP identities belong to a
                // different book, then whether its content hash is new, and move or update the
                // link to match.
                case Database:
                case Cache: {
                    EditableBook book2 = readLcpBook(lookupResult.file(), str, formatPlugin);
                    if (book2 != null) {
                        for (LcpIdentity lcpIdentity : book2.lcpIdentities()) {
                            EditableBook book21 = findBookByLcpIdentity(lcpIdentity);
                            // An identity owned by another book moves the file there. It is
                            // unlinked from the current record, which is saved and reported if
                            // orphaned. The other book then takes the file's hashes and
                            // identities, with metadata forced unless the file is a license.
                            if (book21 != null && book21.getId() != lookupResult.book().getId()) {
                                lookupResult.book().removeUri(lookupResult.file().uri);
                                lookupResult.book().save(this.database);
                                notifyRemovalIfOrphaned(lookupResult.file(), lookupResult.book());
                                mergeBookInfo(book21, book2, !MimeType.LCP_LICENSE.name.equals(str));
                                book21.addUri(lookupResult.file().uri);
                                storeBookNow(book21, formatPlugin, true);
                                return;
                            }
                        }
                        mergeBookInfo(lookupResult.book(), book2, !MimeType.LCP_LICENSE.name.equals(str));
                    }
                    // No new hash means the file's content is already known; the record is stored
                    // with a forced update only when changedInfo reports pending changes.
                    String str1 = newHashOf(lookupResult.book(), lookupResult.file());
                    if (str1 == null) {
                        boolean bool;
                        EditableBook book2B = lookupResult.book();
                        if (lookupResult.book().changedInfo() != 0) {
                            bool = true;
                        } else {
                            bool = false;
                        }
                        storeBookNow(book2B, formatPlugin, bool);
                        break;
                    }
                    // A new hash that belongs to another book moves the file to that book, in the
                    // same way as an LCP match.
                    EditableBook book21 = findBookByHash(str1);
                    if (book21 != null) {
                        lookupResult.book().removeUri(lookupResult.file().uri);
                        lookupResult.book().save(this.database);
                        notifyRemovalIfOrphaned(lookupResult.file(), lookupResult.book());
                        book21.addUri(lookupResult.file().uri);
                        storeBookNow(book21, formatPlugin, true);
                        return;
                    }
                    // A new hash known to no book means the file changed in place.
                    linkOrRemoveFile(lookupResult.book(), lookupResult.file());
                    return;
                }
                // lookupBook has already merged the file's data into the matching record, so only
                // the URI needs adding before the forced store.
                case FoundByLcpIdentity:
                case FoundByHash:
                    lookupResult.book().addUri(lookupResult.file().uri);
                    storeBookNow(lookupResult.book(), formatPlugin, true);
                    break;
            }
        }
    }

    /**
     * Returns the book for a single file, creating the record if needed. Unlike
     * importFileOrDirectory, it never moves a file between records or checks for changed content,
     * and it passes no plugin to storeBook.
     */
    public EditableBook findOrImportBook(UriFile paramUriFile) {
        if (paramUriFile == null)
            return null;
        LookupResult lookupResult = lookupBook(paramUriFile, null);
        switch (lookupResult.kind()) {
            default:
                // A failed lookup lands here, whether from no plugin, an unreadable file or a
                // locked one. EPUB entries inside a ZIP are then copied out and imported, and any
                // BookException gives null.
                if (isEpubEntry(paramUriFile))
                    try {
                        return importToDatedDirectory(paramUriFile);
                    } catch (BookException bookException) {
                        return null;
                    }
                return null;
            case NewlyCreated:
                switch (storeBookWithoutPlugin(lookupResult.book(), false)) {
                    default:
                        return null;
                    // AlreadyExists means a record holding one of the book's URIs appeared after
                    // the lookup, so a second lookup returns that record instead of the unsaved
                    // one.
                    case AlreadyExists:
                        return lookupBook(paramUriFile, null).book();
                    case Saved:
                        break;
                }
                saveBook(lookupResult.book());
                return lookupResult.book();
            case Cache:
                return lookupResult.book();
            case Database:
                // With force off and the record already stored, storeBook normally returns
                // AlreadyExists without writing anything.
                storeBookWithoutPlugin(lookupResult.book(), false);
                return lookupResult.book();
            case FoundByLcpIdentity:
            case FoundByHash:
                break;
        }
        lookupResult.book().addUri(lookupResult.file().uri);
        storeBookWithoutPlugin(lookupResult.book(), true);
        return lookupResult.book();
    }

    /**
     * Same as applyFileAction but with no cap on hashes, so linking always adds the file's hash.
     */
    public void applyFileActionUnlimited(EditableBook paramBook2, UriFile paramUriFile, BookAction paramAction) {
        applyFileAction(paramBook2, paramUriFile, paramAction, Integer.MAX_VALUE);
    }

    public EditableBook findBookByHash(String paramString) {
        return this.database.findBookByHash(paramString);
    }

    public EditableBook getBook(long paramLong) {
        return this.database.getBookById(paramLong);
    }

    public EditableBook findBookByLcpIdentity(LcpIdentity paramLcpIdentity) {
        return this.database.findBookByLcpIdentity(paramLcpIdentity);
    }

    public void saveDescription(EditableBook paramBook2, BookAnnotation paramBookAnnotation) {
        if (paramBook2 != null && paramBook2.getId() != -1L)
            this.database.setDescription(paramBook2.getId(), paramBookAnnotation);
    }

    /**
     * Resolves a URI to a book according to its scheme. file URIs are imported in place. content
     * URIs are copied into the dated import folder, falling back to the provider's _data column,
     * which is resolved again recursively. Any other scheme is only looked up in the database and
     * never imported.
     */
    public EditableBook getBookByUri(Uri paramUri) throws BookFormatException, BookNotOpenableException {
        if (paramUri == null)
            return null;
        String str = paramUri.getScheme();
        if ("file".equals(str))
            return findOrImportBook(UriFile.createFileByUri(this.context, paramUri));
        if ("content".equals(str)) {
            EditableBook book2 = importToDatedDirectory(UriFile.createFileByUri(this.context, paramUri));
            if (book2 != null)
                return book2;
            // fall back to the file path the provider may expose
            try (Cursor cursor = this.context.getContentResolver().query(paramUri, new String[]{"_data"}, null, null, null)) {
                if (cursor.moveToFirst()) {
                    String path = cursor.getString(0);
                    Uri fileUri = Uri.parse(path);
                    // A bare path such as /storage/a.epub has no scheme, so it is wrapped as a
                    // file URI before the recursive call.
                    if (fileUri.getScheme() == null)
                        fileUri = Uri.fromFile(new File(path));
                    return getBookByUri(fileUri);
                }
            } catch (Throwable throwable) {
            }
            return null;
        }
        return this.database.getBookByUri(paramUri);
    }

    public String getMetainfo(EditableBook paramBook2, String paramString) {
        return this.database.getMetainfo(paramBook2.getId(), paramString);
    }

    /**
     * Stores the book with forced update and the current time as its timestamp.
     */
    public EditableBook saveBook(EditableBook paramBook2) {
        return saveBookAt(paramBook2, System.currentTimeMillis());
    }

    /**
     * Resolves a file to a book, trying in order: a record with this URI, a match on an LCP
     * identity, a match on a hash, and finally a new unsaved EditableBook. The whole lookup holds lock,
     * so two threads cannot both create a record for one file.
     */
    private LookupResult lookupBook(UriFile paramUriFile, String paramString) {
        if (paramUriFile == null)
            return LookupResult.NOT_FOUND;
        if (paramString == null)
            paramString = this.database.getMimeType(paramUriFile);
        FormatPlugin formatPlugin = PluginCollection.instance(this.context).pluginForMime(paramString);
        if (formatPlugin == null)
            return LookupResult.NOT_FOUND;
        // The plugin may map the file to a different real book file. In that case the MIME hint no
        // longer applies and is cleared, so it is detected again for the real file.
        UriFile uriFile2 = formatPlugin.realBookFile(paramUriFile, paramString);
        if (uriFile2 == null)
            return LookupResult.NOT_FOUND;
        UriFile uriFile1 = paramUriFile;
        String str = paramString;
        if (uriFile2 != paramUriFile) {
            uriFile1 = uriFile2;
            str = null;
        }
        synchronized (this.lock) {
            EditableBook book2 = this.database.getBookByUri(uriFile1.uri);
            if (book2 != null)
                return new LookupResult(LookupResult.Kind.Database, book2, uriFile1);
            // the file stays locked only while its metadata is being read
            if (!this.database.lockFile(uriFile1))
                return LookupResult.NOT_FOUND;
            EditableBook book21;
            try {
                if (str == null)
                    str = this.database.getMimeType(uriFile1);
                book21 = new EditableBook(uriFile1, str, formatPlugin);
            } catch (BookException bookException) {
                return LookupResult.NOT_FOUND;
            } finally {
                this.database.unlockFile(uriFile1);
            }
            // A book with neither hashes nor LCP identities could not be matched later, so it is
            // not accepted.
            List<String> hashes = book21.hashes();
            if (hashes.isEmpty() && book21.lcpIdentities().isEmpty())
                return LookupResult.NOT_FOUND;
            // LCP identities are checked before hashes, so an identity match wins even when a hash
            // would match another book.
            Iterator<LcpIdentity> iterator = book21.lcpIdentities().iterator();
            while (iterator.hasNext()) {
                LcpIdentity lcpIdentity = iterator.next();
                book2 = findBookByLcpIdentity(lcpIdentity);
                if (book2 != null) {
                    mergeBookInfo(book2, book21, !MimeType.LCP_LICENSE.name.equals(str));
                    return new LookupResult(LookupResult.Kind.FoundByLcpIdentity, book2, uriFile1);
                }
            }
            // Metadata is forced, and the description copied, only when the matched book has no
            // openable file and the new file is not an LCP license; the first matching hash ends
            // the search.
            boolean bool = false;
            for (String str4 : hashes) {
                book2 = findBookByHash(str4);
                if (book2 != null) {
                    if (!hasOpenableFile(book2) && !MimeType.LCP_LICENSE.name.equals(str))
                        bool = true;
                    mergeBookInfo(book2, book21, bool);
                    if (bool)
                        copyDescription(book2, book21);
                    return new LookupResult(LookupResult.Kind.FoundByHash, book2, uriFile1);
                }
            }
            return new LookupResult(LookupResult.Kind.NewlyCreated, book21, uriFile1);
        }
    }

    /**
     * True when any URI, judged by its root archive, has scheme file, content or asset. isLocal
     * also accepts the metainfo:local flag written by markLocal.
     */
    private static boolean hasLocalUri(EditableBook paramBook2) {
        for (Uri uri : paramBook2.uris()) {
            String str = UriHelper.getRootArchiveUri(uri).getScheme();
            if ("file".equals(str) || "content".equals(str) || "asset".equals(str))
                return true;
        }
        return false;
    }

    /**
     * True when any file has a plugin whose file type is not LCPL, so a book holding only a
     * license file counts as not openable. A BookException for one file is ignored and the next
     * file is tried.
     */
    private boolean hasOpenableFile(EditableBook paramBook2) {
        for (UriFile uriFile : paramBook2.files(this.context)) {
            try {
                FormatPlugin formatPlugin = PluginCollection.instance(this.context).pluginForFile(uriFile);
                if (formatPlugin != null && !"LCPL".equals(formatPlugin.fileType))
                    return true;
            } catch (BookException bookException) {}
        }
        return false;
    }

    /**
     * Builds a second EditableBook from the changed file and offers it through a notification. Nothing is
     * posted if the file is locked, has no plugin, fails to read, or already matches a book that
     * holds this URI.
     */
    private void notifyModifiedFile(UriFile paramUriFile, EditableBook paramBook2) {
        if (!this.database.lockFile(paramUriFile))
            return;
        AbstractBook book;
        try {
            String str = FormatDetector.instance(this.context).detectMime(paramUriFile);
            FormatPlugin formatPlugin = PluginCollection.instance(this.context).pluginForMime(str);
            if (formatPlugin == null)
                return;
            book = new EditableBook(paramUriFile, str, formatPlugin);
            for (String hash : book.hashes()) {
                AbstractBook knownBook = findBookByHash(hash);
                if (knownBook != null && knownBook.uris().contains(paramUriFile.uri))
                    return;
            }
            book.myId = 0L;
        } catch (Throwable throwable) {
            return;
        } finally {
            // Unlocks on every exit from the try, including the early returns and swallowed
            // failures.
            this.database.unlockFile(paramUriFile);
        }
        // The URI's hash code serves as notification id, PendingIntent request code and intent
        // extra. A later notice for the same URI therefore replaces the earlier one, and the
        // opened activity receives the id it was posted under.
        int hashCode = paramUriFile.uri.hashCode();
        String title = this.context.getString(NotificationStrings.modifiedTitle);
        String text = this.context.getString(NotificationStrings.modifiedText, paramUriFile.getShortName());
        NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = ActivityRoute.BOOK_MODIFIED.createIntent(this.context);
        BookIntents.putBookInIntent(intent, paramBook2);
        BookIntents.putBookInIntentKey(intent, "fbreader.alternate.book", book);
        intent.putExtra("fbreader.notification.id", hashCode);
        // From API 31 a PendingIntent must declare its mutability, so FLAG_MUTABLE is set there;
        // older versions pass 0.
        notificationManager.notify(hashCode,
                NotificationHelper.createNotificationBuilder(this.context, null, "org.zenvovel.modified", NotificationStrings.modifiedChannel)
                        .setTicker(title).setContentTitle(title).setContentText(text).setAutoCancel(false)
                        .setContentIntent(PendingIntent.getActivity(this.context, hashCode, intent, Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0))
                        .build());
    }

    /**
     * Returns the book only when it ends up with a database id; a null book or a failed insert (id
     * still -1) gives null. paramLong is the timestamp handed to storeBook.
     */
    public EditableBook saveBookAt(EditableBook paramBook2, long paramLong) {
        if (paramBook2 == null)
            return null;
        storeBook(paramBook2, null, true, paramLong);
        if (paramBook2.getId() != -1L)
            return paramBook2;
        return null;
    }

    /**
     * Loads styles on first use; an unknown id gives null.
     */
    public HighlightingStyle getStyle(int paramInt) {
        loadStyles();
        return (HighlightingStyle) this.stylesById.get(paramInt);
    }

    public void deleteBookmark(Bookmark bookmark) {
        if (bookmark == null)
            return;
        this.database.deleteBookmark(bookmark);
        if (bookmark.visible) {
            EditableBook abstractBook = getBook(bookmark.bookId);
            if (abstractBook != null)
                fireBookEvent(new BookUpdateEvent(BookEvent.Type.BookmarksUpdated, abstractBook));
        }
    }

    public void saveBookmark(Bookmark paramBookmark) {
        if (paramBookmark == null)
            return;
        paramBookmark.setId(this.database.saveBookmark(paramBookmark));
        if (paramBookmark.visible) {
            EditableBook abstractBook = getBook(paramBookmark.bookId);
            if (abstractBook != null)
                fireBookEvent(new BookUpdateEvent(BookEvent.Type.BookmarksUpdated, abstractBook));
        }
    }

    /**
     * Requests one more book than the index so that position paramInt exists when enough books do.
     * For example, paramInt 0 asks for one book and returns it, or null if the list is empty. Only
     * content, file and asset schemes are considered.
     */
    public EditableBook getRecentBook(int paramInt) {
        List list = getRecentBooksB(new String[]{"content", "file", "asset"}, paramInt + 1);
        if (paramInt < list.size())
            return (EditableBook) list.get(paramInt);
        return null;
    }

    /**
     * A missing, empty or non-numeric option falls back to style 1.
     */
    public int getDefaultStyleId() {
        try {
            return Integer.parseInt(this.database.getOption("defaultStyle"));
        } catch (Throwable throwable) {
            return 1;
        }
    }

    /**
     * The style cache is cleared rather than patched, so the next getStyle or getStyles reloads
     * every style. The event carries no book.
     */
    public synchronized void setBookmarkStyle(HighlightingStyle paramBookStyle) {
        this.database.saveStyle(paramBookStyle);
        this.stylesById.clear();
        fireBookEvent(new BookUpdateEvent(BookEvent.Type.BookmarkStyleChanged, null));
    }

    public StoredPosition getBookPosition(long paramLong) {
        return this.database.getBookPosition(paramLong);
    }

    public StoredPosition getBookSettings(long paramLong) {
        return this.database.getBookSettings(paramLong);
    }

    public List getBooksWithStyle(int paramInt) {
        return this.database.getBooksWithStyle(paramInt);
    }

    /**
     * True when the query built from the matcher returns at least one book.
     */
    public boolean hasBooksFor(BookMatcher paramBookQuery) {
        return !getBooksOfQuery(BookQuery.create(paramBookQuery, 1)).isEmpty();
    }

    public boolean hasInfo(EditableBook paramBook2, String paramString) {
        return (paramBook2 != null && this.database.hasInfo(paramBook2.getId(), paramString));
    }

    public List getAuthors() {
        return this.database.getAuthors();
    }

    public void setInfo(EditableBook paramBook2, String paramString1, String paramString2) {
        this.database.setInfo(paramBook2.getId(), paramString1, paramString2);
    }

    public boolean isLocal(EditableBook paramBook2) {
        return (hasLocalUri(paramBook2) || "true".equals(getMetainfo(paramBook2, "metainfo:local")));
    }

    public void setDefaultStyleId(int paramInt) {
        this.database.setOption("defaultStyle", String.valueOf(paramInt));
    }

    public void setState(BuildStatus nState) {
        state = nState;
        fireBuildEvent(nState);
    }

    public boolean isInitialized() {
        return this.database.isInitialized();
    }

    public boolean hasLabelNamed(String paramString) {
        return this.database.hasLabelNamed(paramString);
    }

    public BuildStatus getState() {
        return state;
    }

    public List getStyles() {
        loadStyles();
        return new ArrayList<>(this.stylesById.values());
    }

    /**
     * An id of -1 means an unsaved book and is ignored; every stored position schedules a sync.
     */
    public void setBookPosition(long paramLong, StoredPosition paramReadingPosition) {
        if (paramLong == -1L)
            return;
        this.database.setBookPosition(paramLong, paramReadingPosition);
        scheduleSync();
    }

    /**
     * Settings are stored for saved books only, and a sync is scheduled only when the record
     * carries a position.
     */
    public void setBookSettingsChecked(long paramLong, StoredPosition paramPositionRecord) {
        if (paramLong == -1L)
            return;
        this.database.setBookSettings(paramLong, paramPositionRecord);
        if (paramPositionRecord.position != null)
            scheduleSync();
    }

    public List getBooksByKeys(String[] paramArrayOfString) {
        return this.database.getBooksByKeys(paramArrayOfString);
    }

    /**
     * Titles come back in the query's order, one per book.
     */
    public List getBookTitles(BookQuery paramBookSearchQuery) {
        List list = getBooksOfQuery(paramBookSearchQuery);
        List arrayList = new ArrayList<>(list.size());
        for (EditableBook abstractBook : (List<EditableBook>) list)
            arrayList.add(abstractBook.getTitle());
        return arrayList;
    }

    public boolean hasMetainfoFlag(EditableBook paramBook2, String paramString) {
        return (paramBook2 != null && paramBook2.hasTag(this.database, paramString));
    }

    public List getBooksByTag(String paramString) {
        return this.database.getBooksByTag(paramString);
    }

    public List findBooks(String paramString1, int paramInt, String paramString2, String paramString3) {
        return this.database.findBooks(paramString1, paramInt, paramString2, paramString3);
    }

    public List getBooksPageA(String paramString, int paramInt1, int paramInt2) {
        return this.database.getBooksPage(paramString, 0, paramInt1, paramInt2);
    }

    /**
     * Adds a file to a book under a key. The book, key and a non-empty URI string must be present.
     * Updated fires only when the database accepts the change, and any failure is swallowed, so
     * the book is returned as it was.
     */
    public EditableBook addBookFile(long paramLong, String paramString1, String paramString2, String paramString3) {
        EditableBook abstractBook = this.database.getBookById(paramLong);
        if (abstractBook != null && paramString1 != null && paramString2 != null && paramString2.length() != 0)
            try {
                if (this.database.addBookFile(paramLong, paramString1, Uri.parse(paramString2), paramString3))
                    fireBookEvent(new BookUpdateEvent(BookEvent.Type.Updated, abstractBook));
            } catch (Throwable localThrowable) {
            }
        return abstractBook;
    }

    public List getAllTags() {
        return this.database.getAllTags();
    }

    public List getBooksPageB(String paramString, int paramInt1, int paramInt2) {
        return this.database.getBooksPage(paramString, 1, paramInt1, paramInt2);
    }

    /**
     * Points a book at a new file. openBookFromUri runs before the database change, so it still
     * sees the book's old files. Metadata, the description and the local mark are therefore taken
     * from the new file only when the book had no openable file before. Failures are swallowed and
     * the book is returned as it stands.
     */
    public EditableBook replaceBookFile(long paramLong, String paramString1, String paramString2) {
        EditableBook abstractBook = this.database.getBookById(paramLong);
        if (abstractBook != null && paramString1 != null && paramString1.length() != 0)
            try {
                Uri uri = Uri.parse(paramString1);
                EditableBook fileBook = openBookFromUri(abstractBook, uri, paramString2);
                if (this.database.replaceBookFile(paramLong, uri, paramString2)) {
                    abstractBook.addUri(uri);
                    if (fileBook != null) {
                        mergeBookInfo(abstractBook, fileBook, true);
                        abstractBook.save(this.database);
                        markLocal(abstractBook);
                        copyDescription(abstractBook, fileBook);
                    }
                    fireBookEvent(new BookUpdateEvent(BookEvent.Type.Updated, abstractBook));
                }
            } catch (Throwable localThrowable) {
            }
        return abstractBook;
    }

    public Long getBookTimestamp(long paramLong) {
        return this.database.getBookTimestamp(paramLong, 1);
    }

    public List searchBooks(String paramString) {
        return this.database.searchBooks(paramString);
    }

    /**
     * After the database relinks the key to a new URI, every URI now stored under that key is
     * added to the in-memory book, and Updated fires. Missing or empty arguments, or any failure,
     * leave the book as it was.
     */
    public EditableBook relinkBookFile(long paramLong, String paramString1, String paramString2, String paramString3) {
        EditableBook abstractBook = this.database.getBookById(paramLong);
        if (abstractBook != null && paramString1 != null && paramString1.length() != 0 && paramString2 != null && paramString2.length() != 0)
            try {
                Uri uri = Uri.parse(paramString2);
                if (this.database.relinkBookFile(paramLong, paramString1, uri, paramString3)) {
                    Iterator<Uri> iterator1 = ((List<Uri>) this.database.getUrisByKey(paramLong, paramString1)).iterator();
                    while (iterator1.hasNext()) {
                        uri = iterator1.next();
                        abstractBook.addUri(uri);
                    }
                    fireBookEvent(new BookUpdateEvent(BookEvent.Type.Updated, abstractBook));
                }
            } catch (Throwable localThrowable) {
            }
        return abstractBook;
    }

    public List searchBooksByTag(String paramString1, int paramInt, String paramString2) {
        return this.database.searchBooksByTag(paramString1, paramInt, paramString2);
    }

    public void markOpened(EditableBook paramBook2) {
        this.database.markOpened(paramBook2.getId(), 1);
        fireBookEvent(new BookUpdateEvent(BookEvent.Type.Opened, paramBook2));
    }

    public void setBookTimestamp(long paramLong1, long paramLong2) {
        this.database.setBookTimestamp(paramLong1, 1, paramLong2);
    }

    public BookAnnotation getDescription(EditableBook paramBook2) {
        if (paramBook2 != null)
            return this.database.getDescription(paramBook2.getId());
        return null;
    }

    public void setMetainfoValue(EditableBook paramBook2, String paramString) {
        paramBook2.addTag(this.database, paramString);
    }

    public List getBooksByAnyKey(String[] paramArrayOfString) {
        return this.database.getBooksByAnyKey(paramArrayOfString);
    }

    public void markLocal(EditableBook paramBook2) {
        setInfo(paramBook2, "metainfo:local", "true");
    }

    public List getBookLabels(EditableBook paramBook2, String paramString) {
        if (paramBook2 != null)
            return this.database.getBookLabels(paramBook2.getId(), paramString);
        return Collections.EMPTY_LIST;
    }

    /**
     * The query is copied before use and each returned bookmark has its data cleared;
     * getBooksOfKind passes the query straight through and keeps the data.
     */
    public List getBooksOfSeries(BookmarkQuery paramBookSeries) {
        List list = this.database.getBookmarks(paramBookSeries.copy());
        for (Bookmark bookmark : (List<Bookmark>) list)
            bookmark.setData(null);
        return list;
    }

    /**
     * Returns false for an unsaved book (id -1); otherwise the database reports whether the
     * position was stored.
     */
    public boolean setBookPositionChecked(long paramLong, StoredPosition paramReadingPosition) {
        if (paramLong == -1L)
            return false;
        return this.database.setBookPositionChecked(paramLong, paramReadingPosition);
    }

    public int getBookCount() {
        return this.database.getBookCount();
    }

    public List getBooksOfKind(BookmarkQuery paramBookSeries) {
        return this.database.getBookmarks(paramBookSeries);
    }

    public boolean isCached(UriFile paramUriFile) {
        return this.database.isCached(paramUriFile);
    }

    public List getBooksOfQuery(BookQuery paramBookSearchQuery) {
        if (paramBookSearchQuery != null)
            return this.database.getBooksOfQuery(paramBookSearchQuery);
        return Collections.EMPTY_LIST;
    }

    public String getBookHash(Uri paramUri) {
        return this.database.getBookHash(paramUri);
    }

    public List getBooksByIds(List paramList) {
        return this.database.getBooksByIds(paramList);
    }

    public String getMimeType(UriFile paramUriFile) {
        return this.database.getMimeType(paramUriFile);
    }

    public String getCloudUriData(Uri uri) {
        return this.database.getCloudUriData(uri);
    }

    public int countBooks() {
        return this.database.countBooks();
    }

    public List getBooksByPrefix(String paramString) {
        return this.database.getBooksByPrefix(paramString);
    }

    /**
     * Tells whether all of a book's files can be deleted. paramBoolean false gives false, missing
     * files are skipped, and a file with no containing regular file gives false. For a file inside
     * archives, every enclosing archive not detected as application/fb2+zip must hold exactly one
     * entry. For example, an EPUB inside a ZIP with three entries gives false.
     */
    public boolean canRemoveFiles(EditableBook paramBook2, boolean paramBoolean) {
        if (!paramBoolean)
            return false;
        for (UriFile uriFile : paramBook2.files(this.context)) {
            if (!uriFile.exists())
                continue;
            if (uriFile.containingRegularFile() == null)
                return false;
            // Walks outward one archive level per step until the file is no longer a ZIP entry.
            while (uriFile instanceof ZipEntryFile) {
                uriFile = uriFile.getParent();
                if (!"application/fb2+zip".equals(this.database.getMimeType(uriFile))) {
                    uriFile.forceZipArchive();
                    if (uriFile.children().size() != 1)
                        return false;
                }
            }
        }
        return true;
    }

    public void deleteStyles(List paramList) {
        this.database.deleteStyles(paramList);
    }

    /**
     * Synchronized so two threads cannot both fill the empty map. If the database holds no styles,
     * the map stays empty and each call queries again.
     */
    private synchronized void loadStyles() {
        if (this.stylesById.isEmpty())
            for (HighlightingStyle bookStyle : (List<HighlightingStyle>) this.database.loadStyles())
                this.stylesById.put(bookStyle.styleId, bookStyle);
    }

    /**
     * Builds the error naming the file that has no plugin without throwing it; callers throw it.
     */
    private BookFormatException noPluginError(String paramString) {
        return new BookFormatException(this.context.getString(FormatResources.string.fbreader_error_no_plugin_for_file, paramString));
    }

    /**
     * storeBookNow and storeBookWithoutPlugin both stamp the current time; the second passes no
     * plugin.
     */
    private SaveResult storeBookNow(EditableBook paramBook2, FormatPlugin paramFormatPlugin, boolean paramBoolean) {
        return storeBook(paramBook2, paramFormatPlugin, paramBoolean, System.currentTimeMillis());
    }

    private SaveResult storeBookWithoutPlugin(EditableBook paramBook2, boolean paramBoolean) {
        return storeBook(paramBook2, null, paramBoolean, System.currentTimeMillis());
    }

    /**
     * Inserts or updates a book. The stored record is found by id, or else by the first of the
     * book's URIs already in the database. A new book is inserted and reported as Added. An
     * existing one is updated only when paramBoolean is set; otherwise it is left alone and
     * AlreadyExists is returned.
     */
    private SaveResult storeBook(EditableBook paramBook2, FormatPlugin paramFormatPlugin, boolean paramBoolean, long paramLong) {
        if (paramBook2 == null)
            return SaveResult.NoBook;
        EditableBook abstractBook3;
        if (paramBook2.getId() != -1L) {
            abstractBook3 = this.database.getBookById(paramBook2.getId());
        } else {
            abstractBook3 = null;
        }
        if (abstractBook3 == null) {
            for (Uri uri : paramBook2.uris()) {
                abstractBook3 = this.database.getBookByUri(uri);
                if (abstractBook3 != null)
                    break;
            }
        }
        if (abstractBook3 == null) {
            paramBook2.saveAt(this.database, paramLong);
            // An id still -1 after saveAt means the insert failed.
            if (paramBook2.getId() == -1L)
                return SaveResult.DbFailure;
            if (hasLocalUri(paramBook2))
                markLocal(paramBook2);
            storeDescriptionIfMissing(paramBook2);
            fireBookEvent(new BookUpdateEvent(BookEvent.Type.Added, paramBook2));
            return SaveResult.Saved;
        }
        if (paramBoolean) {
            // The local mark is set when either copy has a local URI, before updateFrom copies the
            // new data into the stored record.
            if (hasLocalUri(abstractBook3) || hasLocalUri(paramBook2))
                markLocal(abstractBook3);
            abstractBook3.updateFrom(paramBook2);
            // save returns a change mask. Zero gives NothingToSave, and bit 0x1 also triggers a
            // description fill. A mask of exactly 128 reports ProgressUpdated, and any other
            // non-zero mask reports Updated.
            int i = abstractBook3.save(this.database);
            if ((i & 0x1) != 0)
                storeDescriptionIfMissing(abstractBook3);
            if (i != 0) {
                if (i == 128) {
                    fireBookEvent(new BookUpdateEvent(BookEvent.Type.ProgressUpdated, abstractBook3));
                    return SaveResult.Saved;
                }
                fireBookEvent(new BookUpdateEvent(BookEvent.Type.Updated, abstractBook3));
                return SaveResult.Saved;
            }
            return SaveResult.NothingToSave;
        }
        return SaveResult.AlreadyExists;
    }

    /**
     * Copies a file into the given folder under a random UUID name that keeps the original
     * extension, so Tale.fb2 becomes <uuid>.fb2, then imports the copy. A failed copy deletes the
     * partial file and gives null.
     */
    private EditableBook importFile(RegularFile paramRegularFile, UriFile paramUriFile) throws BookFormatException, BookNotOpenableException {
        String str = UUID.randomUUID().toString();
        String str1 = lastPathSegment(paramUriFile);
        // A name without a dot gets no extension, while a name such as .epub with its only dot
        // first makes the whole name the extension.
        int i = str1.lastIndexOf('.');
        RegularFile regularFile = paramRegularFile.resolveChild(i < 0 ? str : str + str1.substring(i));
        if (regularFile == null)
            return null;

        try (InputStream inputStream = paramUriFile.openInputStream()) {
            UriFile.copyToFile(inputStream, regularFile);
        } catch (Exception exc) {
            regularFile.delete();
            return null;
        }

        if (!regularFile.exists() || regularFile.isDirectory())
            return null;
        String str2 = FormatDetector.instance(this.context).detectMime(regularFile);
        boolean bl = isEpubEntry(paramUriFile);
        // An EPUB entry must still detect as EPUB and keep the same size after copying; otherwise
        // the copy is dropped.
        if (bl && (!MimeType.EPUB.name.equals(str2) || regularFile.size() != paramUriFile.size())) {
            regularFile.delete();
            return null;
        }
        // A copied ZIP is searched for EPUB entries, each imported in turn, and the first success
        // is returned; if none succeeds, the no-plugin error is thrown. The ZIP copy itself is
        // deleted on every exit.
        if (MimeType.ZIP.name.equals(str2)) {
            try {
                regularFile.forceZipArchive();
                for (UriFile uriFile : regularFile.children()) {
                    if (isEpubEntry(uriFile)) {
                        EditableBook abstractBook = importFile(paramRegularFile, uriFile);
                        if (abstractBook != null)
                            return abstractBook;
                    }
                }
                throw noPluginError(str1);
            } finally {
                regularFile.delete();
            }
        }
        return prepareImportedBook(regularFile, str2, str1, str, bl);
    }

    /**
     * Turns a copied file into a saved book. paramString1 is the detected MIME, paramString2 the
     * original name, paramString3 the temporary UUID name, and paramBoolean whether the source was
     * an EPUB entry. An empty file, or one with no extension or plugin, is deleted and reported by
     * exception. Otherwise the copy is imported, checked for duplicates and renamed after the
     * book's title.
     */
    private EditableBook prepareImportedBook(RegularFile paramRegularFile, String paramString1, String paramString2, String paramString3, boolean paramBoolean) throws BookFormatException, BookNotOpenableException {
        FileType type = FileTypes.instance().typeForMime(paramString1);
        String fileType = null;
        if (type != null)
            fileType = type.defaultExtension(paramString1);
        if (MimeType.EMPTY.name.equals(paramString1)) {
            paramRegularFile.delete();
            throw new BookNotOpenableException(this.context.getString(FormatResources.string.fbreader_error_empty_file, paramString2));
        }
        FormatPlugin pluginForMime = null;
        if (paramString1 != null)
            pluginForMime = PluginCollection.instance(this.context).pluginForMime(paramString1);
        if (fileType == null || pluginForMime == null) {
            paramRegularFile.delete();
            throw noPluginError(paramString2);
        }
        UriFile realBookFile = pluginForMime.realBookFile(paramRegularFile, paramString1);
        if (realBookFile == null) {
            paramRegularFile.delete();
            throw noPluginError(paramString2);
        }
        EditableBook book = findOrImportBook(paramRegularFile);
        if (book == null) {
            paramRegularFile.delete();
            return null;
        }
        // a title equal to the temporary file name is replaced by the original file name
        if (paramString3.equals(book.getTitle())) {
            // i > 0 keeps a name like .epub whole, while Tale.fb2 gives the title Tale.
            int i = paramString2.lastIndexOf('.');
            book.setTitle(i > 0 ? paramString2.substring(0, i) : paramString2);
        }
        Uri uri = StorageDirectories.instance(this.context).booksDirectoryUri();
        // The copy is a duplicate when the book already has another existing file; for an EPUB
        // entry, that other file must also be a local EPUB in the books directory. A duplicate
        // copy is unlinked and deleted, and the book is saved without renaming.
        boolean duplicate = false;
        for (UriFile uriFile : book.files(this.context))
            if (!realBookFile.equals(uriFile) && uriFile.exists()
                    && (!paramBoolean || isSameLocalFile(uriFile, uri))) {
                book.removeUri(realBookFile.uri);
                paramRegularFile.delete();
                duplicate = true;
                break;
            }

        if (!duplicate) {
            // LCPL licenses keep the original name, with .lcpl added if it is absent; other types
            // are named title plus extension, such as Tale.epub.
            if ("lcpl".equals(fileType)) {
                if (!paramString2.endsWith(".lcpl"))
                    paramString2 = paramString2 + ".lcpl";
            } else {
                paramString2 = book.getTitle() + "." + fileType;
            }
            UriFile renamed = UriFile.safelyRenameTo(paramRegularFile, paramString2);
            // When the rename produced a new file, the book's URI switches to the renamed file's
            // real book file. If the plugin cannot resolve it, the renamed file is removed and
            // null is returned.
            if (renamed != null && !renamed.equals(paramRegularFile)) {
                UriFile renamedBookFile = pluginForMime.realBookFile(renamed, paramString1);
                if (renamedBookFile == null) {
                    UriFile.removeFile(renamed);
                    return null;
                }
                book.removeUri(realBookFile.uri);
                book.addUri(renamedBookFile.uri);
            }
        }
        saveBook(book);
        return book;
    }

    /**
     * Matches a file inside an archive whose extension is epub.
     */
    private static boolean isEpubEntry(UriFile paramUriFile) {
        return ("zip-entry".equals(paramUriFile.scheme()) && "epub".equals(paramUriFile.extension()));
    }

    /**
     * Result of lookupBook: how the book was found, the book itself, and the real book file whose
     * URI gets linked. NOT_FOUND is shared and has a null book and file, so callers check kind
     * first.
     */
    private record LookupResult(Kind kind, EditableBook book, UriFile file) {
        static final LookupResult NOT_FOUND = new LookupResult(Kind.NotFound, null, null);

        enum Kind {
            Cache,
            Database,
            FoundByHash,
            FoundByLcpIdentity,
            NewlyCreated,
            NotFound
        }
    }

    /**
     * Event carrying the affected book; the book is null for BookmarkStyleChanged.
     */
    private static final class BookUpdateEvent extends BookEvent {
        private final EditableBook book;

        BookUpdateEvent(BookEvent.Type kind, EditableBook book) {
            super(kind);
            this.book = book;
        }

        @Override
        public EditableBook getBook() {
            return this.book;
        }
    }

    @Override
    public EditableBook createBook(long paramLong, List paramList, String paramString1, String paramString2, String paramString3) {
        ArrayList<Uri> arrayList = new ArrayList<>();
        for (String str : (List<String>) paramList) {
            try {
                arrayList.add(Uri.parse(str));
            } catch (Exception e) {
                Log.d("FBREADER", "uri parsing failure: " + str, e);
            }
        }
        EditableBook book = new EditableBook(paramLong, paramString1, paramString2, paramString3);
        book.setUris(arrayList);
        return book;
    }
}
