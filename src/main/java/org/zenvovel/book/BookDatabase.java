package org.zenvovel.book;

import android.net.Uri;

import java.util.Collection;
import java.util.List;

import position.StoredPosition;

import org.zenvovel.filesystem.UriFile;

/**
 * Storage of the library, as BookCollection and EditableBook use it. The implementation lives
 * with the library provider. Book lists hold EditableBook objects.
 *
 * "Kind" numbers the book history lists: 0 is the books in the order they were added, 1 the
 * books in the order they were last opened. "Visible" books are those shown to the signed-in
 * account: every book when the account is empty, otherwise the books BookMatcher.AccountMatcher
 * accepts for it.
 */
public abstract class BookDatabase {
	/**
	 * Stores a book that has no id yet and gives it its id, which is also returned. Null when
	 * nothing was stored.
	 */
	final Long saveNewBook(EditableBook book, long timestamp) {
		final Long id = insertBook(book, timestamp);
		if (id != null) {
			book.myId = id;
		}
		return id;
	}

	/**
	 * Inserts the book with all its lists, added to the library at the given time, and returns
	 * its new id (null on failure).
	 */
	protected abstract Long insertBook(EditableBook book, long timestamp);

	/**
	 * Writes all fields and lists of a stored book.
	 */
	protected abstract void updateBook(EditableBook book);

	/**
	 * Removes the book with all that is stored for it.
	 */
	protected abstract void deleteBook(long bookId);

	protected abstract EditableBook getBookById(long bookId);

	protected abstract EditableBook getBookByUri(Uri uri);

	protected abstract EditableBook findBookByHash(String hash);

	protected abstract EditableBook findBookByLcpIdentity(LcpIdentity identity);

	/**
	 * The first hash of the book that holds the URI, or null.
	 */
	protected abstract String getBookHash(Uri uri);

	/**
	 * Sets up the stored data a new library starts with (the highlighting styles).
	 */
	protected abstract void runInitialSetup();

	/**
	 * True once runInitialSetup has run on this storage.
	 */
	protected abstract boolean isInitialized();

	/**
	 * The MIME type of the file. It is detected again only when the file's size or modification
	 * time differ from those recorded with the last detection.
	 */
	protected abstract String getMimeType(UriFile file);

	/**
	 * True when the file was recorded by getMimeType and has not changed (same size and
	 * modification time) since.
	 */
	protected abstract boolean isCached(UriFile file);

	/**
	 * Forgets what was recorded about files, so every file is looked at again.
	 */
	protected abstract void clearCache();

	/**
	 * Marks the file as being read. False when it already is.
	 */
	protected abstract boolean lockFile(UriFile file);

	protected abstract void unlockFile(UriFile file);

	/**
	 * The visited hyperlinks of the book.
	 */
	protected abstract Collection<String> loadTags(long bookId);

	/**
	 * Records a visited hyperlink of the book.
	 */
	protected abstract void insertTag(long bookId, String link);

	protected abstract BookAnnotation getDescription(long bookId);

	protected abstract void setDescription(long bookId, BookAnnotation annotation);

	/**
	 * Number of books in the library.
	 */
	protected abstract int countBooks();

	/**
	 * Number of visible bookmarks in the library.
	 */
	protected abstract int getBookCount();

	/**
	 * The books the query's matcher accepts, in title order, at most the query's limit.
	 */
	protected abstract List getBooksOfQuery(BookQuery query);

	/**
	 * Books of the history list of the kind, most recent first, at most limit. With schemes given,
	 * only the books that have a file whose root archive has one of these URI schemes.
	 */
	protected abstract List getRecentBooks(String[] schemes, int kind, int limit);

	/**
	 * Visible books of the history list of the kind, most recent first: limit of them from
	 * offset.
	 */
	protected abstract List getBooksPage(String account, int kind, int limit, int offset);

	/**
	 * When the book was last put in the history list of the kind, or null.
	 */
	protected abstract Long getBookTimestamp(long bookId, int kind);

	protected abstract void setBookTimestamp(long bookId, int kind, long timestamp);

	/**
	 * Puts the book at the top of the history list of the kind, now.
	 */
	protected abstract void markOpened(long bookId, int kind);

	/**
	 * Takes the book out of the history list of the kind.
	 */
	protected abstract void markBookRead(long bookId, int kind);

	/**
	 * Books that have any of the hashes.
	 */
	protected abstract List getBooksByIds(List hashes);

	/**
	 * Books with no cloud URI under the key (source type).
	 */
	protected abstract List getBooksByTag(String key);

	/**
	 * Authors of the books that carry any of the labels (by uuid), of all books when none is
	 * given; sorted, each once.
	 */
	protected abstract List getBooksByAnyKey(String[] labelUuids);

	/**
	 * Tags of the books that carry any of the labels (by uuid), of all books when none is given;
	 * each once.
	 */
	protected abstract List getBooksByKeys(String[] labelUuids);

	/**
	 * Authors of the visible books, sorted, each once.
	 */
	protected abstract List searchBooks(String account);

