/*
 * Adapts a BookCollection to callers that pass books, queries and bookmarks as strings, string
 * arrays and lists, and answers in the same forms. Book keys are turned into EditableBook objects
 * with BookSerializer.resolveKey, and results are turned back into strings or lists with
 * BookSerializer and BookKeyCodec. The one shared state is the collection field: the constructor
 * builds it through initCollection, and resetCollection closes the host and builds a new one.
 * syncBook merges an externally encoded book record into the collection. Collection events come
 * back through the listener methods and go out as Android broadcasts.
 */
package org.zenvovel.library;

import routes.BroadcastAction;

import position.StoredPosition;

import app.data.LibraryUtils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.zenvovel.book.AbstractBook;
import org.zenvovel.book.Author;
import org.zenvovel.book.BookAnnotation;
import org.zenvovel.book.BookCollection;
import org.zenvovel.book.BookEvent;
import org.zenvovel.book.BookInfoReader;
import org.zenvovel.book.BookQuery;
import org.zenvovel.book.BookSerializer;
import org.zenvovel.book.BookmarkQuery;
import org.zenvovel.book.EditableBook;
import org.zenvovel.book.Tag;
import org.zenvovel.filesystem.UriFile;
import org.zenvovel.format.BookFormatException;
import org.zenvovel.format.BookNotOpenableException;

final class BookSyncProvider implements LibraryEventSource.Listener {
	private final LibraryHost host;
	private final Context context;
	/**
	 * Not final because initCollection replaces it. Every method reads the current instance, so
	 * calls made after resetCollection reach the new collection.
	 */
	private BookCollection collection;

	BookSyncProvider(Context context, LibraryHost host) {
		this.context = context;
		this.host = host;
		// Must run before any other method is used, since they all delegate to collection. It also
		// registers this object as the listener that turns collection events into broadcasts.
		initCollection();
	}

	/**
	 * Casts each element to Author and formats it with BookKeyCodec.formatAuthor, keeping order
	 * and size. An element of another type throws ClassCastException.
	 */
	private static List convertBooks(List books) {
		List result = new ArrayList(books.size());
		Iterator it = books.iterator();
		while (it.hasNext()) {
			Author book = (Author) it.next();
			result.add(BookKeyCodec.formatAuthor(book));
		}
		return result;
	}

	public String getBookJsonById(long bookId) {
		return BookSerializer.serialize(collection.getBook(bookId));
	}

	public void setBookIcon(long bookId, StoredPosition snapshot) {
		collection.setBookSettingsChecked(bookId, snapshot);
	}

	public String getBookJsonByUri2(Uri uri) throws BookFormatException, BookNotOpenableException {
		EditableBook book = collection.getBookByUri(uri);
		return BookSerializer.serialize(book);
	}

