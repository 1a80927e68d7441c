package org.zenvovel.library;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import routes.AppIdentityProvider;
import routes.BroadcastAction;


import app.data.InvalidationTarget;
import app.data.OpdsCoverUri;
import app.data.QueryType;
import app.data.WriteCommand;

import app.database.cursor.TypedException;

import position.StoredPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.zenvovel.book.Author;
import org.zenvovel.book.Book;
import org.zenvovel.book.BookAnnotation;
import org.zenvovel.book.BookEvent;
import org.zenvovel.book.BookMatcher;
import org.zenvovel.book.BookQuery;
import org.zenvovel.book.BookSerializer;
import org.zenvovel.book.Bookmark;
import org.zenvovel.book.BookmarkQuery;
import org.zenvovel.book.HighlightingStyle;
import org.zenvovel.book.LcpIdentity;
import org.zenvovel.filesystem.UriFile;
import org.zenvovel.format.BookException;
import org.zenvovel.format.BookFormatException;
import org.zenvovel.format.BookNotOpenableException;

/**
 * Held as one process-wide instance created lazily by getInstance; the constructor is private, so
 * receiver registration happens once per created instance.
 */
public class LibraryClient extends LibraryEventSource {
    /**
     * Volatile so that a thread reading the field outside the lock in getInstance sees a fully
     * constructed client.
     */
    private static volatile LibraryClient instance = null;
    private static final Object lock = new Object();

    /**
     * Built once from the application id plus the .library suffix; buildUri puts it in front of
     * every command name.
     */
    private final String libraryAuthority;
    public final Context context;

    /**
     * One receiver serves both registrations made in the constructor. The intent action picks the
     * branch, and the "type" extra carries the enum name for book events and for build status.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With no listeners the intent is dropped before any extras are read, so no event
            // object is built.
            if (!hasListeners()) {
                return;
            }

            // Any failure inside is swallowed, such as valueOf on a null or unknown type name, so
            // a malformed broadcast produces no event and no crash.
            try {
                final String status = intent.getStringExtra("type");

                // Book broadcasts carry the event type name and the book as the "book" extra;
                // LazyBookEvent gets that string as it arrived.
                if (BroadcastAction.LIBRARY_BOOK.getAction(context).equals(intent.getAction())) {
                    fireBookEvent(
                            new LazyBookEvent(BookEvent.Type.valueOf(status), intent.getStringExtra("book"))
                    );

                } else if (intent.hasExtra("scanProcessed")) {
                    // Build broadcasts that contain scanProcessed are progress reports, as sent by
                    // broadcastScanProgress; a missing scanTotal reads as 0.
                    fireBuildProgress(intent.getIntExtra("scanProcessed", 0), intent.getIntExtra("scanTotal", 0));
                }
                else {
                    // Remaining build broadcasts carry a BuildStatus name in "type".
                    fireBuildEvent(BuildStatus.valueOf(status));
                }

            } catch (Exception ignored) {
            }
        }
    };

    /**
     * Write commands go through update with empty ContentValues and an empty selection. The
     * command name is the URI's last path segment, and the args are the only payload. Returns the
     * provider's count of affected rows.
     */
    private int updateRows(WriteCommand writeCommand, String ...args) {
        return context.getContentResolver()
                .update(buildUri(writeCommand.name()), new ContentValues(), "", args);
    }

    /**
     * Same scheme as updateRows but through delete, with the target name as the path segment.
     */
    private int deleteRows(InvalidationTarget invalidationTarget, String ...args) {
        return context.getContentResolver()
                .delete(buildUri(invalidationTarget.name()), "", args);
    }

    private LibraryClient(Context appContext) {
        // Keeps the application context, so an Activity passed in is not held by the long-lived
        // instance.
        context = appContext.getApplicationContext();
        libraryAuthority = AppIdentityProvider.getInstance(this.context).getApplicationId() + ".library";
        // Both registrations use the same receiver object; each action string is resolved against
        // the passed context.
        this.context.registerReceiver(receiver, new IntentFilter(
                BroadcastAction.LIBRARY_BOOK.getAction(appContext)), 2);
        this.context.registerReceiver(receiver, new IntentFilter(BroadcastAction.LIBRARY_BUILD.getAction(appContext)), 2);

    }

