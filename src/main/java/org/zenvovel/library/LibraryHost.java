package org.zenvovel.library;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import app.files.UriHelper;
import app.util.Range;

import position.StoredPosition;
import position.TextPosition;

import org.zenvovel.book.AbstractBook;
import org.zenvovel.book.Author;
import org.zenvovel.book.BookAnnotation;
import org.zenvovel.book.BookDatabase;
import org.zenvovel.book.BookLabel;
import org.zenvovel.book.BookMatcher;
import org.zenvovel.book.BookQuery;
import org.zenvovel.book.Bookmark;
import org.zenvovel.book.BookmarkQuery;
import org.zenvovel.book.EditableBook;
import org.zenvovel.book.HighlightingStyle;
import org.zenvovel.book.LcpIdentity;
import org.zenvovel.book.SeriesEntry;
import org.zenvovel.book.Tag;
import org.zenvovel.filesystem.UriFile;
import org.zenvovel.format.FormatDetector;

/**
 * The library's storage: an SQLite database ("library.db") in the app's database folder, behind
 * the library provider. All values go into the statements as parameters.
 */
final class LibraryHost extends BookDatabase {
	private static final int VERSION = 1;

	private final Context context;
	private final SQLiteOpenHelper helper;
	private final Set<Uri> lockedFiles = new HashSet<>();

