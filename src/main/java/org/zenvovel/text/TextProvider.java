/*
 * Serves one open book to other processes through a ContentProvider whose query URIs select an
 * operation; arguments arrive in selectionArgs, and results or errors leave as cursors. A set_book
 * query records the book and opens it on a background thread, and while loading is true every
 * query answers with a loading-in-progress error. Two files in the app files dir keep state: BOOK
 * holds the serialized book last opened successfully, and EXCEPTION holds the last opening error.
 * openBookModel uses them to report that error or reopen the saved book once bookModel is gone.
 * insert, update and delete are not supported.
 */
package org.zenvovel.text;

import textmodel.BookmarkPoint;
import book.BookWrapper;
import app.database.cursor.ByteArrayCursor;
import app.database.cursor.IntArrayCursor;
import app.database.cursor.ValuesCursor;
import app.files.BookFolders;
import textmodel.TextModel;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import org.zenvovel.book.Book;
import org.zenvovel.book.BookSerializer;
import org.zenvovel.book.BookStringCache;
import org.zenvovel.filesystem.UriFile;
import org.zenvovel.format.BookFormatException;
import org.zenvovel.format.BookOpeningError;
import org.zenvovel.format.BookOpeningErrorJson;
import org.zenvovel.format.BookOpeningException;
import org.zenvovel.format.FormatDetector;
import org.zenvovel.text.format.TextFormatPlugin;
import org.zenvovel.text.format.TextOnlyPluginCollection;

public class TextProvider extends ContentProvider {
	private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	private static final int FORMAT_DETECT = 1;
	private static final int SET_BOOK = 2;
	private static final int LOAD_BOOK = 3;
	private static final int GET_MODEL_INFO = 4;
	private static final int GET_POSITION = 5;
	private static final int GET_PARAGRAPH = 6;
	private static final int GET_KINDS = 7;
	private static final int GET_LENGTHS = 8;
	private static final int SEARCH = 9;
	private static final int READ_METAINFO = 10;
	private static final int GET_CONTENT = 11;

	/**
	 * Opened book, written by the loader thread and read by queries; null before a load succeeds,
	 * after a failed load, or after a null book is selected.
	 */
	private volatile BookWrapper bookModel;
	private volatile TextOnlyPluginCollection pluginCollection;
	/**
	 * True from selectBook until loadBook finishes, whether or not it succeeds; query checks it
	 * before anything else.
	 */
	private volatile boolean loading;

