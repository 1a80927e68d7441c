/*
 * Serves the library repository to other components through URIs whose path is the name of a
 * QueryType, WriteCommand or InvalidationTarget constant. onCreate registers all three enums in
 * one UriMatcher with consecutive codes and records each code in the map for its own operation.
 * query, update and delete look the matched code up only in their own map, so a path of another
 * kind is rejected. Arguments travel as strings in selectionArgs, read by position and parsed per
 * case; projection, selection, sortOrder and ContentValues are not read. Results come back as a
 * one-row "value" cursor or a ListCursor.
 */
package org.zenvovel.library;

import position.StoredPosition;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import app.database.cursor.ListCursor;
import app.database.cursor.ValuesCursor;

import app.data.InvalidationTarget;
import app.data.QueryType;
import app.data.WriteCommand;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import org.zenvovel.filesystem.UriFile;

public class LibraryProvider extends ContentProvider {
	private final TreeMap queryTypes = new TreeMap();
	private final TreeMap updateTypes = new TreeMap();
	/**
	 * Unmatched URIs give -1, which is never a key in the three maps, so lookups return null.
	 */
	private final UriMatcher uriMatcher = new UriMatcher(-1);
	private final TreeMap deleteTypes = new TreeMap();

	/**
	 * Fetched again on every call rather than cached in a field.
	 */
	private BookSyncProvider getLibrary() {
		return LibraryRepository.getRepository(getContext());
	}

	/**
	 * Any exception while parsing or creating the file yields null, and that null is passed on to
	 * the repository call.
	 */
	private UriFile toUriFile(String filePath) {
		try {
			return UriFile.createFileByUri(getContext(), Uri.parse(filePath));
		} catch(Exception e) {
		}
		return null;
	}

	/**
	 * One row with a single column named "value"; callers encode booleans as 1 or 0 before
	 * wrapping.
	 */
	private Cursor singleValueCursor(Object value) {
		Object[] valueArray = new Object[1];
		valueArray[0] = value;
		return new ValuesCursor(new String[] {"value"}, valueArray);
	}