	// returns 0 on failure, 1 if a new book was created, 2 if an existing book was updated
	public int syncBook(String[] encoded) {
		// Declared outside the try block so that the final return can choose 1 or 2 from whether a
		// stored book was found.
		EditableBook existing = null;
		EditableBook target = null;
		try {
			// Malformed or incomplete input comes back as null and is reported as 0 before
			// anything is stored.
			BookRecord input = parseBookRecord(encoded);
			if (input == null) {
				return 0;
			}
			// Hashes are tried in input order, and the first one that finds a stored book decides
			// the match. For example, with hashes [a, b] where both are stored on different books,
			// the book found by a is updated and b is never looked up.
			Iterator iterator = input.hashes.iterator();
			while (iterator.hasNext()) {
				String hash = (String) iterator.next();
				existing = collection.findBookByHash(hash);
				if (existing != null) {
					break;
				}
			}

			// A matched book that the collection reports as local keeps its own title, language,
			// authors, tags, series and annotation. Only hashes, the file link and the series-file
			// entry from the record are applied to it.
			boolean isLocal = existing != null && collection.isLocal(existing);
			if (existing != null) {
				target = existing;
				if (!isLocal) {
					target.setTitle(input.title);
					// A blank language does not overwrite the stored one, so "  " leaves "en" in
					// place. A new book takes input.language as it is.
					if (input.language != null && !input.language.trim().isEmpty()) {
						target.setLanguage(input.language);
					}
					// The lists are cleared first so that after the loops below they mirror the
					// record instead of accumulating old entries.
					target.removeAllAuthors();
					target.removeAllTags();
					target.removeAllSeries();
				}
			} else {
				// A new book starts with id -1L and empty lists. The loops below fill the lists
				// from the record.
				target = new EditableBook(
					-1L,
					input.title,
					null,
					input.language,
					new ArrayList(),
					new ArrayList(),
					new ArrayList(),
					new ArrayList(),
					new ArrayList(),
					new ArrayList(),
					null
				);
			}

			// Hashes are added for local books too, so every hash in the record ends up attached
			// to the target.
			iterator = input.hashes.iterator();
			while (iterator.hasNext()) {
				String hash2 = (String) iterator.next();
				target.addHash(hash2);
			}

			if (!isLocal) {
				iterator = input.authors.iterator();
				while (iterator.hasNext()) {
					String author = (String) iterator.next();
					target.addAuthor(author);
				}

				iterator = input.tags.iterator();
				while (iterator.hasNext()) {
					String tag = (String) iterator.next();
					target.addTag(tag);
				}

				iterator = input.series.iterator();
				while (iterator.hasNext()) {
					String[] series = (String[]) iterator.next();
					// Element 0 is the series name and element 1 is its index, as paired by
					// parseBookRecord.
					target.addSeriesInfo(series[0], series[1]);
				}
			}

			AbstractBook saved;
			// Only new books are stored with the record's creation time. Existing books go through
			// plain saveBook.
			if (existing != null) {
				saved = collection.saveBook(target);
			} else {
				saved = collection.saveBookAt(target, input.created);
			}
			if (saved == null) {
				return 0;
			}

			// For a matched book, URIs under the record's uid key are removed and the uid is
			// written as metainfo before the file is relinked.
			if (existing != null) {
				collection.removeUrisByKey(saved.getId(), input.uid);
				collection.setMetainfo(saved.getId(), input.uid);
			}

			// Links the record's uid, path and format to the saved book's id. The book returned
			// here is the one the remaining steps work on.
			EditableBook updated = collection.relinkBookFile(saved.getId(), input.uid, input.path, input.format);
			if (updated == null) {
				return 0;
			}

			// Fields 6 and 7 of the record give an extra entry. An empty name skips it, and a null
			// result from addBookFile is reported as 0.
			if (input.seriesName.length() != 0) {
				updated = collection.addBookFile(updated.getId(), input.uid, input.seriesName, input.seriesIndex);
				if (updated == null) {
					return 0;
				}
			}

			// The annotation is stored as text/html only for non-local books and only when it is
			// non-empty. An empty annotation leaves any stored description untouched.
			if (!isLocal && input.annotation.length() != 0) {
				collection.saveDescription(updated, new BookAnnotation(input.annotation, "text/html"));
			}
		} catch (Throwable error) {
			Log.e("FBReader.Sync", "cloud book provider sync failure", error);
			return 0;
		}
		// 1 when the book was created from the record, 2 when a stored book matched one of its
		// hashes.
		return existing == null ? 1 : 2;
	}