	@Override
	public boolean onCreate() {
		// Path names do not all match the constant names: position_index maps to GET_CONTENT and
		// label maps to GET_POSITION.
		final String authority = getContext().getPackageName() + ".text";
		uriMatcher.addURI(authority, "detect_mime", FORMAT_DETECT);
		uriMatcher.addURI(authority, "set_book", SET_BOOK);
		uriMatcher.addURI(authority, "book", LOAD_BOOK);
		uriMatcher.addURI(authority, "model", GET_MODEL_INFO);
		uriMatcher.addURI(authority, "position_index", GET_CONTENT);
		uriMatcher.addURI(authority, "label", GET_POSITION);
		uriMatcher.addURI(authority, "para", GET_PARAGRAPH);
		uriMatcher.addURI(authority, "kinds", GET_KINDS);
		uriMatcher.addURI(authority, "lengths", GET_LENGTHS);
		uriMatcher.addURI(authority, "search", SEARCH);
		uriMatcher.addURI(authority, "read_metainfo", READ_METAINFO);
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private File bookFile() {
		return new File(BookFolders.getInstance(getContext()).getAppFilesDir(), "BOOK");
	}

	/**
	 * Opening errors become a row with the simple class name, code, extra and the full error as
	 * JSON; anything else is delegated to ValuesCursor.fromThrowable.
	 */
	private ValuesCursor errorCursor(Throwable exception) {
		if (exception instanceof BookOpeningException) {
			final BookOpeningException ex = (BookOpeningException)exception;
			return new ValuesCursor(
							new String[] {
											"error",
											"code",
											"extra",
											"details"
							},
							new Object [] {
											BookOpeningException.class.getSimpleName(),
											ex.error.code,
											ex.error.extra,
											BookOpeningErrorJson.toJson(ex.error)
							}
			);
		} else {
			return ValuesCursor.fromThrowable(exception);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new IllegalArgumentException("Unsupported URI: " + uri);
	}

	private File exceptionFile() {
		return new File(BookFolders.getInstance(getContext()).getAppFilesDir(), "EXCEPTION");
	}

	/**
	 * A null book clears the model and both state files. A different id clears the stale error and
	 * starts loading. Selecting the book already loaded does nothing, so repeated set_book calls
	 * do not reload it.
	 */
	private void selectBook(final Book book) {
		if (book == null) {
			exceptionFile().delete();
			bookFile().delete();
			this.bookModel = null;
		} else if (bookModel == null || bookModel.book.getId() != book.getId()) {
			exceptionFile().delete();
			loading = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					loadBook(book);
				}
			}).start();
		}
	}

	/**
	 * Uses the plugin of the first of the book's files that any plugin accepts. BOOK is written
	 * only after BookWrapper.open succeeds; on an opening error the error is stored in EXCEPTION
	 * and rethrown.
	 */
	private void saveBook(Book book) throws FileNotFoundException, BookOpeningException {
		TextFormatPlugin plugin = null;
		for (UriFile file : book.files(getContext())) {
			plugin = getPluginCollection().pluginForFile(file);
			if (plugin != null) break;
		}
		if (plugin == null)
			throw new RuntimeException("PRV: NO PLUGIN FOR BOOK " + book.getTitle());

		try {
			this.bookModel = BookWrapper.open(book, plugin,
							BookStringCache.removeForBook(book)
			);
			PrintWriter out = new PrintWriter(bookFile());
			out.println(BookSerializer.serialize(book));
			out.close();
		} catch (BookOpeningException e) {
			this.bookModel = null;
			writeException(e.error);
			throw e;
		}
	}

	/**
	 * Takes a shorter path through BookWrapper.create when the saved BOOK has the same id and
	 * encoding. Any failure there, including the deliberate throw on an encoding change, falls
	 * back to a full open through saveBook.
	 */
	private void loadBook(Book book) {
		try {
			Book loadedBook = readBook();
			// the saved book can be reused only if it is the same book with the same encoding
			if (loadedBook != null && loadedBook.getId() == book.getId()) {
				final String newEncoding = book.getEncoding();
				final String loadedEncoding = loadedBook.getEncoding();
				// Null and non-null encodings count as different, so null against UTF-8 forces a
				// fresh open.
				if (newEncoding == null && loadedEncoding != null
								|| newEncoding != null && !newEncoding.equals(loadedEncoding)) {
					throw new Exception();
				}

				TextFormatPlugin plugin = null;
				for (UriFile file : book.files(getContext())) {
					plugin = getPluginCollection().pluginForFile(file);
					if (plugin != null) break;
				}

				bookModel = BookWrapper.create(book, plugin);
				loading = false;
				return;
			}
		} catch (Throwable ignore) {
			// fall through and open the book anew
		}
		try {
			// Deleting first means a failed open leaves no BOOK behind to reuse.
			bookFile().delete();
			saveBook(book);
		} catch (Exception e) {
			this.bookModel = null;
			// saveBook has already stored opening errors; any other failure is stored as a generic
			// other-code error carrying the message.
			if (!(e instanceof BookOpeningException)) {
				try {
					writeException(new BookOpeningError(BookOpeningError.Code.other, e.getMessage()));
				} catch (FileNotFoundException ignored) {
				}
			}
		} finally {
			// Cleared in every outcome so queries stop returning the loading error.
			loading = false;
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new IllegalArgumentException("Unsupported URI: " + uri);
	}

	/**
	 * Synchronized, so queries run one at a time. Most cases turn any Throwable into an error
	 * cursor, but read_metainfo and unknown URIs throw to the caller instead.
	 */
	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection,
					String[] selectionArgs, String sortOrder) {
		if (loading) return errorCursor(new BookLoadingInProgressException());
		switch (uriMatcher.match(uri)) {
			case FORMAT_DETECT: {
				try {
					return new ValuesCursor(new String[]{"mime"},
									new Object[]{
													FormatDetector.instance(getContext()).detectMime(
																	UriFile.createFileByUri(getContext(), Uri.parse(selectionArgs[0]))
													)
									}
					);
				} catch (Throwable e) {
					return errorCursor(e);
				}
			}
			case SET_BOOK: {
				try {
					// Returns at once with a placeholder row; the load itself runs on the thread
					// started by selectBook.
					selectBook(BookSerializer.deserialize(selectionArgs[0]));
					return new ValuesCursor(new String[]{"dummy"}, new Object[]{null});
				} catch (Throwable e) {
					return errorCursor(e);
				}
			}
			case LOAD_BOOK: {
				try {
					return new ValuesCursor(new String[]{"book"},
									new Object[]{
													BookSerializer.serialize(
																	openBookModel().book
													)
									}
					);
				} catch (Throwable e) {
					return errorCursor(e);
				}
			}
			case GET_MODEL_INFO: {
				try {
					final TextModel model = getModel(selectionArgs[0]);
					return new ValuesCursor(
									new String[]{"size", "fixedPages", "format"},
									new Object[]{model.getParagraphCount(),
													openBookModel().hasFixedPages(model) ? 1 : 0,
													openBookModel().getFormat()
									}
					);
				} catch (Throwable e) {
					return errorCursor(e);
				}
			}
			case GET_POSITION: {
				try {
					final BookmarkPoint point = openBookModel().getBookmark(selectionArgs[0]);
					return new ValuesCursor(
									new String[]{"model", "para"},
									new Object[]{point.model, point.paragraph}
					);
				} catch (Throwable e) {
					return errorCursor(e);
				}
			}
			case GET_PARAGRAPH: {
				try {
					final TextModel model = getModel(selectionArgs[0]);
					return new ParagraphElementCursor(getContext(),
									model.getParagraph(Integer.parseInt(selectionArgs[1])),
									model.getLanguage()
					);
				} catch (Throwable e) {
					return errorCursor(e);
				}
			}
			case GET_KINDS: {
				try {
					return new ByteArrayCursor(getModel(selectionArgs[0]).getKinds());
				} catch (Throwable e) {
					return errorCursor(e);
				}
			}
			case GET_LENGTHS: {
				try {
					return new IntArrayCursor(getModel(selectionArgs[0]).getLengths());
				} catch (Throwable e) {
					return errorCursor(e);
				}
			}
			case SEARCH: {
				try {
					final List list = getModel(selectionArgs[0])
									.search(selectionArgs[1], Boolean.valueOf(selectionArgs[2]));
					return new SearchResultCursor(list);
				} catch (Throwable e) {
					return errorCursor(e);
				}
			}
			case READ_METAINFO: {
				final Book book = BookSerializer.deserialize(selectionArgs[0]);
				if (book == null) {
					throw new RuntimeException("read_metainfo: book deserialization error");
				}
				// Stops after the first file whose plugin reads metadata without a format error.
				// Files with no plugin are skipped, and if no file succeeds the book is returned
				// as it was deserialized.
				for (UriFile file : book.files(getContext())) {
					TextFormatPlugin plugin = getPluginCollection().pluginForFile(file);
					if (plugin == null) continue;
					try {
						plugin.readMetainfo(book, file);
					} catch (BookFormatException ignore) {
						continue;
					}
					break;
				}
				return new ValuesCursor(
								new String [] {"book"},
								new Object [] {BookSerializer.serialize(book)}
				);
			}
			case GET_CONTENT: {
				try {
					final BookWrapper wrapper = openBookModel();
					// Keeps the caller from receiving the contents of a book other than the one it
					// asked about.
					if (wrapper.book.getId() != Long.parseLong(selectionArgs[0])) {
						throw new IllegalStateException("Book changed");
					}
					return new ContentCursor(getContext(), wrapper);
				} catch (Throwable e) {
					return errorCursor(e);
				}
			}
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
					String[] selectionArgs) {
		throw new IllegalArgumentException("Unsupported URI: " + uri);
	}

	private TextOnlyPluginCollection getPluginCollection() {
		if (pluginCollection == null) {
			synchronized (this) {
				pluginCollection = new TextOnlyPluginCollection(getContext());
			}
		}
		return pluginCollection;
	}

	/**
	 * Returns null when BOOK cannot be read, for example when it was never written; lines are
	 * joined without separators before deserializing.
	 */
	private Book readBook() {
		try (BufferedReader in = new BufferedReader(new FileReader(bookFile()))) {
			final StringBuilder builder = new StringBuilder();
			for (; ; ) {
				String line = in.readLine();
				if (line == null) break;
				builder.append(line);
			}
			return BookSerializer.deserialize(builder.toString());
		} catch (IOException e) {
			return null;
		}
	}

	private void writeException(BookOpeningError error) throws FileNotFoundException {
		PrintWriter out = new PrintWriter(exceptionFile());
		out.println(BookOpeningErrorJson.toJson(error));
		out.close();
	}

	/**
	 * With no model in memory, EXCEPTION decides the outcome: a line starting with { is a JSON
	 * error, otherwise the first line is an integer code and the second line its extra text. If
	 * the file is absent or unreadable, the saved BOOK is selected again, which starts a
	 * background load, so this call returns null while that load runs.
	 */
	private BookWrapper openBookModel() throws BookOpeningException {
		if (bookModel == null) {
			try (BufferedReader in = new BufferedReader(new FileReader(exceptionFile()))) {
				final String line = in.readLine();
				if (line != null && line.startsWith("{")) {
					throw new BookOpeningException(BookOpeningErrorJson.fromJson(line));
				} else {
					throw new BookOpeningException(new BookOpeningError(Integer.parseInt(line), in.readLine()));
				}
			} catch (BookOpeningException e) {
				// Rethrown here so the generic catch below does not swallow the stored error.
				throw e;
			} catch (Throwable e) {
				selectBook(readBook());
			}
		}
		return bookModel;
	}

	private TextModel getModel(String modelName) throws BookOpeningException {
		BookWrapper wrapper = openBookModel();
		if (wrapper == null) throw new RuntimeException("Book not selected");
		final TextModel model;
		// A null model name selects the main model, and a model with no paragraphs is treated as
		// missing.
		if (modelName == null) {
			model = wrapper.getMainModel();
		} else {
			model = wrapper.getModel(modelName);
		}
		if (model == null || model.getParagraphCount() == 0) throw new RuntimeException("No model for id = "
						+ modelName);
		return model;
	}
}