	LibraryHost(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		helper = new SQLiteOpenHelper(this.context, "library.db", null, VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				createTables(db);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	private static void createTables(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE Books (book_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, language TEXT, encoding TEXT, progress_numerator INTEGER, progress_denominator INTEGER)");
		db.execSQL("CREATE TABLE BookUri (book_id INTEGER NOT NULL, uri TEXT NOT NULL UNIQUE)");
		db.execSQL("CREATE TABLE BookHash (book_id INTEGER NOT NULL, hash TEXT NOT NULL, PRIMARY KEY (book_id, hash))");
		db.execSQL("CREATE INDEX BookHashIndex ON BookHash (hash)");
		db.execSQL("CREATE TABLE BookLcpIdentity (book_id INTEGER NOT NULL, provider TEXT NOT NULL, identity_key TEXT NOT NULL, PRIMARY KEY (book_id, provider, identity_key))");
		db.execSQL("CREATE TABLE BookAuthor (book_id INTEGER NOT NULL, author_index INTEGER NOT NULL, name TEXT NOT NULL, sort_key TEXT NOT NULL)");
		db.execSQL("CREATE TABLE BookTag (book_id INTEGER NOT NULL, tag_index INTEGER NOT NULL, path TEXT NOT NULL)");
		db.execSQL("CREATE TABLE BookSeries (book_id INTEGER NOT NULL, series_index INTEGER NOT NULL, title TEXT NOT NULL, book_index TEXT)");
		db.execSQL("CREATE TABLE BookLabel (book_id INTEGER NOT NULL, uuid TEXT NOT NULL, name TEXT NOT NULL, PRIMARY KEY (book_id, uuid))");
		db.execSQL("CREATE TABLE DeletedBookLabel (version INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT NOT NULL UNIQUE)");
		db.execSQL("CREATE TABLE BookHistory (book_id INTEGER NOT NULL, kind INTEGER NOT NULL, timestamp INTEGER NOT NULL, PRIMARY KEY (book_id, kind))");
		db.execSQL("CREATE TABLE BookOption (book_id INTEGER NOT NULL, name TEXT NOT NULL, value TEXT, PRIMARY KEY (book_id, name))");
		db.execSQL("CREATE TABLE VisitedLink (book_id INTEGER NOT NULL, link TEXT NOT NULL, PRIMARY KEY (book_id, link))");
		db.execSQL("CREATE TABLE Annotation (book_id INTEGER PRIMARY KEY, text TEXT NOT NULL, mime TEXT)");
		db.execSQL("CREATE TABLE CloudUri (book_id INTEGER NOT NULL, uri_key TEXT NOT NULL, uri TEXT NOT NULL, data TEXT, PRIMARY KEY (book_id, uri_key, uri))");
		db.execSQL("CREATE TABLE CoverUri (book_id INTEGER NOT NULL, type TEXT NOT NULL, uri TEXT NOT NULL, hash TEXT, PRIMARY KEY (book_id, type, uri))");
		db.execSQL("CREATE TABLE FileInfo (uri TEXT PRIMARY KEY, size INTEGER NOT NULL, modified INTEGER NOT NULL, mime TEXT)");
		db.execSQL("CREATE TABLE BookPosition (book_id INTEGER PRIMARY KEY, paragraph INTEGER, element INTEGER, character INTEGER, timestamp INTEGER NOT NULL, position_json TEXT)");
		db.execSQL("CREATE TABLE Bookmark (bookmark_id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT NOT NULL UNIQUE, version_uid TEXT, book_id INTEGER NOT NULL, book_title TEXT, bookmark_text TEXT, original_text TEXT, creation_time INTEGER NOT NULL, modification_time INTEGER, access_time INTEGER, model_id TEXT, start_paragraph INTEGER, start_element INTEGER, start_character INTEGER, end_paragraph INTEGER, end_element INTEGER, end_character INTEGER, style_id INTEGER NOT NULL, visible INTEGER NOT NULL, data TEXT, progress TEXT, selection_start TEXT, selection_end TEXT, selection_word_aligned INTEGER)");
		db.execSQL("CREATE TABLE DeletedBookmark (uid TEXT PRIMARY KEY)");
		db.execSQL("CREATE TABLE HighlightingStyle (style_id INTEGER PRIMARY KEY, timestamp INTEGER NOT NULL, name TEXT, background INTEGER NOT NULL, foreground INTEGER NOT NULL, deleted INTEGER NOT NULL)");
		db.execSQL("CREATE TABLE Options (name TEXT PRIMARY KEY, value TEXT)");
	}

	private SQLiteDatabase db() {
		return helper.getWritableDatabase();
	}

	/**
	 * Every (book id, file URI) pair of the library.
	 */
	List<LibraryRepository.BookUriKey> listBooks() {
		final ArrayList<LibraryRepository.BookUriKey> keys = new ArrayList<>();
		try (Cursor cursor = db().rawQuery("SELECT book_id, uri FROM BookUri ORDER BY rowid", null)) {
			while (cursor.moveToNext()) {
				keys.add(new LibraryRepository.BookUriKey(cursor.getLong(0), Uri.parse(cursor.getString(1))));
			}
		}
		return keys;
	}

	/**
	 * Closes the database; the next call opens it again.
	 */
	void closeAll() {
		helper.close();
	}

	private static String[] args(Object... values) {
		final String[] strings = new String[values.length];
		for (int i = 0; i < values.length; ++i) {
			strings[i] = values[i] != null ? String.valueOf(values[i]) : null;
		}
		return strings;
	}

	private List<String> strings(String sql, Object... values) {
		final ArrayList<String> list = new ArrayList<>();
		try (Cursor cursor = db().rawQuery(sql, args(values))) {
			while (cursor.moveToNext()) {
				list.add(cursor.getString(0));
			}
		}
		return list;
	}

	private List<Long> longs(String sql, Object... values) {
		final ArrayList<Long> list = new ArrayList<>();
		try (Cursor cursor = db().rawQuery(sql, args(values))) {
			while (cursor.moveToNext()) {
				list.add(cursor.getLong(0));
			}
		}
		return list;
	}

	private String string(String sql, Object... values) {
		try (Cursor cursor = db().rawQuery(sql, args(values))) {
			return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : null;
		}
	}

	private Long number(String sql, Object... values) {
		try (Cursor cursor = db().rawQuery(sql, args(values))) {
			return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : null;
		}
	}

	// ---- books

	@Override
	protected synchronized Long insertBook(EditableBook book, long timestamp) {
		final SQLiteDatabase db = db();
		db.beginTransaction();
		try {
			final long id = db.insert("Books", null, bookValues(book));
			if (id == -1) {
				return null;
			}
			writeLists(db, id, book);
			final ContentValues history = new ContentValues();
			history.put("book_id", id);
			history.put("kind", 0);
			history.put("timestamp", timestamp);
			db.insertWithOnConflict("BookHistory", null, history, SQLiteDatabase.CONFLICT_REPLACE);
			db.setTransactionSuccessful();
			return id;
		} finally {
			db.endTransaction();
		}
	}

	@Override
	protected synchronized void updateBook(EditableBook book) {
		final long id = book.getId();
		final SQLiteDatabase db = db();
		db.beginTransaction();
		try {
			db.update("Books", bookValues(book), "book_id = ?", args(id));
			// labels taken off the book are recorded for sync
			final Set<String> kept = new HashSet<>();
			for (BookLabel label : book.labels()) {
				kept.add(label.uuid);
			}
			for (String uuid : strings("SELECT uuid FROM BookLabel WHERE book_id = ?", id)) {
				if (!kept.contains(uuid)) {
					recordDeletedLabel(db, uuid);
				}
			}
			for (String table : new String[]{"BookUri", "BookHash", "BookLcpIdentity", "BookAuthor", "BookTag", "BookSeries", "BookLabel"}) {
				db.delete(table, "book_id = ?", args(id));
			}
			writeLists(db, id, book);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private static ContentValues bookValues(AbstractBook book) {
		final ContentValues values = new ContentValues();
		values.put("title", book.getTitle());
		values.put("language", book.getLanguage());
		values.put("encoding", book.getEncoding());
		final Range progress = book.getProgress();
		values.put("progress_numerator", progress != null ? progress.numerator : null);
		values.put("progress_denominator", progress != null ? progress.denominator : null);
		return values;
	}

	private static void recordDeletedLabel(SQLiteDatabase db, String uuid) {
		final ContentValues values = new ContentValues();
		values.put("uuid", uuid);
		db.insertWithOnConflict("DeletedBookLabel", null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	/**
	 * Writes the book's lists. Cloud URIs stay in CloudUri, so they are not written as files.
	 */
	private void writeLists(SQLiteDatabase db, long id, AbstractBook book) {
		final Set<String> cloudUris = new HashSet<>(stringsIn(db, "SELECT uri FROM CloudUri WHERE book_id = ?", id));
		for (Uri uri : book.uris()) {
			final String uriString = uri.toString();
			if (cloudUris.contains(uriString)) {
				continue;
			}
			// a URI belongs to one book only
			db.delete("BookUri", "uri = ?", args(uriString));
			final ContentValues values = new ContentValues();
			values.put("book_id", id);
			values.put("uri", uriString);
			db.insert("BookUri", null, values);
		}
		for (String hash : book.hashes()) {
			final ContentValues values = new ContentValues();
			values.put("book_id", id);
			values.put("hash", hash);
			db.insertWithOnConflict("BookHash", null, values, SQLiteDatabase.CONFLICT_IGNORE);
		}
		for (LcpIdentity identity : book.lcpIdentities()) {
			final ContentValues values = new ContentValues();
			values.put("book_id", id);
			values.put("provider", identity.provider);
			values.put("identity_key", identity.key);
			db.insertWithOnConflict("BookLcpIdentity", null, values, SQLiteDatabase.CONFLICT_IGNORE);
		}
		int index = 0;
		for (Author author : book.authors()) {
			final ContentValues values = new ContentValues();
			values.put("book_id", id);
			values.put("author_index", index++);
			values.put("name", author.name);
			values.put("sort_key", author.sortKey);
			db.insert("BookAuthor", null, values);
		}
		index = 0;
		for (Tag tag : book.tags()) {
			final ContentValues values = new ContentValues();
			values.put("book_id", id);
			values.put("tag_index", index++);
			values.put("path", tag.join("\u0000"));
			db.insert("BookTag", null, values);
		}
		index = 0;
		for (SeriesEntry entry : book.series()) {
			final ContentValues values = new ContentValues();
			values.put("book_id", id);
			values.put("series_index", index++);
			values.put("title", entry.series.getTitle());
			values.put("book_index", entry.index != null ? entry.index.toPlainString() : null);
			db.insert("BookSeries", null, values);
		}
		for (BookLabel label : book.labels()) {
			final ContentValues values = new ContentValues();
			values.put("book_id", id);
			values.put("uuid", label.uuid);
			values.put("name", label.name);
			db.insertWithOnConflict("BookLabel", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	private static List<String> stringsIn(SQLiteDatabase db, String sql, Object... values) {
		final ArrayList<String> list = new ArrayList<>();
		try (Cursor cursor = db.rawQuery(sql, args(values))) {
			while (cursor.moveToNext()) {
				list.add(cursor.getString(0));
			}
		}
		return list;
	}

	@Override
	protected synchronized void deleteBook(long bookId) {
		final SQLiteDatabase db = db();
		db.beginTransaction();
		try {
			for (String uuid : strings("SELECT uuid FROM BookLabel WHERE book_id = ?", bookId)) {
				recordDeletedLabel(db, uuid);
			}
			for (String table : new String[]{"Books", "BookUri", "BookHash", "BookLcpIdentity", "BookAuthor", "BookTag", "BookSeries", "BookLabel", "BookHistory", "BookOption", "VisitedLink", "Annotation", "CloudUri", "CoverUri", "BookPosition"}) {
				db.delete(table, "book_id = ?", args(bookId));
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	@Override
	protected EditableBook getBookById(long bookId) {
		final String title;
		final String language;
		final String encoding;
		final Range progress;
		try (Cursor cursor = db().rawQuery("SELECT title, language, encoding, progress_numerator, progress_denominator FROM Books WHERE book_id = ?", args(bookId))) {
			if (!cursor.moveToFirst()) {
				return null;
			}
			title = cursor.getString(0);
			language = cursor.getString(1);
			encoding = cursor.getString(2);
			progress = cursor.isNull(3) || cursor.isNull(4) ? null : Range.of(cursor.getLong(3), cursor.getLong(4));
		}
		final ArrayList<Author> authors = new ArrayList<>();
		try (Cursor cursor = db().rawQuery("SELECT name, sort_key FROM BookAuthor WHERE book_id = ? ORDER BY author_index", args(bookId))) {
			while (cursor.moveToNext()) {
				authors.add(new Author(cursor.getString(0), cursor.getString(1)));
			}
		}
		final ArrayList<Tag> tags = new ArrayList<>();
		for (String path : strings("SELECT path FROM BookTag WHERE book_id = ? ORDER BY tag_index", bookId)) {
			final Tag tag = Tag.of(path.split("\u0000"));
			if (tag != null && !tags.contains(tag)) {
				tags.add(tag);
			}
		}
		final ArrayList<BookLabel> labels = new ArrayList<>();
		try (Cursor cursor = db().rawQuery("SELECT uuid, name FROM BookLabel WHERE book_id = ? ORDER BY rowid", args(bookId))) {
			while (cursor.moveToNext()) {
				labels.add(new BookLabel(cursor.getString(0), cursor.getString(1)));
			}
		}
		final ArrayList<SeriesEntry> series = new ArrayList<>();
		try (Cursor cursor = db().rawQuery("SELECT title, book_index FROM BookSeries WHERE book_id = ? ORDER BY series_index", args(bookId))) {
			while (cursor.moveToNext()) {
				final SeriesEntry entry = SeriesEntry.create(cursor.getString(0), cursor.getString(1));
				if (entry != null) {
					series.add(entry);
				}
			}
		}
		final ArrayList<Uri> uris = new ArrayList<>();
		for (String uri : strings("SELECT uri FROM BookUri WHERE book_id = ? ORDER BY rowid", bookId)) {
			uris.add(Uri.parse(uri));
		}
		for (String uri : strings("SELECT uri FROM CloudUri WHERE book_id = ? ORDER BY rowid", bookId)) {
			final Uri cloudUri = Uri.parse(uri);
			if (!uris.contains(cloudUri)) {
				uris.add(cloudUri);
			}
		}
		final ArrayList<LcpIdentity> identities = new ArrayList<>();
		try (Cursor cursor = db().rawQuery("SELECT provider, identity_key FROM BookLcpIdentity WHERE book_id = ? ORDER BY rowid", args(bookId))) {
			while (cursor.moveToNext()) {
				identities.add(new LcpIdentity(cursor.getString(0), cursor.getString(1)));
			}
		}
		return new EditableBook(
			bookId, title, language, encoding, authors,
			strings("SELECT hash FROM BookHash WHERE book_id = ? ORDER BY rowid", bookId),
			uris, tags, labels, series, progress, identities
		);
	}

	private List<EditableBook> booksByIds(List<Long> ids) {
		final ArrayList<EditableBook> books = new ArrayList<>(ids.size());
		for (Long id : ids) {
			final EditableBook book = getBookById(id);
			if (book != null) {
				books.add(book);
			}
		}
		return books;
	}

	private EditableBook bookByQuery(String sql, Object... values) {
		final Long id = number(sql, values);
		return id != null ? getBookById(id) : null;
	}

	@Override
	protected EditableBook getBookByUri(Uri uri) {
		return uri != null ? bookByQuery("SELECT book_id FROM BookUri WHERE uri = ?", uri.toString()) : null;
	}

	@Override
	protected EditableBook findBookByHash(String hash) {
		return hash != null ? bookByQuery("SELECT book_id FROM BookHash WHERE hash = ? ORDER BY book_id LIMIT 1", hash) : null;
	}

	@Override
	protected EditableBook findBookByLcpIdentity(LcpIdentity identity) {
		return identity != null ? bookByQuery("SELECT book_id FROM BookLcpIdentity WHERE provider = ? AND identity_key = ? ORDER BY book_id LIMIT 1", identity.provider, identity.key) : null;
	}

	@Override
	protected String getBookHash(Uri uri) {
		return uri != null ? string("SELECT h.hash FROM BookHash h JOIN BookUri u ON u.book_id = h.book_id WHERE u.uri = ? ORDER BY h.rowid LIMIT 1", uri.toString()) : null;
	}

	private List<EditableBook> allBooks() {
		return booksByIds(longs("SELECT book_id FROM Books ORDER BY title COLLATE NOCASE, book_id"));
	}

	/**
	 * The books shown for the account: all when it is empty.
	 */
	private List<EditableBook> visibleBooks(String account) {
		final List<EditableBook> books = allBooks();
		if (account == null || account.length() == 0) {
			return books;
		}
		final BookMatcher matcher = new BookMatcher.AccountMatcher(account);
		final ArrayList<EditableBook> visible = new ArrayList<>();
		for (EditableBook book : books) {
			if (matcher.matches(book)) {
				visible.add(book);
			}
		}
		return visible;
	}

	// ---- setup and files

	@Override
	protected synchronized void runInitialSetup() {
		final Long count = number("SELECT COUNT(*) FROM HighlightingStyle");
		if (count == null || count == 0) {
			final long now = System.currentTimeMillis();
			// yellow, green and blue marker colours, no explicit text colour (-1)
			saveStyle(new HighlightingStyle(1, now, null, 0xFFFFF176L, -1L, false));
			saveStyle(new HighlightingStyle(2, now, null, 0xFFA5D6A7L, -1L, false));
			saveStyle(new HighlightingStyle(3, now, null, 0xFF90CAF9L, -1L, false));
		}
		setOption("initialized", "true");
	}

	@Override
	protected boolean isInitialized() {
		return "true".equals(getOption("initialized"));
	}

	@Override
	protected String getMimeType(UriFile file) {
		if (file == null) {
			return null;
		}
		final long size = file.size();
		final long modified = file.lastModified();
		try (Cursor cursor = db().rawQuery("SELECT size, modified, mime FROM FileInfo WHERE uri = ?", args(file.uri.toString()))) {
			if (cursor.moveToFirst() && cursor.getLong(0) == size && cursor.getLong(1) == modified && !cursor.isNull(2)) {
				return cursor.getString(2);
			}
		}
		final String mime = FormatDetector.instance(context).detectMime(file);
		final ContentValues values = new ContentValues();
		values.put("uri", file.uri.toString());
		values.put("size", size);
		values.put("modified", modified);
		values.put("mime", mime);
		db().insertWithOnConflict("FileInfo", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		return mime;
	}

	@Override
	protected boolean isCached(UriFile file) {
		if (file == null) {
			return false;
		}
		try (Cursor cursor = db().rawQuery("SELECT size, modified FROM FileInfo WHERE uri = ?", args(file.uri.toString()))) {
			return cursor.moveToFirst() && cursor.getLong(0) == file.size() && cursor.getLong(1) == file.lastModified();
		}
	}

	@Override
	protected void clearCache() {
		db().delete("FileInfo", null, null);
	}

	@Override
	protected boolean lockFile(UriFile file) {
		synchronized (lockedFiles) {
			return lockedFiles.add(file.uri);
		}
	}

	@Override
	protected void unlockFile(UriFile file) {
		synchronized (lockedFiles) {
			lockedFiles.remove(file.uri);
		}
	}

	// ---- per-book data

	@Override
	protected Collection<String> loadTags(long bookId) {
		return strings("SELECT link FROM VisitedLink WHERE book_id = ?", bookId);
	}

	@Override
	protected void insertTag(long bookId, String link) {
		final ContentValues values = new ContentValues();
		values.put("book_id", bookId);
		values.put("link", link);
		db().insertWithOnConflict("VisitedLink", null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	@Override
	protected BookAnnotation getDescription(long bookId) {
		try (Cursor cursor = db().rawQuery("SELECT text, mime FROM Annotation WHERE book_id = ?", args(bookId))) {
			return cursor.moveToFirst() ? new BookAnnotation(cursor.getString(0), cursor.getString(1)) : null;
		}
	}

	@Override
	protected void setDescription(long bookId, BookAnnotation annotation) {
		if (annotation == null || annotation.getText() == null) {
			db().delete("Annotation", "book_id = ?", args(bookId));
			return;
		}
		final ContentValues values = new ContentValues();
		values.put("book_id", bookId);
		values.put("text", annotation.getText());
		values.put("mime", annotation.getMimeType());
		db().insertWithOnConflict("Annotation", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	@Override
	protected String getMetainfo(long bookId, String name) {
		return string("SELECT value FROM BookOption WHERE book_id = ? AND name = ?", bookId, name);
	}

	@Override
	protected void setInfo(long bookId, String name, String value) {
		final ContentValues values = new ContentValues();
		values.put("book_id", bookId);
		values.put("name", name);
		values.put("value", value);
		db().insertWithOnConflict("BookOption", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	@Override
	protected boolean hasInfo(long bookId, String name) {
		return number("SELECT COUNT(*) FROM BookOption WHERE book_id = ? AND name = ?", bookId, name) > 0;
	}

	// ---- counts and lists

	@Override
	protected int countBooks() {
		return number("SELECT COUNT(*) FROM Books").intValue();
	}

	@Override
	protected int getBookCount() {
		return number("SELECT COUNT(*) FROM Bookmark WHERE visible = 1").intValue();
	}

	@Override
	protected List getBooksOfQuery(BookQuery query) {
		final ArrayList<EditableBook> books = new ArrayList<>();
		if (query.limit <= 0) {
			return books;
		}
		for (EditableBook book : allBooks()) {
			if (query.matcher.matches(book) && query.follows(book)) {
				books.add(book);
			}
		}
		// title order by sort key, then id: the order the pages follow on in
		Collections.sort(books, (a, b) -> {
			final int c = a.getSortKey().compareTo(b.getSortKey());
			return c != 0 ? c : Long.compare(a.getId(), b.getId());
		});
		return books.size() > query.limit ? new ArrayList<>(books.subList(0, query.limit)) : books;
	}

	@Override
	protected List getRecentBooks(String[] schemes, int kind, int limit) {
		final ArrayList<EditableBook> books = new ArrayList<>();
		final List<String> wanted = schemes != null ? Arrays.asList(schemes) : Collections.<String>emptyList();
		for (EditableBook book : booksByIds(longs("SELECT book_id FROM BookHistory WHERE kind = ? ORDER BY timestamp DESC, rowid DESC", kind))) {
			if (books.size() >= limit) {
				break;
			}
			if (wanted.isEmpty() || hasFileWithScheme(book, wanted)) {
				books.add(book);
			}
		}
		return books;
	}

	private static boolean hasFileWithScheme(AbstractBook book, List<String> schemes) {
		for (Uri uri : book.uris()) {
			final Uri root = UriHelper.getRootArchiveUri(uri);
			if (root != null && schemes.contains(root.getScheme())) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected List getBooksPage(String account, int kind, int limit, int offset) {
		final Set<Long> visible = new HashSet<>();
		for (EditableBook book : visibleBooks(account)) {
			visible.add(book.getId());
		}
		final ArrayList<Long> ids = new ArrayList<>();
		for (Long id : longs("SELECT book_id FROM BookHistory WHERE kind = ? ORDER BY timestamp DESC, rowid DESC", kind)) {
			if (visible.contains(id)) {
				ids.add(id);
			}
		}
		final int from = Math.min(Math.max(offset, 0), ids.size());
		return booksByIds(ids.subList(from, Math.min(ids.size(), from + Math.max(limit, 0))));
	}

	@Override
	protected Long getBookTimestamp(long bookId, int kind) {
		return number("SELECT timestamp FROM BookHistory WHERE book_id = ? AND kind = ?", bookId, kind);
	}

	@Override
	protected void setBookTimestamp(long bookId, int kind, long timestamp) {
		final ContentValues values = new ContentValues();
		values.put("book_id", bookId);
		values.put("kind", kind);
		values.put("timestamp", timestamp);
		db().insertWithOnConflict("BookHistory", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	@Override
	protected void markOpened(long bookId, int kind) {
		setBookTimestamp(bookId, kind, System.currentTimeMillis());
	}

	@Override
	protected void markBookRead(long bookId, int kind) {
		db().delete("BookHistory", "book_id = ? AND kind = ?", args(bookId, kind));
	}

	@Override
	protected List getBooksByIds(List hashes) {
		final LinkedHashSet<Long> ids = new LinkedHashSet<>();
		for (Object hash : hashes) {
			ids.addAll(longs("SELECT book_id FROM BookHash WHERE hash = ?", hash));
		}
		return booksByIds(new ArrayList<>(ids));
	}

	@Override
	protected List getBooksByTag(String key) {
		return booksByIds(longs("SELECT book_id FROM Books WHERE book_id NOT IN (SELECT book_id FROM CloudUri WHERE uri_key = ?) ORDER BY title COLLATE NOCASE, book_id", key));
	}

	private List<EditableBook> booksWithLabels(String[] labelUuids) {
		if (labelUuids == null || labelUuids.length == 0) {
			return allBooks();
		}
		final LinkedHashSet<Long> ids = new LinkedHashSet<>();
		for (String uuid : labelUuids) {
			ids.addAll(longs("SELECT book_id FROM BookLabel WHERE uuid = ?", uuid));
		}
		return booksByIds(new ArrayList<>(ids));
	}

	private static List<Author> authorsOf(List<EditableBook> books) {
		final TreeSet<Author> authors = new TreeSet<>();
		for (EditableBook book : books) {
			authors.addAll(book.authors());
		}
		return new ArrayList<>(authors);
	}

	private static List<Tag> tagsOf(List<EditableBook> books) {
		final LinkedHashSet<Tag> tags = new LinkedHashSet<>();
		for (EditableBook book : books) {
			tags.addAll(book.tags());
		}
		return new ArrayList<>(tags);
	}

	private static List<String> seriesOf(List<EditableBook> books) {
		final TreeSet<String> titles = new TreeSet<>();
		for (EditableBook book : books) {
			for (SeriesEntry entry : book.series()) {
				titles.add(entry.series.getTitle());
			}
		}
		return new ArrayList<>(titles);
	}

	@Override
	protected List getBooksByAnyKey(String[] labelUuids) {
		return authorsOf(booksWithLabels(labelUuids));
	}

	@Override
	protected List getBooksByKeys(String[] labelUuids) {
		return tagsOf(booksWithLabels(labelUuids));
	}

	@Override
	protected List searchBooks(String account) {
		return authorsOf(visibleBooks(account));
	}

	@Override
	protected List findBooks(String account, int limit, String lastSortKey, String lastName) {
		final boolean firstPage = (lastSortKey == null || lastSortKey.length() == 0) && (lastName == null || lastName.length() == 0);
		final Author last = new Author(lastName, lastSortKey);
		final ArrayList<Author> page = new ArrayList<>();
		for (Author author : authorsOf(visibleBooks(account))) {
			if (page.size() >= limit) {
				break;
			}
			if (firstPage || author.compareTo(last) > 0) {
				page.add(author);
			}
		}
		return page;
	}

	@Override
	protected List getBooksByPrefix(String account) {
		return seriesOf(visibleBooks(account));
	}

	@Override
	protected List searchBooksByTag(String account, int limit, String lastTitle) {
		final ArrayList<String> page = new ArrayList<>();
		for (String title : seriesOf(visibleBooks(account))) {
			if (page.size() >= limit) {
				break;
			}
			if (lastTitle == null || lastTitle.length() == 0 || title.compareTo(lastTitle) > 0) {
				page.add(title);
			}
		}
		return page;
	}

	@Override
	protected List getAuthors() {
		return authorsOf(allBooks());
	}

	@Override
	protected List getAllTags() {
		return tagsOf(allBooks());
	}

	// ---- labels

	@Override
	protected List getAllLabels() {
		return strings("SELECT DISTINCT name FROM BookLabel ORDER BY name");
	}

	@Override
	protected long getBookIdByLabel(String name) {
		final Long id = number("SELECT book_id FROM BookLabel WHERE name = ? ORDER BY rowid LIMIT 1", name);
		return id != null ? id : -1L;
	}

	@Override
	protected boolean hasLabelNamed(String name) {
		return getBookIdByLabel(name) != -1L;
	}

	@Override
	protected List getBookRange(int since, int limit) {
		return strings("SELECT uuid FROM DeletedBookLabel WHERE version > ? ORDER BY version LIMIT ?", since, limit);
	}

	@Override
	protected void deleteBooks(List labelUuids) {
		for (Object uuid : labelUuids) {
			db().delete("DeletedBookLabel", "uuid = ?", args(uuid));
		}
	}

	// ---- file, cloud and cover URIs

	@Override
	protected synchronized boolean replaceBookFile(long bookId, Uri uri, String mime) {
		final Long owner = number("SELECT book_id FROM BookUri WHERE uri = ?", uri.toString());
		if (owner != null && owner == bookId) {
			return false;
		}
		final SQLiteDatabase db = db();
		db.beginTransaction();
		try {
			db.delete("BookUri", "uri = ?", args(uri.toString()));
			final ContentValues values = new ContentValues();
			values.put("book_id", bookId);
			values.put("uri", uri.toString());
			db.insert("BookUri", null, values);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return true;
	}

	@Override
	protected List getUrisByKey(long bookId, String key) {
		final ArrayList<Uri> uris = new ArrayList<>();
		for (String uri : strings("SELECT uri FROM CloudUri WHERE book_id = ? AND uri_key = ? ORDER BY rowid", bookId, key)) {
			uris.add(Uri.parse(uri));
		}
		return uris;
	}

	@Override
	protected synchronized boolean relinkBookFile(long bookId, String key, Uri uri, String data) {
		final List<String> old = strings("SELECT uri FROM CloudUri WHERE book_id = ? AND uri_key = ?", bookId, key);
		final String oldData = string("SELECT data FROM CloudUri WHERE book_id = ? AND uri_key = ? AND uri = ?", bookId, key, uri.toString());
		if (old.size() == 1 && old.get(0).equals(uri.toString()) && (data == null ? oldData == null : data.equals(oldData))) {
			return false;
		}
		final SQLiteDatabase db = db();
		db.beginTransaction();
		try {
			db.delete("CloudUri", "book_id = ? AND uri_key = ?", args(bookId, key));
			final ContentValues values = new ContentValues();
			values.put("book_id", bookId);
			values.put("uri_key", key);
			values.put("uri", uri.toString());
			values.put("data", data);
			db.insert("CloudUri", null, values);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return true;
	}

	@Override
	protected String getCloudUriData(Uri uri) {
		return string("SELECT data FROM CloudUri WHERE uri = ? LIMIT 1", uri.toString());
	}

	@Override
	protected boolean removeUrisByKey(long bookId, String key) {
		return db().delete("CloudUri", "book_id = ? AND uri_key = ?", args(bookId, key)) > 0;
	}

	@Override
	protected boolean addBookFile(long bookId, String type, Uri uri, String hash) {
		final ContentValues values = new ContentValues();
		values.put("book_id", bookId);
		values.put("type", type);
		values.put("uri", uri.toString());
		values.put("hash", hash);
		return db().insertWithOnConflict("CoverUri", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1;
	}

	@Override
	protected List getBookLabels(long bookId, String type) {
		final List<String> uris = type == null || type.length() == 0
			? strings("SELECT uri FROM CoverUri WHERE book_id = ? ORDER BY rowid", bookId)
			: strings("SELECT uri FROM CoverUri WHERE book_id = ? AND type = ? ORDER BY rowid", bookId, type);
		final ArrayList<Uri> result = new ArrayList<>(uris.size());
		for (String uri : uris) {
			result.add(Uri.parse(uri));
		}
		return result;
	}

	@Override
	protected boolean setMetainfo(long bookId, String type) {
		return db().delete("CoverUri", "book_id = ? AND type = ?", args(bookId, type)) > 0;
	}

	// ---- bookmarks

	private static ContentValues bookmarkValues(Bookmark bookmark) {
		final ContentValues values = new ContentValues();
		values.put("uid", bookmark.uid != null ? bookmark.uid : UUID.randomUUID().toString());
		values.put("version_uid", bookmark.getVersionUid());
		values.put("book_id", bookmark.bookId);
		values.put("book_title", bookmark.bookTitle);
		values.put("bookmark_text", bookmark.getText());
		values.put("original_text", bookmark.getOriginalText());
		values.put("creation_time", bookmark.creationTime);
		values.put("modification_time", bookmark.getModificationTime());
		values.put("access_time", bookmark.getAccessTime());
		values.put("model_id", bookmark.modelId);
		final TextPosition start = bookmark.getStart();
		values.put("start_paragraph", start != null ? start.paragraphIndex : null);
		values.put("start_element", start != null ? start.elementIndex : null);
		values.put("start_character", start != null ? start.charIndex : null);
		final TextPosition end = bookmark.getEnd();
		values.put("end_paragraph", end != null ? end.paragraphIndex : null);
		values.put("end_element", end != null ? end.elementIndex : null);
		values.put("end_character", end != null ? end.charIndex : null);
		values.put("style_id", bookmark.getStyleId());
		values.put("visible", bookmark.visible ? 1 : 0);
		values.put("data", bookmark.getData());
		values.put("progress", bookmark.getProgress());
		final Bookmark.Selection selection = bookmark.getSelection();
		values.put("selection_start", selection != null ? selection.getStartJson() : null);
		values.put("selection_end", selection != null ? selection.getEndJson() : null);
		values.put("selection_word_aligned", selection != null ? (selection.isWordAligned() ? 1 : 0) : null);
		return values;
	}

	private static TextPosition position(Cursor cursor, int column) {
		if (cursor.isNull(column)) {
			return null;
		}
		return new TextPosition(cursor.getInt(column), cursor.getInt(column + 1), cursor.getInt(column + 2));
	}

	private static Long nullableLong(Cursor cursor, int column) {
		return cursor.isNull(column) ? null : cursor.getLong(column);
	}

	@Override
	protected synchronized long saveBookmark(Bookmark bookmark) {
		final ContentValues values = bookmarkValues(bookmark);
		if (bookmark.getId() != -1 && db().update("Bookmark", values, "bookmark_id = ?", args(bookmark.getId())) > 0) {
			return bookmark.getId();
		}
		// a bookmark known by its uid (from another device) keeps its row
		final Long known = number("SELECT bookmark_id FROM Bookmark WHERE uid = ?", values.getAsString("uid"));
		if (known != null) {
			db().update("Bookmark", values, "bookmark_id = ?", args(known));
			return known;
		}
		return db().insert("Bookmark", null, values);
	}

	@Override
	protected synchronized void deleteBookmark(Bookmark bookmark) {
		final String uid = bookmark.uid != null ? bookmark.uid : string("SELECT uid FROM Bookmark WHERE bookmark_id = ?", bookmark.getId());
		db().delete("Bookmark", "bookmark_id = ? OR uid = ?", args(bookmark.getId(), uid));
		if (uid != null) {
			final ContentValues deleted = new ContentValues();
			deleted.put("uid", uid);
			db().insertWithOnConflict("DeletedBookmark", null, deleted, SQLiteDatabase.CONFLICT_IGNORE);
		}
	}

	@Override
	protected void updateBookmark(Bookmark bookmark) {
		db().update("Bookmark", bookmarkValues(bookmark), "bookmark_id = ?", args(bookmark.getId()));
	}

	@Override
	protected boolean updateBookmarkText(Bookmark bookmark, String progress, String data) {
		if (bookmark == null || bookmark.uid == null) {
			return false;
		}
		final ContentValues values = new ContentValues();
		values.put("progress", progress);
		values.put("data", data);
		return db().update("Bookmark", values, "uid = ?", args(bookmark.uid)) > 0;
	}

	@Override
	protected List getBookmarks(BookmarkQuery query) {
		final ArrayList<Bookmark> bookmarks = new ArrayList<>();
		final String columns = "bookmark_id, uid, version_uid, book_id, book_title, bookmark_text, original_text, creation_time, modification_time, access_time, model_id, start_paragraph, start_element, start_character, end_paragraph, end_element, end_character, style_id, visible, data, progress, selection_start, selection_end, selection_word_aligned";
		final String sql = query.book != null
			? "SELECT " + columns + " FROM Bookmark WHERE book_id = ? AND visible = ? ORDER BY creation_time, bookmark_id LIMIT ? OFFSET ?"
			: "SELECT " + columns + " FROM Bookmark WHERE visible = ? ORDER BY creation_time, bookmark_id LIMIT ? OFFSET ?";
		final String[] values = query.book != null
			? args(query.book.getId(), query.visible ? 1 : 0, query.limit, query.page * query.limit)
			: args(query.visible ? 1 : 0, query.limit, query.page * query.limit);
		try (Cursor cursor = db().rawQuery(sql, values)) {
			while (cursor.moveToNext()) {
				final Bookmark bookmark = new Bookmark(
					cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3),
					cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getLong(7),
					nullableLong(cursor, 8), nullableLong(cursor, 9), cursor.getString(10),
					position(cursor, 11), position(cursor, 14), cursor.getInt(17), cursor.getInt(18) != 0,
					cursor.getString(19), cursor.getString(20)
				);
				if (!cursor.isNull(23)) {
					bookmark.setSelection(new Bookmark.Selection(cursor.getString(21), cursor.getString(22), cursor.getInt(23) != 0));
				}
				bookmarks.add(bookmark);
			}
		}
		return bookmarks;
	}

	@Override
	protected List getAllBooks() {
		return strings("SELECT uid FROM DeletedBookmark ORDER BY rowid");
	}

	@Override
	protected void deleteStyles(List bookmarkUids) {
		for (Object uid : bookmarkUids) {
			db().delete("Bookmark", "uid = ?", args(uid));
			db().delete("DeletedBookmark", "uid = ?", args(uid));
		}
	}

	@Override
	protected List getBooksWithStyle(int styleId) {
		return booksByIds(longs("SELECT DISTINCT book_id FROM Bookmark WHERE style_id = ? AND visible = 1 ORDER BY book_id", styleId));
	}

	// ---- styles and options

	@Override
	protected List loadStyles() {
		final ArrayList<HighlightingStyle> styles = new ArrayList<>();
		try (Cursor cursor = db().rawQuery("SELECT style_id, timestamp, name, background, foreground, deleted FROM HighlightingStyle ORDER BY style_id", null)) {
			while (cursor.moveToNext()) {
				styles.add(new HighlightingStyle(cursor.getInt(0), cursor.getLong(1), cursor.getString(2), cursor.getLong(3), cursor.getLong(4), cursor.getInt(5) != 0));
			}
		}
		return styles;
	}

	@Override
	protected void saveStyle(HighlightingStyle style) {
		final ContentValues values = new ContentValues();
		values.put("style_id", style.styleId);
		values.put("timestamp", style.timestamp);
		values.put("name", style.getName());
		values.put("background", style.background);
		values.put("foreground", style.foreground);
		values.put("deleted", style.deleted ? 1 : 0);
		db().insertWithOnConflict("HighlightingStyle", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	@Override
	protected String getOption(String name) {
		return string("SELECT value FROM Options WHERE name = ?", name);
	}

	@Override
	protected void setOption(String name, String value) {
		final ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("value", value);
		db().insertWithOnConflict("Options", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	// ---- reading positions

	private StoredPosition storedPosition(long bookId) {
		try (Cursor cursor = db().rawQuery("SELECT paragraph, element, character, timestamp, position_json FROM BookPosition WHERE book_id = ?", args(bookId))) {
			if (!cursor.moveToFirst()) {
				return null;
			}
			return new StoredPosition(position(cursor, 0), cursor.getString(4), cursor.getLong(3));
		}
	}

	private void writePosition(long bookId, StoredPosition position, String json) {
		final ContentValues values = new ContentValues();
		values.put("book_id", bookId);
		final TextPosition text = position.position;
		values.put("paragraph", text != null ? text.paragraphIndex : null);
		values.put("element", text != null ? text.elementIndex : null);
		values.put("character", text != null ? text.charIndex : null);
		values.put("timestamp", position.timestamp);
		values.put("position_json", json);
		db().insertWithOnConflict("BookPosition", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	@Override
	protected StoredPosition getBookPosition(long bookId) {
		final StoredPosition stored = storedPosition(bookId);
		if (stored == null || stored.position == null) {
			return null;
		}
		return new StoredPosition(stored.position, null, stored.timestamp);
	}

	@Override
	protected synchronized void setBookPosition(long bookId, StoredPosition position) {
		if (position != null) {
			writePosition(bookId, position, null);
		}
	}

	@Override
	protected synchronized boolean setBookPositionChecked(long bookId, StoredPosition position) {
		if (position == null) {
			return false;
		}
		final StoredPosition stored = storedPosition(bookId);
		if (stored != null && stored.timestamp >= position.timestamp) {
			return false;
		}
		writePosition(bookId, position, null);
		return true;
	}

	@Override
	protected StoredPosition getBookSettings(long bookId) {
		return storedPosition(bookId);
	}

	@Override
	protected synchronized void setBookSettings(long bookId, StoredPosition position) {
		if (position != null) {
			writePosition(bookId, position, position.positionJson);
		}
	}

	@Override
	protected synchronized boolean updateBookSettings(long bookId, StoredPosition position, String json) {
		final StoredPosition stored = storedPosition(bookId);
		if (position == null || stored == null || stored.timestamp != position.timestamp) {
			return false;
		}
		writePosition(bookId, position.position != null ? position : stored, json);
		return true;
	}
}