	/**
	 * An unknown path throws, but a failure inside a case, such as too few selectionArgs or a null
	 * array, is printed and reported as 0 rows.
	 */
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		InvalidationTarget invalidationTarget = (InvalidationTarget) deleteTypes.get(uriMatcher.match(uri));
		if(invalidationTarget == null) {
			throw new IllegalArgumentException("Unsupported delete URI: " + uri);
		}
		try {
			switch(invalidationTarget) {
				case book:
					// Boolean.valueOf yields true only for "true", ignoring case; any other
					// string, or a missing second value, gives false.
					getLibrary().setBookFavorite(selectionArgs[0], Boolean.valueOf(selectionArgs[1]));
					return 1;
				case local_book_files:
					getLibrary().clearBookState(selectionArgs[0]);
					return 1;
				case local_uris:
					getLibrary().resetCollection();
					return 1;
				case book_from_recently_opened:
					getLibrary().removeBookRecord(selectionArgs[0]);
					return 1;
				case booklabel_by_uuid:
					getLibrary().deleteBookFile(selectionArgs[0]);
					return 1;
				case bookmark:
					getLibrary().saveBook(selectionArgs[0]);
					return 1;
				case clear_scan_failure_list:
					getLibrary().closeCollection();
					return 1;
				case purge_booklabels:
					// Every selectionArgs entry is passed as one list, so the count of arguments
					// is not fixed.
					getLibrary().deleteBooks(Arrays.asList(selectionArgs));
					return 1;
				case purge_bookmarks:
					getLibrary().addBooksList(Arrays.asList(selectionArgs));
					return 1;
			}
		} catch(Throwable t) {
			t.printStackTrace();
			return 0;
		}
		// Reached only for a constant that has no case in the switch above.
		throw new IllegalArgumentException("Unsupported delete URI: " + uri);
	}

	public String getType(Uri uri) {
		return null;
	}

	public Uri insert(Uri uri, ContentValues contentvalues) {
		throw new IllegalArgumentException("Unsupported URI: " + uri);
	}

	/**
	 * Codes run on across the enums: if QueryType had 3 constants, they would get 1 to 3 and the
	 * first WriteCommand would get 4. The authority is the package name plus ".library", and each
	 * path is the constant's exact name.
	 */
	public boolean onCreate() {
		int counter = 1;
		String authority = getContext().getPackageName() + ".library";
		for(QueryType queryType:QueryType.values()) {
			queryTypes.put(counter, queryType);
			uriMatcher.addURI(authority, queryType.name(), counter);
			counter++;
		}
		for(WriteCommand writeCommand:WriteCommand.values()) {
			updateTypes.put(counter, writeCommand);
			uriMatcher.addURI(authority, writeCommand.name(), counter);
			counter++;
		}
		for(InvalidationTarget invalidationTarget:InvalidationTarget.values()) {
			deleteTypes.put(counter, invalidationTarget);
			uriMatcher.addURI(authority, invalidationTarget.name(), counter);
			counter++;
		}
		return true;
	}

	/**
	 * Unlike update and delete, an unknown path here returns an error cursor instead of throwing.
	 */
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		try {
			QueryType queryType = (QueryType) queryTypes.get(uriMatcher.match(uri));
			if(queryType == null) {
				return ValuesCursor.errorCursor("Unsupported query URI: " + uri);
			}
			switch(queryType) {
				case books_count:
					return singleValueCursor(getLibrary().getBookTotal());

				case bookmarks_count:
					return singleValueCursor(getLibrary().getCollectionSize());

				case status:
					return singleValueCursor(getLibrary().getBuildStatusName());

				case mime_for_file:
					// toUriFile can hand null to the repository when the argument is not a usable
					// URI.
					return singleValueCursor(getLibrary().getBookTitleByFile(toUriFile(selectionArgs[0])));

				case mime_for_uri:
					return singleValueCursor(getLibrary().getBookNameByUri(Uri.parse(selectionArgs[0])));

				case metainfo_rescan_required:
					return singleValueCursor(getLibrary().hasFileBook(toUriFile(selectionArgs[0])) ? 1 : 0);

				case has_books_for_query:
					return singleValueCursor(getLibrary().isBookInCollection(selectionArgs[0]) ? 1 : 0);

				case list_books_for_query:
					List list28 = getLibrary().getBooksMatching(selectionArgs[0]);
					return new ListCursor(list28);

				case list_books_by_hashes:
					List list27 = getLibrary().getBooksInList(Arrays.asList(selectionArgs));
					return new ListCursor(list27);

				case list_non_cloud_books:
					List list26 = getLibrary().getBooksByTag(selectionArgs[0]);
					return new ListCursor(list26);

				case list_unknown_cloud_hashes:
					// The first argument is passed alone and the rest as a list: ["a", "h1", "h2"]
					// becomes "a" and [h1, h2].
					List list25 = getLibrary().excludeHashes(selectionArgs[0], Arrays.asList((String[])Arrays.copyOfRange(selectionArgs, 1, selectionArgs.length)));
					return new ListCursor(list25);

				case sync_cloud_book:
					// The whole argument array is passed through unchanged.
					return singleValueCursor(getLibrary().syncBook(selectionArgs));

				case list_titles_for_query:
					List list24 = getLibrary().getBooksByQuery(selectionArgs[0]);
					return new ListCursor(list24);

				case list_first_title_letters:
					List list23 = getLibrary().getBookAll();
					return new ListCursor(list23);

				case book_by_file:
					return singleValueCursor(getLibrary().getBookJsonByFile(toUriFile(selectionArgs[0])));

				case book_by_id:
					return singleValueCursor(getLibrary().getBookJsonById(Long.valueOf(selectionArgs[0])));

				case book_by_hash:
					return singleValueCursor(getLibrary().getBookJsonByKey(selectionArgs[0]));

				case book_by_uri:
					return singleValueCursor(getLibrary().getBookJsonByUri2(Uri.parse(selectionArgs[0])));

				case book_recently_opened_by_index:
					return singleValueCursor(getLibrary().getBookJsonByIndex(Integer.valueOf(selectionArgs[0])));

				case save_book:
					return singleValueCursor(getLibrary().syncBookChanges(selectionArgs[0]));

				case add_book_uri:
					return singleValueCursor(getLibrary().updateBookAuthorInfo(Long.valueOf(selectionArgs[0]), selectionArgs[1], selectionArgs[2]));

				case add_cloud_uri:
					return singleValueCursor(getLibrary().insertBookEntry(Long.valueOf(selectionArgs[0]), selectionArgs[1], selectionArgs[2], selectionArgs[3]));

				case remove_cloud_uris:
					return singleValueCursor(getLibrary().getBookValue(Long.valueOf(selectionArgs[0]), selectionArgs[1]));

				case cloud_uris:
					List booklistUris = getLibrary().getBookUrisByKey(selectionArgs[0], selectionArgs[1]);
					return new ListCursor(booklistUris);

				case has_cloud_uri:
					return singleValueCursor(getLibrary().isBookTagged(selectionArgs[0], selectionArgs[1]) ? 1 : 0);

				case add_book_cover_uri:
					return singleValueCursor(getLibrary().updateBookSeriesEntry(Long.valueOf(selectionArgs[0]), selectionArgs[1], selectionArgs[2], selectionArgs[3]));

				case remove_book_cover_uris:
					return singleValueCursor(getLibrary().getBookJsonWithUpdate(Long.valueOf(selectionArgs[0]), selectionArgs[1]));

				case book_cover_uris:
					List seriesUris = getLibrary().getBookUris(selectionArgs[0], selectionArgs[1]);
					return new ListCursor(seriesUris);

				case list_books_recently_added:
					// The last argument is the integer and all earlier ones form the array: ["x",
					// "y", "20"] gives ["x", "y"] and 20. An empty array makes copyOf fail with a
					// negative length, which the outer catch turns into an error cursor.
					List artistItems = getLibrary().getBooksByIdsPage(Arrays.copyOf(selectionArgs, selectionArgs.length - 1), Integer.valueOf(selectionArgs[selectionArgs.length - 1]));
					return new ListCursor(artistItems);

				case list_books_recently_opened:
					List items = getLibrary().getBooksByHashes(Arrays.copyOf(selectionArgs, selectionArgs.length - 1), Integer.valueOf(selectionArgs[selectionArgs.length - 1]));
					return new ListCursor(items);

				case list_visible_books_recently_added:
					// The third argument is optional and defaults to 0 when there are fewer than
					// three.
					List hashKeys = getLibrary().getBookIdsPage(selectionArgs[0], Integer.valueOf(selectionArgs[1]), selectionArgs.length >= 3 ? Integer.valueOf(selectionArgs[2]).intValue() : 0);
					return new ListCursor(hashKeys);

				case list_visible_books_recently_opened:
					List hashValues = getLibrary().getBookIdsInRange(selectionArgs[0], Integer.valueOf(selectionArgs[1]), selectionArgs.length >= 3 ? Integer.valueOf(selectionArgs[2]).intValue() : 0);
					return new ListCursor(hashValues);

				case list_authors:
					List bookCollections = getLibrary().getBookInfosByHashes(selectionArgs);
					return new ListCursor(bookCollections);

				case list_visible_authors:
					List bookCursors;
					// Four or more arguments select the filtered call; otherwise only the first
					// argument is used.
					if(selectionArgs.length >= 4) {
						List bookRanges = getLibrary().getBooksByFilter(selectionArgs[0], Integer.valueOf(selectionArgs[1]).intValue(), selectionArgs[2], selectionArgs[3]);
						bookCursors = bookRanges;
					} else {
						List bookCollection = getLibrary().getBooksByPattern(selectionArgs[0]);
						bookCursors = bookCollection;
					}
					return new ListCursor(bookCursors);

				case has_series:
					return singleValueCursor(getLibrary().isCollectionReady() ? 1 : 0);

				case has_visible_series:
					return singleValueCursor(getLibrary().hasBookWithHash(selectionArgs[0]) ? 1 : 0);

				case list_series:
					List seriesCollections = getLibrary().getAllBookFormats();
					return new ListCursor(seriesCollections);

				case list_visible_series:
					List seriesCursors;
					// Three or more arguments select the search call; otherwise only the first
					// argument is used.
					if(selectionArgs.length >= 3) {
						List seriesRanges = getLibrary().getBooksBySearch(selectionArgs[0], Integer.valueOf(selectionArgs[1]).intValue(), selectionArgs[2]);
						seriesCursors = seriesRanges;
					} else {
						List seriesCollection = getLibrary().getBookSuggestions(selectionArgs[0]);
						seriesCursors = seriesCollection;
					}
					return new ListCursor(seriesCursors);

				case list_tags:
					List titles = getLibrary().getBookInfos(selectionArgs);
					return new ListCursor(titles);

				case list_labels:
					List items2 = getLibrary().getAllTags();
					return new ListCursor(items2);

				case save_bookmark_and_return:
					return singleValueCursor(getLibrary().saveBookFormat(selectionArgs[0]));

				case list_bookmarks_with_positions:
					List bookEntries = getLibrary().getBookListWithFilter(selectionArgs[0], true);
					return new ListCursor(bookEntries);

				case list_bookmarks_for_query:
					List booksList = getLibrary().getBookIdsMatching(selectionArgs[0]);
					return new ListCursor(booksList);

				case list_deleted_bookmark_uids:
					List bookInfos = getLibrary().getAllBookIds();
					return new ListCursor(bookInfos);

				case stored_position:
					StoredPosition bookmark = getLibrary().getBookImage(Long.parseLong(selectionArgs[0]));
					// A missing position gives a cursor with no rows, not a row of nulls.
					if(bookmark == null) {
						return new ListCursor(Collections.EMPTY_LIST);
					}
					// One row with columns p, e and c for the paragraph, element and character
					// indexes of the position, and ts for the timestamp.
					String columns[] = {
							"p", "e", "c", "ts"};
					Object values[] = {
							bookmark.position.getParagraphIndex(), bookmark.position.getElementIndex(), bookmark.position.getCharIndex(), bookmark.timestamp};
					return new ValuesCursor(columns, values);

				case stored_position_with_data:
					return PositionRecords.toCursor(getLibrary().getBookBitmap(Long.parseLong(selectionArgs[0])));

				case latest_open_timestamp:
					Long bookTimestamp = getLibrary().getBookTimestamp(Long.valueOf(selectionArgs[0]));
					// A null timestamp also gives an empty cursor, so callers should test the row
					// count, not the value.
					return bookTimestamp == null ? new ListCursor(Collections.EMPTY_LIST) : singleValueCursor(bookTimestamp);

				case can_remove_book:
					return singleValueCursor(getLibrary().setBookVisible(selectionArgs[0], Boolean.valueOf(selectionArgs[1])) ? 1 : 0);

				case option_for_book:
					return singleValueCursor(getLibrary().getBookField(selectionArgs[0], selectionArgs[1]));

				case description:
					return singleValueCursor(getLibrary().getBookAnnotation(selectionArgs[0]));

				case list_deleted_booklabel_uuids:
					List deletionList = getLibrary().getBookPage(Integer.valueOf(selectionArgs[0]), Integer.valueOf(selectionArgs[1]));
					return new ListCursor(deletionList);

				case scan_failures:
					List entries = getLibrary().getBooksByPage(Integer.valueOf(selectionArgs[0]));
					return new ListCursor(entries);

				case is_hyperlink_visited:
					return singleValueCursor(getLibrary().hasBookValue(selectionArgs[0], selectionArgs[1]) ? 1 : 0);

				case highlighting_style_by_id:
					return singleValueCursor(getLibrary().getBookKeyByIndex(Integer.valueOf(selectionArgs[0])));

				case list_highlighting_styles:
					List highlightingStyleList = getLibrary().getRecentBookIds();
					return new ListCursor(highlightingStyleList);

				case default_highlighting_style_id:
					return singleValueCursor(getLibrary().getBookCount());

				default:
					return ValuesCursor.errorCursor("Unsupported query: " + queryType);

			}

		} catch(Throwable t) {
			t.printStackTrace();
			return ValuesCursor.fromThrowable(t);
		}
	}

	/**
	 * The code is looked up before the try, so an unknown path throws, while a failure inside a
	 * case is printed and returns 0.
	 */
	public int update(Uri uri, ContentValues values, String where, String selectionArgs[]) {
		WriteCommand writeCommand = (WriteCommand) updateTypes.get(uriMatcher.match(uri));
		if(writeCommand == null) {
			throw new IllegalArgumentException("Unsupported update URI: " + uri);
		}
		try {
			switch(writeCommand) {
				case set_status:
					// Boolean results map to 1 or 0; cases that return nothing report 1 whenever
					// no exception occurs.
					return getLibrary().setBuildStatusByName(selectionArgs[0]) ? 1 : 0;

				case add_book_to_recently_opened:
					getLibrary().removeBook(selectionArgs[0]);
					return 1;

				case save_bookmark:
					getLibrary().saveBookFormat(selectionArgs[0]);
					return 1;

				case store_position:
					// Needs five arguments: the id, then three ints and a long for the
					// StoredPosition.
					getLibrary().setBookImage(Long.valueOf(selectionArgs[0]), new StoredPosition(Integer.valueOf(selectionArgs[1]).intValue(), Integer.valueOf(selectionArgs[2]).intValue(), Integer.valueOf(selectionArgs[3]).intValue(), Long.valueOf(selectionArgs[4])));
					return 1;

				case merge_synced_position:
					return getLibrary().setBookImageById(Long.parseLong(selectionArgs[0]), new StoredPosition(Integer.parseInt(selectionArgs[1]), Integer.parseInt(selectionArgs[2]), Integer.parseInt(selectionArgs[3]), Long.valueOf(Long.parseLong(selectionArgs[4])))) ? 1 : 0;

				case store_position_with_data:
					// PositionRecords.fromRow gets the whole array, id at index 0 included.
					getLibrary().setBookIcon(Long.parseLong(selectionArgs[0]), PositionRecords.fromRow(selectionArgs));
					return 1;

				case enrich_position:
					// Reads an eighth argument at index 7 in addition to what fromRow consumes.
					return getLibrary().setBookIconWithName(Long.parseLong(selectionArgs[0]), PositionRecords.fromRow(selectionArgs), selectionArgs[7]) ? 1 : 0;

				case enrich_bookmark_position:
					return getLibrary().isBookMatching(selectionArgs[0], selectionArgs[1], selectionArgs[2]) ? 1 : 0;

				case mark_as_opened:
					getLibrary().updateBookTimestamp(Long.valueOf(selectionArgs[0]), Long.valueOf(selectionArgs[1]));
					return 1;

				case set_option_for_book:
					getLibrary().setBookTitleAndLanguage(selectionArgs[0], selectionArgs[1], selectionArgs[2]);
					return 1;

				case resolve_conflict:
					// The second argument goes through toUriFile, so a bad URI reaches the
					// repository as null.
					getLibrary().setBookFileAndMode(selectionArgs[0], toUriFile(selectionArgs[1]), selectionArgs[2]);
					return 1;

				case mark_hyperlink_as_visited:
					getLibrary().setBookTitle(selectionArgs[0], selectionArgs[1]);
					return 1;

				case save_highlighting_style:
					getLibrary().updateBookPaths(selectionArgs[0]);
					return 1;

				case set_default_highlighting_style_id:
					getLibrary().refreshBookIndex(Integer.valueOf(selectionArgs[0]));
					return 1;

				case save_book_annotation:
					getLibrary().setBookAnnotation(selectionArgs[0], selectionArgs[1], selectionArgs[2]);
					return 1;

				case rescan:
					getLibrary().setFileType(toUriFile(selectionArgs[0]), selectionArgs[1]);
					return 1;
			}
		} catch(Throwable t2) {
			t2.printStackTrace();
			return 0;
		}
		// Reached only for a WriteCommand constant that has no case in the switch above.
		throw new IllegalArgumentException("Unsupported update URI: " + uri);
	}
}
