/*
 * Converts books, bookmarks, highlighting styles, book queries and bookmark queries to JSON
 * strings and back. Every book passes through bookToJson and bookFromJson, and a BookFactory
 * decides which class the book is rebuilt as: CLIENT_BOOKS gives Book, and a BookCollection gives
 * its own kind. Book query matchers become a nested type-tagged tree, handled recursively by
 * matcherToJson and matcherFromJson. An unreadable book, bookmark or style string gives null and a
 * debug log line; a failure while writing, or an unreadable query, throws
 * IllegalArgumentException.
 */
package org.zenvovel.book;

import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.Range;

import position.TextPosition;

/**
 * The string (JSON) form in which books, bookmarks, highlighting styles and queries travel
 * between the library's clients and its provider, and in intents. Reading a string back gives an
 * equal object: a book keeps its id, fields and changed flags. Null gives null both ways.
 */
public abstract class BookSerializer {
	/**
	 * Makes the book object a string is read into: the provider reads books as its own stored
	 * kind, clients as Book.
	 */
	public interface BookFactory {
		/**
		 * uris holds the URI strings read from the JSON; authors, tags and the other lists are
		 * added by bookFromJson only after the book is created.
		 */
		AbstractBook createBook(long id, List uris, String title, String language, String encoding);
	}

	/**
	 * The URIs go straight into _uris rather than through addUri, so no URIS flag is set here; the
	 * flags are replaced by the sender's at the end of bookFromJson anyway.
	 */
	private static final BookFactory CLIENT_BOOKS = new BookFactory() {
		@Override
		public AbstractBook createBook(long id, List uris, String title, String language, String encoding) {
			final Book book = new Book(id, title, language, encoding);
			// Each element is cast to String, which holds because bookFromJson builds the list
			// from getString.
			for (Object uri : uris) {
				book._uris.add(Uri.parse((String) uri));
			}
			return book;
		}
	};