	// layout: 9 fixed fields, then counted lists of hashes, authors, tags and (name, index) series pairs
	private static BookRecord parseBookRecord(String[] input) {
		// At least ten elements are needed: nine fixed fields plus the hash count at index 9.
		if (input != null && input.length >= 10) {
			BookRecord record = new BookRecord();
			record.uid = input[0];
			record.title = input[1];
			record.language = input[2];
			// A non-numeric creation time throws NumberFormatException, which syncBook catches and
			// reports as 0.
			record.created = Long.parseLong(input[3]);
			record.path = input[4];
			record.format = input[5];
			record.seriesName = input[6];
			record.seriesIndex = input[7];
			record.annotation = input[8];
			// An empty uid or path rejects the whole record.
			if (record.uid.length() != 0 && record.path.length() != 0) {
				int cursor = 10;
				// Example for a 16-element array: hash count "2" at 9, hashes at 10 and 11, author
				// count "1" at 12, the author at 13, tag count "0" at 14 and series count "0" at
				// 15. That leaves cursor at 16, which equals the length, so the record is
				// accepted.
				int hashCount = Integer.parseInt(input[9]);
				record.hashes = new ArrayList(hashCount);
				for (int hashIndex = 0; hashIndex < hashCount; hashIndex++) {
					String hash = input[cursor++];
					// An empty entry still uses up its slot, so the cursor follows the declared
					// count while the list receives only non-empty values.
					if (hash.length() != 0) {
						record.hashes.add(hash);
					}
				}
				// At least one non-empty hash is required, because syncBook finds stored books
				// only by hash.
				if (record.hashes.isEmpty()) {
					return null;
				}

				int authorCount = Integer.parseInt(input[cursor++]);
				record.authors = new ArrayList(authorCount);
				for (int authorIndex = 0; authorIndex < authorCount; authorIndex++) {
					String author = input[cursor++];
					if (author.length() != 0) {
						record.authors.add(author);
					}
				}

				int tagCount = Integer.parseInt(input[cursor++]);
				record.tags = new ArrayList(tagCount);
				for (int tagIndex = 0; tagIndex < tagCount; tagIndex++) {
					String tag = input[cursor++];
					if (tag.length() != 0) {
						record.tags.add(tag);
					}
				}

				int seriesCount = Integer.parseInt(input[cursor++]);
				record.series = new ArrayList(seriesCount);
				// Each series uses two slots, name then index. A pair with an empty name is
				// skipped, but its index slot is still consumed.
				for (int seriesIndex = 0; seriesIndex < seriesCount;) {
					String seriesName = input[cursor++];
					String seriesIndexValue = input[cursor++];
					if (seriesName.length() != 0) {
						record.series.add(new String[]{seriesName, seriesIndexValue});
					}
					seriesIndex++;
				}

				// Extra trailing elements make the record invalid. Too few elements throw
				// ArrayIndexOutOfBoundsException earlier instead of returning null.
				return cursor == input.length ? record : null;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Plain holder filled only by parseBookRecord. hashes, authors and tags hold Strings, and
	 * series holds two-element String arrays.
	 */
	private static final class BookRecord {
		String uid;
		String title;
		String language;
		long created;
		String path;
		String format;
		String seriesName;
		String seriesIndex;
		String annotation;
		List hashes;
		List authors;
		List tags;
		List series;
	}


	public String getBookField(String bookId, String key) {
		// Like the other key-based methods, this reads the field once so that key resolution and
		// the lookup use the same collection instance. The resolved book is cast to EditableBook.
		BookCollection collection1 = collection;
		EditableBook book = (EditableBook) BookSerializer.resolveKey(bookId, collection1);
		return collection1.getMetainfo(book, key);
	}

	public List getBookInfos(String[] infos) {
		// Each element is cast to Tag and formatted with BookKeyCodec.formatTags, so the result
		// has the same order and size.
		List titles = collection.getBooksByKeys(infos);
		List result = new ArrayList(titles.size());
		Iterator it = titles.iterator();
		while (it.hasNext()) {
			Tag tags = (Tag) it.next();
			result.add(BookKeyCodec.formatTags(tags));
		}
		return result;
	}

	public int getBookCount() {
		return collection.getDefaultStyleId();
	}

	public List getBooksByQuery(String query) {
		BookQuery filter = BookSerializer.parseFilter(query);
		return collection.getBookTitles(filter);
	}

	public String getBookAnnotation(String id) {
		// Returns the stored description when one exists. Otherwise it reads the annotation from
		// the book through BookInfoReader.
		BookCollection collection1 = this.collection;
		EditableBook annotation = (EditableBook) BookSerializer.resolveKey(id, collection1);
		BookAnnotation reader = collection1.getDescription(annotation);
		if (reader != null) {
			return reader.getText();
		}
		String text = BookInfoReader.readAnnotation(context, annotation);
		// Only a non-empty text is stored, as text/html, so later calls are answered from the
		// collection. A null or empty result is returned without storing it, so it is read again
		// on the next call.
		if (text != null && text.length() != 0) {
			collection1.saveDescription(annotation, new BookAnnotation(text, "text/html"));
		}
		return text;
	}

	public List excludeHashes(String label, List hashes) {
		// Starts from a copy of every given hash and removes all hashes of each found book that
		// has URIs under label. For example, [h1, h2, h3] with a labelled book holding h1 and h2
		// gives [h3].
		List excluded = new ArrayList(hashes);
		Iterator books = collection.getBooksByIds(hashes).iterator();
		while (true) {
			if (!books.hasNext()) {
				break;
			}
			EditableBook book = (EditableBook) books.next();
			if (!collection.getUrisByKey(book, label).isEmpty()) {
				excluded.removeAll(book.hashes());
			}
		}
		return excluded;
	}

	public String getBookKeyByIndex(int index) {
		return BookSerializer.serializeHighlightingStyle(collection.getStyle(index));
	}

	public List getBooksByPattern(String pattern) {
		return convertBooks(collection.searchBooks(pattern));
	}

	public String getBookJsonByIndex(int index) {
		return BookSerializer.serialize(collection.getRecentBook(index));
	}

	public List getBooksByFilter(String part1, int part2, String part3, String part4) {
		return convertBooks(collection.findBooks(part1, part2, part3, part4));
	}

	public StoredPosition getBookImage(long id) {
		return collection.getBookPosition(id);
	}

	public List getBookIdsPage(String status, int chunkSize, int offset) {
		List books = collection.getBooksPageA(status, chunkSize, offset);
		return BookSerializer.toJsonList(books);
	}

	public StoredPosition getBookBitmap(long id) {
		return collection.getBookSettings(id);
	}

	public List getBookIdsInRange(String part1, int part2, int part3) {
		List boundsList = collection.getBooksPageB(part1, part2, part3);
		return BookSerializer.toJsonList(boundsList);
	}

	public boolean isBookInCollection(String query) {
		// Only the matcher of the parsed filter is passed to the collection.
		return collection.hasBooksFor(BookSerializer.parseFilter(query).matcher);
	}

	public List getBookSuggestions(String query) {
		return collection.getBooksByPrefix(query);
	}

	public boolean isBookTagged(String id, String tag) {
		BookCollection collection1 = this.collection;
		EditableBook book = (EditableBook) BookSerializer.resolveKey(id, collection1);
		return !collection1.getUrisByKey(book, tag).isEmpty();
	}

	public List getBooksBySearch(String part1, int part2, String part3) {
		return collection.searchBooksByTag(part1, part2, part3);
	}

	public boolean isCollectionReady() {
		// Runs the same search as getAllBookFormats with an empty pattern, but with count argument
		// 1 instead of Integer.MAX_VALUE. A non-empty result means ready.
		return !collection.searchBooksByTag("", 1, "").isEmpty();
	}

	public boolean hasBookWithHash(String hash) {
		// Same call as isCollectionReady, with the hash as the pattern.
		return !collection.searchBooksByTag(hash, 1, "").isEmpty();
	}

	public List getRecentBookIds() {
		List styles = collection.getStyles();
		return BookSerializer.toStyleJsonList(styles);
	}

	public boolean hasBookValue(String id, String key) {
		BookCollection collection1 = this.collection;
		EditableBook book = (EditableBook) BookSerializer.resolveKey(id, collection1);
		return collection1.hasMetainfoFlag(book, key);
	}

	public List getAllTags() {
		return collection.getAllLabels();
	}

	public Long getBookTimestamp(long id) {
		return collection.getBookTimestamp(id);
	}

	List getLibraryBooks() {
		return host.listBooks();
	}

	public void updateBookTimestamp(long id, long timestamp) {
		collection.setBookTimestamp(id, timestamp);
	}

	public void setBookTitle(String title, String value) {
		BookCollection collection1 = this.collection;
		EditableBook book = (EditableBook) BookSerializer.resolveKey(title, collection1);
		collection1.setMetainfoValue(book, value);
	}

	public boolean setBookImageById(long id, StoredPosition snapshot) {
		return collection.setBookPositionChecked(id, snapshot);
	}

	public boolean hasFileBook(UriFile file) {
		// True when the collection reports the file as not cached.
		return !collection.isCached(file);
	}

	public String getBookNameByUri(Uri uri) {
		// Returns null when the URI cannot be opened as a file, which sends the call to the cloud
		// branch below.
		final UriFile file = UriFile.createFileByUri(context, uri);
		// a cloud copy has no file here: its MIME type is the one its cloud record keeps
		return file != null ? collection.getMimeType(file) : collection.getCloudUriData(uri);
	}

	public String getBookTitleByFile(UriFile file) {
		return collection.getMimeType(file);
	}

	public List getBooksByTag(String tag) {
		List books = collection.getBooksByTag(tag);
		return BookSerializer.toJsonList(books);
	}

	public void deleteBooks(List books) {
		collection.deleteBooks(books);
	}

	public String updateBookSeriesEntry(long id, String key, String value, String additional) {
		EditableBook book = collection.addBookFile(id, key, value, additional);
		return BookSerializer.serialize(book);
	}

	public void addBooksList(List books) {
		collection.deleteStyles(books);
	}

	public String updateBookAuthorInfo(long id, String key, String value) {
		EditableBook book = collection.replaceBookFile(id, key, value);
		return BookSerializer.serialize(book);
	}

	public List getBooksByIdsPage(String[] ids, int offset) {
		List books = collection.getRecentBooksA(ids, offset);
		return BookSerializer.toJsonList(books);
	}

	public String insertBookEntry(long id, String key, String label, String tag) {
		EditableBook book = collection.relinkBookFile(id, key, label, tag);
		return BookSerializer.serialize(book);
	}

	public List getBooksByHashes(String[] hashes, int chunkSize) {
		List books = collection.getRecentBooksB(hashes, chunkSize);
		return BookSerializer.toJsonList(books);
	}

	public void removeBook(String id) {
		BookCollection collection1 = this.collection;
		EditableBook book = (EditableBook) BookSerializer.resolveKey(id, collection1);
		collection1.markOpened(book);
	}

	public void setBookFavorite(String query, boolean value) {
		BookCollection collection1 = this.collection;
		EditableBook book = (EditableBook) BookSerializer.resolveKey(query, collection1);
		collection1.removeBook(book, value);
	}

	public List getBookInfosByHashes(String[] labels) {
		List authors = collection.getBooksByAnyKey(labels);
		List result = new ArrayList(authors.size());
		Iterator it = authors.iterator();
		while (it.hasNext()) {
			Author author = (Author) it.next();
			result.add(BookKeyCodec.formatAuthor(author));
		}
		return result;
	}

	public String getBookJsonWithUpdate(long id, String value) {
		EditableBook book = collection.setMetainfo(id, value);
		return BookSerializer.serialize(book);
	}

	public List getBookUris(String id, String label) {
		BookCollection collection1 = this.collection;
		EditableBook annotation = (EditableBook) BookSerializer.resolveKey(id, collection1);
		List values = collection1.getBookLabels(annotation, label);
		List result = new ArrayList(values.size());
		Iterator it = values.iterator();

		while (it.hasNext()) {
			Uri uri = (Uri) it.next();
			result.add(uri.toString());
		}
		return result;
	}

	void removeBookUri(long id, Uri uri) {
		EditableBook book = collection.getBook(id);
		// A null book or an absent URI is ignored without a save. Otherwise the URI is removed
		// from the book object and the book is saved back.
		if (book != null && book.uris().contains(uri)) {
			book.removeUri(uri);
			collection.saveBook(book);
		}
	}

	public List getBookIdsMatching(String query) {
		// Passes false, so the series query of getBookListWithFilter is used.
		return getBookListWithFilter(query, false);
	}

	public String getBookValue(long id, String key) {
		EditableBook book = collection.removeUrisByKey(id, key);
		return BookSerializer.serialize(book);
	}

	public List getBookListWithFilter(String query, boolean value) {
		BookmarkQuery bookQuery = BookSerializer.parseQuery(query, collection);
		// true selects getBooksOfKind and false selects getBooksOfSeries. Both use the same parsed
		// query and the same bookmark serialization.
		List bookmarks = value ? collection.getBooksOfKind(bookQuery) : collection.getBooksOfSeries(bookQuery);
		return BookSerializer.toBookmarkJsonList(bookmarks);
	}

	public void removeBookRecord(String id) {
		BookCollection collection1 = this.collection;
		EditableBook book = (EditableBook) BookSerializer.resolveKey(id, collection1);
		collection1.markBookRead(book);
	}

	public int getCollectionSize() {
		return collection.getBookCount();
	}

	public void clearBookState(String id) {
		BookCollection collection1 = this.collection;
		EditableBook book = (EditableBook) BookSerializer.resolveKey(id, collection1);
		collection1.removeBookFiles(book);
	}

	public List getBooksMatching(String query) {
		List first = collection.getBooksOfQuery(BookSerializer.parseFilter(query));
		return BookSerializer.toJsonList(first);
	}

	public void setFileType(UriFile file, String scanOption) {
		// The scan option name is parsed with valueOf. An unknown or null name throws to the
		// caller before any import starts.
		collection.importFileOrDirectory(file, LibraryClient.ScanOption.valueOf(scanOption));
	}

	public List getBooksInList(List hashes) {
		List second = collection.getBooksByIds(hashes);
		return BookSerializer.toJsonList(second);
	}

	void setFileType(UriFile file, LibraryClient.ScanOption scanOption) {
		collection.importFileOrDirectory(file, scanOption);
	}

	public int getBookTotal() {
		return collection.countBooks();
	}

	public void initCollection() {
		// Each call builds a new collection and registers this provider on it. The previous
		// instance is no longer reachable through this provider.
		collection = new BookCollection(context, host);
		collection.addListener(this);
	}

	public boolean setBookVisible(String id, boolean removable) {
		BookCollection collection1 = this.collection;
		EditableBook book = (EditableBook) BookSerializer.resolveKey(id, collection1);
		return collection1.canRemoveFiles(book, removable);
	}

	public boolean setBookFileAndMode(String id, UriFile file, String action) {
		try {
			BookCollection collection1 = this.collection;
			EditableBook book = (EditableBook) BookSerializer.resolveKey(id, collection1);
			// The action name is parsed with valueOf inside the try block, so an unknown name
			// returns false just as a failing file action does.
			collection1.applyFileActionUnlimited(book, file, LibraryEventSource.BookAction.valueOf(action));
		} catch (Throwable error) {
			error.printStackTrace();
			return false;
		}
		return true;
	}

	void resetCollection() {
		// The host is closed before the collection is rebuilt, so the new instance is created
		// after host.closeAll has returned.
		host.closeAll();
		initCollection();
	}

	public void setBookAnnotation(String id, String value, String type) {
		// A null or empty value is ignored and leaves any stored description as it was. It is not
		// cleared.
		if (value != null && value.length() != 0) {
			BookCollection collection1 = this.collection;
			EditableBook book = (EditableBook) BookSerializer.resolveKey(id, collection1);
			collection1.saveDescription(book, new BookAnnotation(value, type));
		}
	}

	public void closeCollection() {
		collection.clearCache();
	}

	public String syncBookChanges(String id) {
		EditableBook book = (EditableBook) BookSerializer.resolveKey(id, collection);
		// only some kinds of changed info trigger the follow-up update
		boolean canChanged = book != null && (book.changedInfo() & 0x67e) != 0;
		// saveBook is called even when resolveKey gave null. canChanged is computed from the book
		// before saving, and markLocal runs only when the save returned a book and those pre-save
		// flags hit the mask.
		EditableBook book2 = collection.saveBook(book);
		if (book2 != null && canChanged) {
			collection.markLocal(book2);
		}
		return BookSerializer.serialize(book2);
	}

	@Override
	public void onBookEvent(BookEvent type) {
		// Every book event becomes one broadcast with the event type name under "type" and the
		// serialized book under "book".
		Intent intent = BroadcastAction.LIBRARY_BOOK.newIntent(context);
		intent.putExtra("type", type.type.toString());
		intent.putExtra("book", BookSerializer.serialize(type.getBook()));
		context.sendBroadcast(intent);
	}

	@Override
	public void onBuildEvent(LibraryEventSource.BuildStatus buildEvent) {
		// The intent is built from the action string and carries only the build status name under
		// "type".
		Intent broadcast = new Intent(BroadcastAction.LIBRARY_BUILD.getAction(context));
		broadcast.putExtra("type", buildEvent.toString());
		context.sendBroadcast(broadcast);
	}

	@Override
	public void onBuildProgress(int part, int max) {
		// Progress is not broadcast here. It is handed to LibraryUtils.notifyProgress together
		// with this provider.
		LibraryUtils.notifyProgress(this, part, max);
	}

	public String saveBookFormat(String snapshot) {
		// The bookmark is deserialized, saved and serialized again as the same object, so the
		// caller gets its state after saveBookmark.
		org.zenvovel.book.Bookmark bookmark = BookSerializer.deserializeBookmark(snapshot);
		collection.saveBookmark(bookmark);
		return BookSerializer.serializeBookmark(bookmark);
	}

	public List getBookUrisByKey(String bookId, String key) {
		BookCollection collection1 = this.collection;
		EditableBook book = (EditableBook) BookSerializer.resolveKey(bookId, collection1);
		List paths = collection1.getUrisByKey(book, key);
		List result = new ArrayList(paths.size());
		Iterator it = paths.iterator();
		while (it.hasNext()) {
			Uri uri = (Uri) it.next();
			result.add(uri.toString());
		}
		return result;
	}

	public void updateBookPaths(String paths) {
		collection.setBookmarkStyle(BookSerializer.deserializeHighlightingStyle(paths));
	}

	public void deleteBookFile(String id) {
		collection.removeLabel(id);
	}

	public List getBooksByPage(int page) {
		List books = collection.getBooksWithStyle(page);
		return books;
	}

	public void saveBook(String id) {
		// Despite the method name, the string is parsed as a bookmark and removed with
		// deleteBookmark.
		org.zenvovel.book.Bookmark bookmark = BookSerializer.deserializeBookmark(id);
		collection.deleteBookmark(bookmark);
	}

	public List getBookPage(int page, int pageSize) {
		List books = collection.getBookRange(page, pageSize);
		return books;
	}

	public List getAllBookFormats() {
		List formats = collection.searchBooksByTag("", Integer.MAX_VALUE, "");
		return formats;
	}

	public List getAllBookIds() {
		List books = collection.getAllBooks();
		return books;
	}

	public void setBookTitleAndLanguage(String id, String title, String language) {
		BookCollection collection1 = this.collection;
		EditableBook book = (EditableBook) BookSerializer.resolveKey(id, collection1);
		collection1.setInfo(book, title, language);
	}

	public boolean isBookMatching(String book, String text, String style) {
		return collection.updateBookmarkText(BookSerializer.deserializeBookmark(book), text, style);
	}

	public void refreshBookIndex(int styleId) {
		collection.setDefaultStyleId(styleId);
	}

	public boolean setBookIconWithName(long bookId, StoredPosition snapshot, String iconName) {
		return collection.updateBookSettings(bookId, snapshot, iconName);
	}

	void setBuildStatus(LibraryEventSource.BuildStatus status) {
		collection.setState(status);
	}

	public List getBookAll() {
		List labels = collection.getAllLabels();
		return labels;
	}

	public boolean setBuildStatusByName(String name) {
		try {
			// valueOf throws for an unknown or null name. The catch turns that into false, and the
			// state is left unchanged.
			LibraryEventSource.BuildStatus status = LibraryEventSource.BuildStatus.valueOf(name);
			collection.setState(status);
			return true;
		}
		catch (Throwable error) {
			return false;
		}
	}

	public String getBookJsonByFile(UriFile file) {
		// The file's book is looked up, or imported when absent, and the result is serialized.
		EditableBook book = collection.findOrImportBook(file);
		return BookSerializer.serialize(book);
	}

	public String getBuildStatusName() {
		LibraryEventSource.BuildStatus status = collection.getState();
		return status.toString();
	}

	public String getBookJsonByKey(String id) {
		// The key is used as a hash, as syncBook uses findBookByHash for its hashes.
		EditableBook book = collection.findBookByHash(id);
		return BookSerializer.serialize(book);
	}

	public void setBookImage(long bookId, StoredPosition snapshot) {
		collection.setBookPosition(bookId, snapshot);
	}

}