	/**
	 * A page of findBooks(account): at most limit authors that sort after the one with the given
	 * sort key and name ("" for the first page).
	 */
	protected abstract List findBooks(String account, int limit, String lastSortKey, String lastName);

	/**
	 * Series titles of the visible books, sorted, each once.
	 */
	protected abstract List getBooksByPrefix(String account);

	/**
	 * A page of getBooksByPrefix(account): at most limit titles after lastTitle ("" for the first
	 * page).
	 */
	protected abstract List searchBooksByTag(String account, int limit, String lastTitle);

	/**
	 * Every author of the library, sorted, each once.
	 */
	protected abstract List getAuthors();

	/**
	 * Every tag of the library, each once.
	 */
	protected abstract List getAllTags();

	/**
	 * Names of the labels in use, sorted, each once.
	 */
	protected abstract List getAllLabels();

	/**
	 * Id of a book that has a label with the name, or -1.
	 */
	protected abstract long getBookIdByLabel(String name);

	protected abstract boolean hasLabelNamed(String name);

	/**
	 * Uuids of the labels taken off books, oldest first: at most limit after the version since
	 * (version numbers start at 1).
	 */
	protected abstract List getBookRange(int since, int limit);

	/**
	 * Forgets the taken-off labels with these uuids.
	 */
	protected abstract void deleteBooks(List labelUuids);

	/**
	 * Uids of the deleted bookmarks.
	 */
	protected abstract List getAllBooks();

	/**
	 * Removes the bookmarks with these uids, and the record of their deletion.
	 */
	protected abstract void deleteStyles(List bookmarkUids);

	/**
	 * Books that have visible bookmarks of the highlighting style.
	 */
	protected abstract List getBooksWithStyle(int styleId);

	/**
	 * The book's option with the name, or null.
	 */
	protected abstract String getMetainfo(long bookId, String name);

	protected abstract void setInfo(long bookId, String name, String value);

	protected abstract boolean hasInfo(long bookId, String name);

	/**
	 * Adds the URI to the book's files (taking it from any other book). True when it was new to
	 * the book.
	 */
	protected abstract boolean replaceBookFile(long bookId, Uri uri, String mime);

	/**
	 * The book's cloud URIs under the key (source type).
	 */
	protected abstract List getUrisByKey(long bookId, String key);

	/**
	 * Makes the URI the book's cloud URI under the key, with its data. True when something
	 * changed.
	 */
	protected abstract boolean relinkBookFile(long bookId, String key, Uri uri, String data);

	/**
	 * The data kept with a cloud URI (the MIME type of the cloud copy); null when there is none.
	 */
	protected abstract String getCloudUriData(Uri uri);

	/**
	 * Removes the book's cloud URIs under the key. True when there were any.
	 */
	protected abstract boolean removeUrisByKey(long bookId, String key);

	/**
	 * Adds a cover URI of the type to the book, with the cover's hash. True when it was new.
	 */
	protected abstract boolean addBookFile(long bookId, String type, Uri uri, String hash);

	/**
	 * The book's cover URIs of the type (all types for "").
	 */
	protected abstract List getBookLabels(long bookId, String type);

	/**
	 * Removes the book's cover URIs of the type. True when there were any.
	 */
	protected abstract boolean setMetainfo(long bookId, String type);

	/**
	 * Stores the bookmark (a new one when its id is -1) and returns its id.
	 */
	protected abstract long saveBookmark(Bookmark bookmark);

	/**
	 * Removes the bookmark, and records its uid as deleted for sync.
	 */
	protected abstract void deleteBookmark(Bookmark bookmark);

	protected abstract void updateBookmark(Bookmark bookmark);

	/**
	 * Sets the progress and the position data of the stored bookmark with the bookmark's uid.
	 * True when it was found.
	 */
	protected abstract boolean updateBookmarkText(Bookmark bookmark, String progress, String data);

	/**
	 * The page of the query: the book's bookmarks of the query's visibility, oldest first.
	 */
	protected abstract List getBookmarks(BookmarkQuery query);

	protected abstract List loadStyles();

	protected abstract void saveStyle(HighlightingStyle style);

	protected abstract String getOption(String name);

	protected abstract void setOption(String name, String value);

	/**
	 * The stored text position of the book, or null when there is none.
	 */
	protected abstract StoredPosition getBookPosition(long bookId);

	/**
	 * Stores a text position; any JSON form stored before is dropped.
	 */
	protected abstract void setBookPosition(long bookId, StoredPosition position);

	/**
	 * Stores the position only when it is newer than the stored one. True when stored.
	 */
	protected abstract boolean setBookPositionChecked(long bookId, StoredPosition position);

	/**
	 * The stored position with its JSON form, or null.
	 */
	protected abstract StoredPosition getBookSettings(long bookId);

	protected abstract void setBookSettings(long bookId, StoredPosition position);

	/**
	 * Gives the stored position taken at the same time as the given one the JSON form. True when
	 * there was such a position.
	 */
	protected abstract boolean updateBookSettings(long bookId, StoredPosition position, String json);
}