	public static String serialize(AbstractBook book) {
		if (book == null) {
			return null;
		}
		// JSONException is checked, so it is rethrown unchecked and callers need no catch block.
		try {
			return bookToJson(book).toString();
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * CLIENT_BOOKS always creates a Book, so the cast holds; a null or unreadable string gives
	 * null.
	 */
	public static Book deserialize(String string) {
		return (Book) readBook(string, CLIENT_BOOKS);
	}

	/**
	 * The books in the same order; strings that give no book are left out.
	 */
	public static List<Book> deserializeBooks(List<String> strings) {
		// Sized for the input, though the result is shorter by one for each string that gives
		// null.
		final ArrayList<Book> books = new ArrayList<>(strings.size());
		for (String string : strings) {
			final Book book = deserialize(string);
			if (book != null) {
				books.add(book);
			}
		}
		return books;
	}

	/**
	 * The reverse of deserializeBooks; a null element becomes a null string, and an element that
	 * is not an AbstractBook throws ClassCastException.
	 */
	public static List<String> toJsonList(List books) {
		final ArrayList<String> strings = new ArrayList<>(books.size());
		for (Object book : books) {
			strings.add(serialize((AbstractBook) book));
		}
		return strings;
	}

	/**
	 * Reads a book string on the provider's side, as the collection's own kind of book.
	 */
	public static AbstractBook resolveKey(String string, BookCollection collection) {
		// The collection is passed as the BookFactory, so it decides which class the book is built
		// as.
		return readBook(string, collection);
	}

	/**
	 * Only JSONException is caught here; a runtime exception thrown by the factory or by the add
	 * methods reaches the caller.
	 */
	private static AbstractBook readBook(String string, BookFactory factory) {
		if (string == null) {
			return null;
		}
		try {
			return bookFromJson(new JSONObject(string), factory);
		} catch (JSONException e) {
			Log.d("FBREADER", "cannot read book " + string, e);
			return null;
		}
	}

	/**
	 * org.json drops a key whose value is put as null, so a null title, language or encoding is
	 * simply absent; optString then reads it back as null.
	 */
	private static JSONObject bookToJson(AbstractBook book) throws JSONException {
		final JSONObject json = new JSONObject();
		json.put("id", book.getId());
		json.put("title", book.getTitle());
		json.put("language", book.getLanguage());
		json.put("encoding", book.getEncoding());
		final JSONArray uris = new JSONArray();
		for (Uri uri : book.uris()) {
			uris.put(uri.toString());
		}
		json.put("uris", uris);
		final JSONArray authors = new JSONArray();
		for (Author author : book.authors()) {
			authors.put(new JSONObject().put("name", author.name).put("sortKey", author.sortKey));
		}
		json.put("authors", authors);
		final JSONArray tags = new JSONArray();
		for (Tag tag : book.tags()) {
			// Each tag is written as its path of names, and Tag.of rebuilds it from that array
			// when the string is read.
			tags.put(new JSONArray(tag.path()));
		}
		json.put("tags", tags);
		final JSONArray labels = new JSONArray();
		for (BookLabel label : book.labels()) {
			labels.put(new JSONObject().put("uuid", label.uuid).put("name", label.name));
		}
		json.put("labels", labels);
		final JSONArray series = new JSONArray();
		for (SeriesEntry entry : book.series()) {
			// toPlainString keeps the index out of exponent notation; a null index is dropped from
			// the object and reads back as null.
			series.put(new JSONObject()
				.put("title", entry.series.getTitle())
				.put("index", entry.index != null ? entry.index.toPlainString() : null));
		}
		json.put("series", series);
		json.put("hashes", new JSONArray(book.hashes()));
		final JSONArray identities = new JSONArray();
		for (LcpIdentity identity : book.lcpIdentities()) {
			identities.put(new JSONObject().put("provider", identity.provider).put("key", identity.key));
		}
		json.put("lcp", identities);
		// The key is present only when the book has progress, and bookFromJson sets progress only
		// when it finds the key.
		final Range progress = book.getProgress();
		if (progress != null) {
			json.put("progress", new JSONObject().put("numerator", progress.numerator).put("denominator", progress.denominator));
		}
		// The receiver takes these flags as its own, which tells it which fields to store.
		json.put("changed", book.changedInfo());
		return json;
	}

	/**
	 * id is the only required key of the book: without it getLong throws, and readBook returns
	 * null. A missing list key gives an empty list, but a list element of the wrong JSON type
	 * makes the whole book unreadable.
	 */
	private static AbstractBook bookFromJson(JSONObject json, BookFactory factory) throws JSONException {
		final ArrayList<String> uris = new ArrayList<>();
		final JSONArray uriArray = json.optJSONArray("uris");
		// The null check sits in the loop condition, so a missing "uris" array skips the loop.
		for (int i = 0; uriArray != null && i < uriArray.length(); ++i) {
			uris.add(uriArray.getString(i));
		}
		final AbstractBook book = factory.createBook(
			json.getLong("id"),
			uris,
			optString(json, "title"),
			optString(json, "language"),
			optString(json, "encoding")
		);
		final JSONArray authors = json.optJSONArray("authors");
		for (int i = 0; authors != null && i < authors.length(); ++i) {
			final JSONObject author = authors.getJSONObject(i);
			// Both author fields are read with optString, so a missing name or sortKey becomes
			// null rather than failing.
			book.addAuthor(new Author(optString(author, "name"), optString(author, "sortKey")));
		}
		final JSONArray tags = json.optJSONArray("tags");
		for (int i = 0; tags != null && i < tags.length(); ++i) {
			final JSONArray path = tags.getJSONArray(i);
			final String[] names = new String[path.length()];
			for (int j = 0; j < names.length; ++j) {
				names[j] = path.getString(j);
			}
			book.addTag(Tag.of(names));
		}
		final JSONArray labels = json.optJSONArray("labels");
		for (int i = 0; labels != null && i < labels.length(); ++i) {
			final JSONObject label = labels.getJSONObject(i);
			// Unlike authors, labels need both uuid and name; a label that lacks either makes the
			// whole book unreadable.
			book.addLabel(new BookLabel(label.getString("uuid"), label.getString("name")));
		}
		final JSONArray series = json.optJSONArray("series");
		for (int i = 0; series != null && i < series.length(); ++i) {
			final JSONObject entry = series.getJSONObject(i);
			book.addSeriesInfo(optString(entry, "title"), optString(entry, "index"));
		}
		final JSONArray hashes = json.optJSONArray("hashes");
		for (int i = 0; hashes != null && i < hashes.length(); ++i) {
			book.addHash(hashes.getString(i));
		}
		final JSONArray identities = json.optJSONArray("lcp");
		for (int i = 0; identities != null && i < identities.length(); ++i) {
			final JSONObject identity = identities.getJSONObject(i);
			book.addLcpIdentity(optString(identity, "provider"), optString(identity, "key"));
		}
		final JSONObject progress = json.optJSONObject("progress");
		if (progress != null) {
			// Once "progress" is present, both numerator and denominator are required.
			book.setProgress(Range.of(progress.getLong("numerator"), progress.getLong("denominator")));
		}
		// the flags are the sender's, not the ones set while filling this copy
		book.myChangedInfo = json.optInt("changed", 0);
		return book;
	}

	/**
	 * modificationTime and accessTime may be null; the put then leaves the key out, and
	 * deserializeBookmark's has() check turns it back into null.
	 */
	public static String serializeBookmark(Bookmark bookmark) {
		if (bookmark == null) {
			return null;
		}
		try {
			final JSONObject json = new JSONObject();
			json.put("id", bookmark.getId());
			json.put("uid", bookmark.uid);
			json.put("versionUid", bookmark.getVersionUid());
			json.put("bookId", bookmark.bookId);
			json.put("bookTitle", bookmark.bookTitle);
			json.put("text", bookmark.getText());
			json.put("originalText", bookmark.getOriginalText());
			json.put("creationTime", bookmark.creationTime);
			json.put("modificationTime", bookmark.getModificationTime());
			json.put("accessTime", bookmark.getAccessTime());
			json.put("modelId", bookmark.modelId);
			// Each position is written as a three-int array of paragraph, element and char index;
			// a null position leaves the key out.
			json.put("start", positionToJson(bookmark.getStart()));
			json.put("end", positionToJson(bookmark.getEnd()));
			json.put("styleId", bookmark.getStyleId());
			json.put("visible", bookmark.visible);
			json.put("data", bookmark.getData());
			json.put("progress", bookmark.getProgress());
			// The selection's start and end are already strings, taken from getStartJson and
			// getEndJson, and are stored as they are.
			final Bookmark.Selection selection = bookmark.getSelection();
			if (selection != null) {
				final JSONObject selectionJson = new JSONObject();
				selectionJson.put("start", selection.getStartJson());
				selectionJson.put("end", selection.getEndJson());
				selectionJson.put("wordAligned", selection.isWordAligned());
				json.put("selection", selectionJson);
			}
			return json.toString();
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static Bookmark deserializeBookmark(String string) {
		if (string == null) {
			return null;
		}
		try {
			final JSONObject json = new JSONObject(string);
			// Required keys are id, bookId, creationTime, styleId and visible; if any is missing
			// the method logs and returns null. All other strings may be absent and then read as
			// null.
			final Bookmark bookmark = new Bookmark(
				json.getLong("id"),
				optString(json, "uid"),
				optString(json, "versionUid"),
				json.getLong("bookId"),
				optString(json, "bookTitle"),
				optString(json, "text"),
				optString(json, "originalText"),
				json.getLong("creationTime"),
				json.has("modificationTime") ? json.getLong("modificationTime") : null,
				json.has("accessTime") ? json.getLong("accessTime") : null,
				optString(json, "modelId"),
				positionFromJson(json.optJSONArray("start")),
				positionFromJson(json.optJSONArray("end")),
				json.getInt("styleId"),
				json.getBoolean("visible"),
				optString(json, "data"),
				optString(json, "progress")
			);
			// A selection with no wordAligned key makes the whole bookmark unreadable.
			final JSONObject selection = json.optJSONObject("selection");
			if (selection != null) {
				bookmark.setSelection(new Bookmark.Selection(
					optString(selection, "start"),
					optString(selection, "end"),
					selection.getBoolean("wordAligned")
				));
			}
			return bookmark;
		} catch (JSONException e) {
			Log.d("FBREADER", "cannot read bookmark " + string, e);
			return null;
		}
	}

	public static List<Bookmark> deserializeBookmarks(List<String> strings) {
		final ArrayList<Bookmark> bookmarks = new ArrayList<>(strings.size());
		for (String string : strings) {
			final Bookmark bookmark = deserializeBookmark(string);
			if (bookmark != null) {
				bookmarks.add(bookmark);
			}
		}
		return bookmarks;
	}

	public static List<String> toBookmarkJsonList(List bookmarks) {
		final ArrayList<String> strings = new ArrayList<>(bookmarks.size());
		for (Object bookmark : bookmarks) {
			strings.add(serializeBookmark((Bookmark) bookmark));
		}
		return strings;
	}

	private static JSONArray positionToJson(TextPosition position) {
		if (position == null) {
			return null;
		}
		return new JSONArray().put(position.paragraphIndex).put(position.elementIndex).put(position.charIndex);
	}

	/**
	 * The array must hold at least three ints; a shorter one throws, and the bookmark that holds
	 * it reads as null.
	 */
	private static TextPosition positionFromJson(JSONArray json) throws JSONException {
		if (json == null) {
			return null;
		}
		return new TextPosition(json.getInt(0), json.getInt(1), json.getInt(2));
	}

	public static String serializeHighlightingStyle(HighlightingStyle style) {
		if (style == null) {
			return null;
		}
		try {
			// background and foreground are written as longs and read back with getLong, so a
			// colour value keeps all its bits.
			return new JSONObject()
				.put("id", style.styleId)
				.put("timestamp", style.timestamp)
				.put("name", style.getName())
				.put("background", style.background)
				.put("foreground", style.foreground)
				.put("deleted", style.deleted)
				.toString();
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Every field except name is required; a missing one logs and gives null.
	 */
	public static HighlightingStyle deserializeHighlightingStyle(String string) {
		if (string == null) {
			return null;
		}
		try {
			final JSONObject json = new JSONObject(string);
			return new HighlightingStyle(
				json.getInt("id"),
				json.getLong("timestamp"),
				optString(json, "name"),
				json.getLong("background"),
				json.getLong("foreground"),
				json.getBoolean("deleted")
			);
		} catch (JSONException e) {
			Log.d("FBREADER", "cannot read style " + string, e);
			return null;
		}
	}

	public static List<HighlightingStyle> deserializeHighlightingStyles(List<String> strings) {
		final ArrayList<HighlightingStyle> styles = new ArrayList<>(strings.size());
		for (String string : strings) {
			final HighlightingStyle style = deserializeHighlightingStyle(string);
			if (style != null) {
				styles.add(style);
			}
		}
		return styles;
	}

	public static List<String> toStyleJsonList(List styles) {
		final ArrayList<String> strings = new ArrayList<>(styles.size());
		for (Object style : styles) {
			strings.add(serializeHighlightingStyle((HighlightingStyle) style));
		}
		return strings;
	}

	/**
	 * The after keys are written only for a page after the first, so their absence tells
	 * parseFilter to build a first-page query.
	 */
	public static String serializeBookQuery(BookQuery query) {
		try {
			final JSONObject json = new JSONObject()
				.put("matcher", matcherToJson(query.matcher))
				.put("limit", query.limit);
			if (!query.isFirstPage()) {
				json.put("afterSortKey", query.afterSortKey).put("afterId", query.afterId);
			}
			return json.toString();
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Reads a string made by serializeBookQuery.
	 */
	public static BookQuery parseFilter(String string) {
		try {
			final JSONObject json = new JSONObject(string);
			// create applies BookQuery's rule that a null matcher becomes BookMatcher.ALL.
			final BookQuery query = BookQuery.create(matcherFromJson(json.getJSONObject("matcher")), json.getInt("limit"));
			if (!json.has("afterSortKey")) {
				return query;
			}
			// after() takes the page start from this book's getSortKey() and getId(), so the
			// stored sort key is put in as the title.
			final Book after = new Book(json.getLong("afterId"), json.getString("afterSortKey"), null, null);
			return query.after(after);
		} catch (JSONException e) {
			throw new IllegalArgumentException("cannot read book query " + string, e);
		}
	}

	/**
	 * The first instanceof test that matches decides the type, so a matcher that is an instance of
	 * more than one listed class is written as the earliest one. Any class not listed is written
	 * as "all".
	 */
	private static JSONObject matcherToJson(BookMatcher matcher) throws JSONException {
		final JSONObject json = new JSONObject();
		if (matcher instanceof BookMatcher.AndMatcher) {
			final BookMatcher.AndMatcher and = (BookMatcher.AndMatcher) matcher;
			// And matchers recurse, so a chain of ANDs becomes nested "first" and "second" objects
			// of any depth.
			json.put("type", "and").put("first", matcherToJson(and.first)).put("second", matcherToJson(and.second));
		} else if (matcher instanceof BookMatcher.AccountMatcher) {
			json.put("type", "account").put("account", ((BookMatcher.AccountMatcher) matcher).account);
		} else if (matcher instanceof BookMatcher.LocalFileMatcher) {
			json.put("type", "local");
		} else if (matcher instanceof BookMatcher.SeriesMatcher) {
			json.put("type", "series").put("series", ((BookMatcher.SeriesMatcher) matcher).series.getTitle());
		} else if (matcher instanceof BookMatcher.TitleLetterMatcher) {
			json.put("type", "letter").put("letter", ((BookMatcher.TitleLetterMatcher) matcher).titleLetter);
		} else if (matcher instanceof BookMatcher.PatternMatcher) {
			json.put("type", "pattern").put("pattern", ((BookMatcher.PatternMatcher) matcher).pattern);
		} else if (matcher instanceof BookMatcher.NotLabelMatcher) {
			json.put("type", "notLabel").put("label", ((BookMatcher.NotLabelMatcher) matcher).label);
		} else if (matcher instanceof BookMatcher.LabelMatcher) {
			json.put("type", "label").put("label", ((BookMatcher.LabelMatcher) matcher).label);
		} else if (matcher instanceof BookMatcher.TagMatcher) {
			final Tag tag = ((BookMatcher.TagMatcher) matcher).tag;
			// NO_TAG is written with a null path, which leaves the "path" key out; matcherFromJson
			// sees no path array and gives NO_TAG back.
			json.put("type", "tag").put("path", Tag.NO_TAG.equals(tag) ? null : new JSONArray(tag.path()));
		} else if (matcher instanceof BookMatcher.AuthorMatcher) {
			final Author author = ((BookMatcher.AuthorMatcher) matcher).author;
			json.put("type", "author").put("name", author.name).put("sortKey", author.sortKey);
		} else {
			json.put("type", "all");
		}
		return json;
	}

	/**
	 * A missing "type" throws, which parseFilter turns into IllegalArgumentException; an unknown
	 * type reads as BookMatcher.ALL.
	 */
	private static BookMatcher matcherFromJson(JSONObject json) throws JSONException {
		switch (json.getString("type")) {
			case "and":
				return new BookMatcher.AndMatcher(matcherFromJson(json.getJSONObject("first")), matcherFromJson(json.getJSONObject("second")));
			case "account":
				return new BookMatcher.AccountMatcher(optString(json, "account"));
			case "local":
				return new BookMatcher.LocalFileMatcher();
			case "series":
				return new BookMatcher.SeriesMatcher(new Series(optString(json, "series")));
			case "letter":
				return new BookMatcher.TitleLetterMatcher(optString(json, "letter"));
			case "pattern":
				return new BookMatcher.PatternMatcher(optString(json, "pattern"));
			case "notLabel":
				return new BookMatcher.NotLabelMatcher(optString(json, "label"));
			case "label":
				return new BookMatcher.LabelMatcher(optString(json, "label"));
			case "tag": {
				final JSONArray path = json.optJSONArray("path");
				if (path == null) {
					return new BookMatcher.TagMatcher(Tag.NO_TAG);
				}
				final String[] names = new String[path.length()];
				for (int i = 0; i < names.length; ++i) {
					names[i] = path.getString(i);
				}
				return new BookMatcher.TagMatcher(Tag.of(names));
			}
			case "author": {
				final Author author = new Author(optString(json, "name"), optString(json, "sortKey"));
				// An author equal to NO_AUTHOR is swapped for the NO_AUTHOR constant itself, so
				// reference checks against that constant still hold after the round trip.
				return new BookMatcher.AuthorMatcher(Author.NO_AUTHOR.equals(author) ? Author.NO_AUTHOR : author);
			}
			default:
				return BookMatcher.ALL;
		}
	}

	public static String serializeBookmarkQuery(BookmarkQuery query) {
		try {
			final JSONObject json = new JSONObject()
				.put("visible", query.visible)
				.put("limit", query.limit)
				.put("page", query.page);
			if (query.book != null) {
				// The book is embedded as a full book object, not as a string, and is left out
				// when the query has no book.
				json.put("book", bookToJson(query.book));
			}
			return json.toString();
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Reads a string made by serializeBookmarkQuery; its book is read as the collection's kind.
	 */
	public static BookmarkQuery parseQuery(String string, BookCollection collection) {
		try {
			final JSONObject json = new JSONObject(string);
			final JSONObject book = json.optJSONObject("book");
			// The embedded book is built through the collection as factory, as resolveKey does for
			// book strings.
			return new BookmarkQuery(
				book != null ? bookFromJson(book, collection) : null,
				json.getBoolean("visible"),
				json.getInt("limit"),
				json.getInt("page")
			);
		} catch (JSONException e) {
			throw new IllegalArgumentException("cannot read bookmark query " + string, e);
		}
	}

	/**
	 * isNull is true for a missing key and for JSON null; without it, optString would return the
	 * text "null" for a JSON null value rather than a null reference.
	 */
	private static String optString(JSONObject json, String key) {
		return json.isNull(key) ? null : json.optString(key, null);
	}
}