    /**
     * Double-checked locking: the unlocked test skips the lock once the client exists, and the
     * second test inside the lock stops two threads that both saw null from creating two clients.
     * The context matters only on the first call; later calls ignore it.
     */
    public static LibraryClient getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new LibraryClient(context);
                }
            }
        }
        return instance;
    }

    /**
     * instance and get are aliases that return the same singleton as getInstance.
     */
    public static LibraryClient instance(Context context) {
        return getInstance(context);
    }

    public static LibraryClient get(Context context) {
        return getInstance(context);
    }

    @NonNull private Uri buildUri(String queryType) {
        return Uri.parse("content://" + libraryAuthority + "/" + queryType);
    }

    // The provider may return no cursor; up to five attempts are made
    @Nullable private Cursor query(QueryType queryType, String ...args) {
        // The attempts run back to back with no delay. After the last null the caller gets null,
        // which checkError reports as a TypedException.
        for (int attempt = 0; attempt < 5; ++attempt) {
            Cursor c = context.getContentResolver()
                    .query(buildUri(queryType.name()), new String[0], null, args, null);
            if (c != null) {
                return c;
            }
        }
        return null;
    }

    /**
     * Reads column 0 of the first row. try-with-resources accepts a null cursor, so a null from
     * query reaches checkError and raises TypedException rather than a NullPointerException.
     */
    @Nullable private String queryString(QueryType queryType, String ...args) {
        try (Cursor c = query(queryType, args)) {
            checkError(c);
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /**
     * checkError moves the cursor only when an error column exists. On success the cursor
     * therefore still sits before the first row, and moveToNext visits every row, the first
     * included. An empty result gives an empty list.
     */
    @NonNull private List<String> queryStringList(QueryType queryType, String ...args) {
        try (Cursor c = query(queryType, args)) {
            checkError(c);
            final List<String> list = new ArrayList<>(c.getCount());
            while (c.moveToNext()) {
                list.add(c.getString(0));
            }
            return list;
        }
    }

    /**
     * Each row holds one encoded tag string decoded by BookKeyCodec.parseTags; the list is raw and
     * holds whatever parseTags returns.
     */
    @NonNull private List queryTagList(QueryType queryType, String ...args) {
        try (Cursor c = query(queryType, args)) {
            checkError(c);
            final List tags = new ArrayList<>(c.getCount());
            while (c.moveToNext()) {
                tags.add(BookKeyCodec.parseTags(c.getString(0)));
            }
            return tags;
        }
    }

    /**
     * Like queryStringList, but each row is decoded into an Author by BookKeyCodec.parseAuthor.
     */
    @NonNull private List<Author> queryAuthors(QueryType queryType, String ...args) {
        try (Cursor c = query(queryType, args)) {
            checkError(c);
            final List<Author> authors = new ArrayList<>(c.getCount());
            while (c.moveToNext()) {
                authors.add(BookKeyCodec.parseAuthor(c.getString(0)));
            }
            return authors;
        }
    }
    /**
     * Any Throwable becomes null, including the TypedException from checkError and a decoding
     * failure, so callers cannot tell a missing book from a failed call.
     */
    @Nullable private Book queryBook(QueryType queryType, String ...args) {
        try {
            return BookSerializer.deserialize(queryString(queryType, args));
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Unlike queryBook, errors propagate to the caller.
     */
    private int queryInt(QueryType queryType, String ...args) {
        try (Cursor c = query(queryType, args)) {
            checkError(c);
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /**
     * Nothing is caught here, so errors from queryString reach the caller.
     */
    @Nullable private HighlightingStyle queryHighlightingStyle(QueryType queryType, String... args) {
        return BookSerializer.deserializeHighlightingStyle(queryString(queryType, args));
    }

    /**
     * Only exactly 1 counts as true; 0, 2 or -1 all give false.
     */
    private boolean queryBoolean(QueryType queryType, String ...args) {
        return queryInt(queryType, args) == 1;
    }

    /**
     * Builds a StoredPosition from the named columns p, e, c and ts of the first row; an empty
     * cursor means no stored position and yields null.
     */
    @Nullable private StoredPosition queryData(QueryType queryType, String ...args) {
        try (Cursor c = query(queryType, args)) {
            checkError(c);
            if (c.moveToFirst()) {
                return new StoredPosition(
                        c.getInt(c.getColumnIndex("p")),
                        c.getInt(c.getColumnIndex("e")),
                        c.getInt(c.getColumnIndex("c")),
                        c.getLong(c.getColumnIndex("ts"))
                );
            } else {
                return null;
            }
        }
    }

    /**
     * Errors arrive as a row with the columns error, message and stacktrace. Example: error
     * "IOException", message "denied" and stacktrace "at x" give the message "IOException
     * (denied\nat x)", and the error type is passed to the exception as well.
     */
    private void checkError(Cursor cursor) {
        if (cursor == null) {
            throw new TypedException(null, "NULL cursor");
        }
        // No error column means a normal result, and the cursor is left unmoved.
        int errorIndex = cursor.getColumnIndex("error");
        if (errorIndex == -1) {
            return;
        }
        cursor.moveToFirst();
        String errorType = cursor.getString(errorIndex);
        String errorMessage = cursor.getString(cursor.getColumnIndex("message"));
        String stacktrace = cursor.getString(cursor.getColumnIndex("stacktrace"));
        String finalMessage = errorType + " (" + errorMessage + "\n" + stacktrace + ")";
        throw new TypedException(errorType, finalMessage);
    }

    /**
     * True when the provider reports at least one deleted row.
     */
    public boolean deleteLocalUris() {
        return deleteRows(InvalidationTarget.local_uris) != 0;
    }

    /**
     * valueOf throws when the returned string is not a BuildStatus name.
     */
    public BuildStatus getStatus() {
        return BuildStatus.valueOf(queryString(QueryType.status));
    }

    /**
     * A null position is ignored silently. Otherwise five arguments are sent in order: book id,
     * paragraph, element and char index, then the timestamp.
     */
    public void storePosition(long bookId, StoredPosition position) {
        if (position != null)
            updateRows(WriteCommand.store_position, String.valueOf(bookId), String.valueOf(position.position.getParagraphIndex()), String.valueOf(
                    position.position.getElementIndex()), String.valueOf(position.position.getCharIndex()), String.valueOf(position.timestamp));
    }

    public void deleteBooklabelByUuid(String uuid) {
        deleteRows(InvalidationTarget.booklabel_by_uuid, uuid);
    }

    /**
     * Unlike storePosition, the argument layout comes from PositionRecords.toRow; returns true
     * when at least one row changed.
     */
    public boolean storePositionWithData(long bookId, StoredPosition position) {
        return updateRows(WriteCommand.store_position_with_data, PositionRecords.toRow(bookId, position)) > 0;
    }

    public void deleteBookmark(Bookmark position) {
        deleteRows(InvalidationTarget.bookmark, BookSerializer.serializeBookmark(position));
    }

    public List<String> listDeletedBooklabelUuids(int sinceVersion, int limit) {
        return queryStringList(QueryType.list_deleted_booklabel_uuids, String.valueOf(sinceVersion), String.valueOf(limit));
    }

    public List<String> listDeletedBookmarkUids() {
        return queryStringList(QueryType.list_deleted_bookmark_uids);
    }

    /**
     * The serialized bookmark goes ahead of progress and raw JSON; returns true when the provider
     * updated a row.
     */
    public boolean enrichBookmarkPosition(Bookmark bookmark, String progress, String rawJson) {
        return updateRows(WriteCommand.enrich_bookmark_position,
                BookSerializer.serializeBookmark(bookmark), progress, rawJson) > 0;
    }

    /**
     * Book uid, title and at least one author are required; without them the call returns 0 and
     * the provider is never asked.
     */
    public int syncCloudBook(String bookUid, String encoding, String language, long fileSize,
            String title, String fileFormat, String hash, String locator, String rawJson,
            List<String> authors, List<String> titles, List<String> languages,
            List<String[]> positions) {
        if (bookUid == null || bookUid.length() == 0 || title == null || title.length() == 0
                || authors == null || authors.isEmpty()) {
            return 0;
        }
        // Arguments form one flat array: nine fixed fields, then each list as a count followed by
        // its items. Example: authors [A, B], no titles, languages [en] and one position [p1, t1]
        // give the fixed nine, then 2, A, B, 0, 1, en, 1, p1, t1, eighteen strings in all. Null
        // optional strings are sent as empty strings.
        final ArrayList<String> args = new ArrayList<>();
        args.add(bookUid);
        args.add(encoding == null ? "" : encoding);
        args.add(language == null ? "" : language);
        args.add(String.valueOf(fileSize));
        args.add(title);
        args.add(fileFormat == null ? "" : fileFormat);
        args.add(hash == null ? "" : hash);
        args.add(locator == null ? "" : locator);
        args.add(rawJson == null ? "" : rawJson);
        args.add(String.valueOf(authors.size()));
        args.addAll(authors);
        args.add(String.valueOf(titles == null ? 0 : titles.size()));
        if (titles != null) {
            args.addAll(titles);
        }
        args.add(String.valueOf(languages == null ? 0 : languages.size()));
        if (languages != null) {
            args.addAll(languages);
        }
        args.add(String.valueOf(positions == null ? 0 : positions.size()));
        if (positions != null) {
            // Each position adds exactly two entries, so the count matches the items that follow.
            // A null array, a short array or a null element contributes empty strings.
            for (String[] position : positions) {
                args.add(position == null || position.length <= 0 || position[0] == null ? "" : position[0]);
                args.add(position == null || position.length <= 1 || position[1] == null ? "" : position[1]);
            }
        }
        // Goes through queryInt, so a provider error throws TypedException instead of returning 0.
        return queryInt(QueryType.sync_cloud_book, args.toArray(new String[0]));
    }

    public boolean enrichPosition(long bookId, StoredPosition position, String rawJson) {
        // Arrays.copyOf pads with nulls or truncates to eight entries, so rawJson always sits in
        // slot 7 whatever length toRow returns.
        final String[] args = Arrays.copyOf(PositionRecords.toRow(bookId, position), 8);
        args[7] = rawJson;
        return updateRows(WriteCommand.enrich_position, args) > 0;
    }

    @Nullable public Book getBookByFile(UriFile file) {
        return queryBook(QueryType.book_by_file, file.uri.toString());
    }

    /**
     * The label uuids are passed directly as the selection arguments.
     */
    @NonNull public List listTags(String[] labelUuids) {
        return queryTagList(QueryType.list_tags, labelUuids);
    }

    @Nullable public Book getBookByHash(String bookHash) {
        return queryBook(QueryType.book_by_hash, bookHash);
    }

    /**
     * Without a source type or candidates nothing is queried. Every candidate is then returned as
     * unknown in a new list, and a null candidate list yields an empty list.
     */
    @NonNull public List<String> listUnknownCloudHashes(String sourceType, List<String> candidateHashes) {
        if (sourceType == null || sourceType.length() == 0
                || candidateHashes == null || candidateHashes.isEmpty()) {
            if (candidateHashes == null) {
                return Collections.emptyList();
            }
            return new ArrayList<>(candidateHashes);
        }
        // The source type goes first, followed by every candidate hash.
        final ArrayList<String> args = new ArrayList<>(candidateHashes.size() + 1);
        args.add(sourceType);
        args.addAll(candidateHashes);
        return queryStringList(QueryType.list_unknown_cloud_hashes, args.toArray(new String[0]));
    }

    @Nullable public Book getBookById(long bookId) {
        return queryBook(QueryType.book_by_id, String.valueOf(bookId));
    }

    /**
     * Reads the cursor itself instead of using checkError, so the specific error names below can
     * map to their own exceptions.
     */
    @Nullable public Book getBookByUri(Uri uri) {
        try (Cursor c = query(QueryType.book_by_uri, String.valueOf(uri))) {
            // A null cursor makes this call throw NullPointerException, which the Throwable clause
            // turns into null.
            c.moveToFirst();
            final int errorColumnIndex = c.getColumnIndex("error");
            if (errorColumnIndex >= 0) {
                // The error value is compared with simple class names. An error row named
                // BookFormatException or BookNotOpenableException is thrown as that type with its
                // message, and any other error row gives null.
                if (BookFormatException.class.getSimpleName().equals(c.getString(errorColumnIndex))) {
                    throw new BookFormatException(c.getString(c.getColumnIndex("message")));
                }
                if (BookNotOpenableException.class.getSimpleName().equals(c.getString(errorColumnIndex))) {
                    throw new BookNotOpenableException(c.getString(c.getColumnIndex("message")));
                }
                return null;
            }
            return BookSerializer.deserialize(c.getString(0));
        } catch (final BookException e) {
            throw e;
        } catch (Throwable t) {
            return null;
        }
    }

    @Nullable public String getOption(Book book, String name) {
        return queryString(QueryType.option_for_book, BookSerializer.serialize(book), name);
    }

    /**
     * A null pattern or last author is sent as empty strings. The last author supplies two
     * arguments after the limit: its sort key, then its name.
     */
    @NonNull public List<Author> listVisibleAuthors(String pattern, int limit, Author lastAuthor) {
        return queryAuthors(QueryType.list_visible_authors,
                pattern == null ? "" : pattern,
                String.valueOf(limit),
                lastAuthor == null ? "" : lastAuthor.sortKey,
                lastAuthor == null ? "" : lastAuthor.name);
    }

    public int getDefaultHighlightingStyleId() {
        return queryInt(QueryType.default_highlighting_style_id);
    }

    /**
     * Delegates with offset 0.
     */
    public List<Book> listRecentlyAddedBooks(String pattern, int limit) {
        return listVisibleBooksRecentlyAdded(pattern, limit, 0);
    }


    @Nullable public String getDescription(Book book) {
        return queryString(QueryType.description, BookSerializer.serialize(book));
    }

    /**
     * A null title pattern is sent as an empty string; limit and offset go as decimal strings.
     */
    @NonNull public List<Book> listVisibleBooksRecentlyAdded(String titlePattern, int limit, int offset) {
        return BookSerializer.deserializeBooks(queryStringList(QueryType.list_visible_books_recently_added, titlePattern == null ? "" : titlePattern, String.valueOf(limit), String.valueOf(offset)));
    }

    @Nullable public HighlightingStyle getHighlightingStyle(int styleId) {
        return queryHighlightingStyle(QueryType.highlighting_style_by_id, String.valueOf(styleId));
    }


    /**
     * Delegates to listVisibleBooksRecentlyOpened with offset 0.
     */
    public List<Book> listRecentlyOpenedBooks(String pattern, int limit) {
        return listVisibleBooksRecentlyOpened(pattern, limit, 0);
    }

    @Nullable public Book getRecentlyOpenedBook(int index) {
        return queryBook(QueryType.book_recently_opened_by_index, String.valueOf(index));
    }

    @NonNull public List<Book> listVisibleBooksRecentlyOpened(String titlePattern, int limit, int offset) {
        return BookSerializer.deserializeBooks(queryStringList(QueryType.list_visible_books_recently_opened, titlePattern == null ? "" : titlePattern, String.valueOf(limit), String.valueOf(offset)));
    }

    /**
     * Returns null when no row exists; an error row throws TypedException.
     */
    public StoredPosition getStoredPosition(long bookId) {
        return queryData(QueryType.stored_position, String.valueOf(bookId));
    }

    @NonNull public List<String> listVisibleSeries(String titlePattern, int limit, String lastSeries) {
        return queryStringList(QueryType.list_visible_series, titlePattern == null ? "" : titlePattern, String.valueOf(limit), lastSeries == null ? "" : lastSeries);
    }

    /**
     * PositionRecords.fromCursor is called only when a first row exists; an empty cursor gives
     * null.
     */
    @Nullable public StoredPosition getStoredPositionWithData(long bookId) {
        try (Cursor c = query(QueryType.stored_position_with_data, String.valueOf(bookId))) {
            checkError(c);
            return c.moveToFirst() ? PositionRecords.fromCursor(c) : null;
        }
    }

    public boolean hasBooksForQuery(BookMatcher matcher) {
        return queryBoolean(QueryType.has_books_for_query, BookSerializer.serializeBookQuery(BookQuery.create(matcher, 1)));
    }

    public boolean hasCloudUri(Book book, String sourceType) {
        // Returns false without asking the provider for a null book or a null or empty source
        // type.
        return book != null && sourceType != null && sourceType.length() > 0 && queryBoolean(QueryType.has_cloud_uri, BookSerializer.serialize(book), sourceType);
    }

    public boolean hasVisibleSeries(String series) {
        return queryBoolean(QueryType.has_visible_series, series == null ? "" : series);
    }

    @NonNull public List<HighlightingStyle> listHighlightingStyles() {
        return BookSerializer.deserializeHighlightingStyles(queryStringList(QueryType.list_highlighting_styles));
    }

    public boolean isHyperlinkVisited(Book book, String link) {
        return queryBoolean(QueryType.is_hyperlink_visited, BookSerializer.serialize(book), link);
    }

    @NonNull public List<String> listLabels() {
        return queryStringList(QueryType.list_labels);
    }

    public void markHyperlinkAsVisited(Book book, String link) {
        updateRows(WriteCommand.mark_hyperlink_as_visited, BookSerializer.serialize(book), link);
    }

    /**
     * Returns false for a null position without a provider call, and otherwise true only when a
     * row was updated. It reads the index fields directly where storePosition uses getters, but it
     * sends the same five values.
     */
    public boolean mergeSyncedPosition(long bookId, StoredPosition position) {
        return position != null
                && updateRows(WriteCommand.merge_synced_position,
                        String.valueOf(bookId),
                        String.valueOf(position.position.paragraphIndex),
                        String.valueOf(position.position.elementIndex),
                        String.valueOf(position.position.charIndex),
                        String.valueOf(position.timestamp)) > 0;
    }

    /**
     * A null uri gives null without a query.
     */
    public String getMimeForUri(Uri uri) {
        return uri != null ? queryString(QueryType.mime_for_uri, uri.toString()) : null;
    }

    public String getMimeForFile(UriFile file) {
        return queryString(QueryType.mime_for_file, file.uri.toString());
    }
    /**
     * A null or empty source type gives an empty list with no query.
     */
    @NonNull public List<Book> listNonCloudBooks(String sourceType) {
        if (sourceType == null || sourceType.length() == 0) {
            return Collections.emptyList();
        }
        return BookSerializer.deserializeBooks(queryStringList(QueryType.list_non_cloud_books, sourceType));
    }

    /**
     * uuids must be non-null; each uuid becomes one selection argument.
     */
    public void purgeBooklabels(List<String> uuids) {
        deleteRows(InvalidationTarget.purge_booklabels, uuids.toArray(new String[uuids.size()]));
    }

    /**
     * Returns the book unchanged when inputs are missing, and otherwise the provider's updated
     * book, or null on any failure through queryBook. Only a null coverType is rejected, so an
     * empty one is accepted, which addBookCoverInfo relies on.
     */
    public Book addBookCover(Book book, String coverType, String uri, String coverHash) {
        if (book == null || coverType == null || uri == null || uri.length() == 0) {
            return book;
        }
        return queryBook(QueryType.add_book_cover_uri,
                String.valueOf(book.getId()),
                coverType,
                uri,
                coverHash == null ? "" : coverHash);
    }

    public void purgeBookmarks(List<String> uids) {
        deleteRows(InvalidationTarget.purge_bookmarks, uids.toArray(new String[uids.size()]));
    }

    /**
     * Only the source type is required; a null locator is sent as an empty string.
     */
    public Book addBookUri(Book book, String sourceType, String locator) {
        if (book == null || sourceType == null || sourceType.length() == 0) {
            return book;
        }
        return queryBook(QueryType.add_book_uri,
                String.valueOf(book.getId()),
                sourceType,
                locator == null ? "" : locator);
    }

    /**
     * Delegates with an empty cover type and no hash; a null cover returns the book untouched.
     */
    public Book addBookCoverInfo(Book book, OpdsCoverUri cover) {
        if (cover == null) {
            return book;
        }
        return addBookCover(book, "", cover.toUri().toString(), null);
    }

    /**
     * The flag is sent as "true" or "false" after the serialized book.
     */
    public void removeBook(Book book, boolean flag) {
        deleteRows(InvalidationTarget.book,
                BookSerializer.serialize(book), String.valueOf(flag));
    }

    /**
     * Source type and locator must both be non-empty, or the book comes back unchanged; raw JSON
     * is optional.
     */
    public Book addCloudUri(Book book, String sourceType, String locator, String rawJson) {
        if (book == null || sourceType == null || sourceType.length() == 0
                || locator == null || locator.length() == 0) {
            return book;
        }
        return queryBook(QueryType.add_cloud_uri,
                String.valueOf(book.getId()),
                sourceType,
                locator,
                rawJson == null ? "" : rawJson);
    }

    /**
     * Unlike addBookCover, an empty cover type is rejected here as well.
     */
    public Book removeBookCoverUris(Book book, String coverType) {
        if (book == null || coverType == null || coverType.length() == 0) {
            return book;
        }
        return queryBook(QueryType.remove_book_cover_uris,
                String.valueOf(book.getId()),
                coverType);
    }

    public void addBookToRecentlyOpened(Book book) {
        updateRows(WriteCommand.add_book_to_recently_opened, BookSerializer.serialize(book));
    }

    public Book removeCloudUris(Book book, String sourceType) {
        if (book == null || sourceType == null || sourceType.length() == 0) {
            return book;
        }
        return queryBook(QueryType.remove_cloud_uris,
                String.valueOf(book.getId()),
                sourceType);
    }

    public void removeBookFromRecentlyOpened(Book book) {
        deleteRows(InvalidationTarget.book_from_recently_opened, BookSerializer.serialize(book));
    }

    @NonNull public List<Author> listAuthors(String[] labelUuids) {
        return queryAuthors(QueryType.list_authors, labelUuids);
    }

    public void deleteLocalBookFiles(Book book) {
        deleteRows(InvalidationTarget.local_book_files, BookSerializer.serialize(book));
    }

    /**
     * String.valueOf sends the enum name, or "null" when scanMode is null.
     */
    public void rescan(UriFile directory, ScanOption scanMode) {
        updateRows(WriteCommand.rescan, directory.uri.toString(), String.valueOf(scanMode));
    }

    /**
     * An empty sourceType is allowed, and listBookCovers sends exactly that. Strings that
     * Uri.parse rejects are dropped, so the result may be shorter than the provider's list.
     */
    @NonNull public List<Uri> getBookCoverUris(Book book, String sourceType) {
        if (book == null || sourceType == null) {
            return Collections.emptyList();
        }
        final List<String> uris = queryStringList(QueryType.book_cover_uris,
                BookSerializer.serialize(book), sourceType);
        final List<Uri> result = new ArrayList<>(uris.size());
        for (String uri : uris) {
            try {
                result.add(Uri.parse(uri));
            } catch (Throwable ignored) {
            }
        }
        return result;
    }

    /**
     * Reads the metainfo of the book again from its first file and stores it; returns the stored
     * book, or null when the book has no file.
     */
    public Book resolveBook(Book book) {
        final List<UriFile> files = book.files(context);
        if (files.isEmpty()) {
            return null;
        }
        // resolve_conflict with LinkExistingAndUpdateMetainfo does the re-read and store. The book
        // is then fetched again by id, so a failed fetch also gives null.
        resolveConflict(book, files.get(0), BookAction.LinkExistingAndUpdateMetainfo);
        return getBookById(book.getId());
    }

    public void resolveConflict(Book book, UriFile file, BookAction action) {
        updateRows(WriteCommand.resolve_conflict, BookSerializer.serialize(book), file.uri.toString(),
                action.name());
    }

    public List<Bookmark> listBookmarksForQuery(BookmarkQuery query) {
        return BookSerializer.deserializeBookmarks(queryStringList(QueryType.list_bookmarks_for_query, BookSerializer.serializeBookmarkQuery(query)));
    }

    /**
     * Two saved books, meaning both ids differ from -1, match only by id, even if their hashes
     * agree. Otherwise any common hash or any common LCP identity is enough. Example: ids 5 and -1
     * sharing hash h give true through the hash loop.
     */
    public boolean isSameBook(Book first, Book second) {
        if (first == second) {
            return true;
        }
        if (first == null || second == null) {
            return false;
        }
        final long firstId = first.getId();
        final long secondId = second.getId();
        if (firstId != -1 && secondId != -1) {
            return firstId == secondId;
        }

        List<String> firstHashes = first.hashes();
        List<String> secondHashes = second.hashes();

        // Pairwise comparison, so the cost grows with the product of the two hash counts.
        for (String md5one : firstHashes) {
            for (String md5two : secondHashes) {
                if (md5one.equals(md5two)) {
                    return true;
                }
            }
        }

        for (LcpIdentity lcp : first.lcpIdentities()) {
            if (second.lcpIdentities().contains(lcp)) {
                return true;
            }
        }

        return false;
    }

    public List<Bookmark> listBookmarksWithPositions(BookmarkQuery query) {
        return BookSerializer.deserializeBookmarks(queryStringList(QueryType.list_bookmarks_with_positions, BookSerializer.serializeBookmarkQuery(query)));
    }

    /**
     * An annotation without text is skipped, and a missing MIME type is sent as text/plain.
     */
    public void saveBookAnnotation(Book book, BookAnnotation annotation) {
        if (book == null || annotation == null || annotation.getText() == null
                || annotation.getText().length() == 0) {
            return;
        }
        updateRows(WriteCommand.save_book_annotation, BookSerializer.serialize(book),
                annotation.getText(),
                annotation.getMimeType() != null ? annotation.getMimeType() : "text/plain");
    }

    public List<Book> listBooksForQuery(BookQuery query) {
        return BookSerializer.deserializeBooks(queryStringList(QueryType.list_books_for_query, BookSerializer.serializeBookQuery(query)));
    }

    /**
     * Returns the provider's stored book, or null when the call fails.
     */
    public Book saveBook(Book book) {
        return queryBook(QueryType.save_book, BookSerializer.serialize(book));
    }

    /**
     * No query is made for a null or empty hash list.
     */
    public List<Book> listBooksByHashes(List<String> hashes) {
        if (hashes == null || hashes.isEmpty()) {
            return Collections.emptyList();
        }
        return BookSerializer.deserializeBooks(queryStringList(
                QueryType.list_books_by_hashes,
                hashes.toArray(new String[hashes.size()])));
    }

    /**
     * The passed bookmark is updated in place from the provider's returned copy, so the caller's
     * object takes on the stored values.
     */
    public void saveBookmark(Bookmark bookmark) {
        bookmark.update(BookSerializer.deserializeBookmark(queryString(QueryType.save_bookmark_and_return, BookSerializer.serializeBookmark(bookmark))));
    }

    public int getBooksCount() {
        return queryInt(QueryType.books_count);
    }

    public void saveHighlightingStyle(HighlightingStyle style) {
        updateRows(WriteCommand.save_highlighting_style, BookSerializer.serializeHighlightingStyle(style));
    }

    public List<String> listSeries() {
        return queryStringList(QueryType.list_series);
    }

    /**
     * deleteFromDisk is sent as "true" or "false".
     */
    public boolean canRemoveBook(Book book, boolean deleteFromDisk) {
        return queryBoolean(QueryType.can_remove_book,
                BookSerializer.serialize(book), String.valueOf(deleteFromDisk));
    }

    public void setOptionForBook(Book book, String name, String value) {
        updateRows(WriteCommand.set_option_for_book, BookSerializer.serialize(book), name, value);
    }

    /**
     * Passes an empty source type to getBookCoverUris.
     */
    public List<Uri> listBookCovers(Book book) {
        return getBookCoverUris(book, "");
    }

    public void setDefaultHighlightingStyleId(int id) {
        updateRows(WriteCommand.set_default_highlighting_style_id, String.valueOf(id));
    }

    /**
     * rescan sends the option by its name.
     */
    public enum ScanOption {
        scan, useBookArchiveHeuristic, skip
    }

    /**
     * This class's receiver routes the LIBRARY_BUILD intent carrying scanProcessed to
     * fireBuildProgress rather than fireBuildEvent.
     */
    public void broadcastScanProgress(int processed, int total) {
        context.sendBroadcast(BroadcastAction.LIBRARY_BUILD.newIntent(context)
                .putExtra("scanProcessed", processed)
                .putExtra("scanTotal", total));
    }

}
