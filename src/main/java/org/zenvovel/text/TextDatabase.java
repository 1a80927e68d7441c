/*
 * Reads and writes book data through an Android content provider: each call builds a content URI
 * of the form authority/method, passes its arguments as selection arguments and decodes the
 * returned cursor. Book-level reads of the book, labels, models and the position index lock on the
 * TextDatabase instance. BookText, an inner class, lazily loads per-model arrays of kinds and
 * lengths under that same lock, while its readParagraph, search and getPageIndex lock on the
 * BookText itself. Paragraph rows arrive in the type, text and number layout that
 * ParagraphElementCursor produces and are rebuilt into the ParagraphElement classes declared here.
 */
package org.zenvovel.text;

import textmodel.BookmarkPoint;
import textmodel.MapBuilder;
import textmodel.TextIndex;
import position.TextPosition;

import androidx.collection.LruCache;
import app.files.BookFolders;
import routes.AppIdentityProvider;
import org.json.simple.JSONValue;
import app.position.BookModel;
import app.position.BookmarkRequests;
import app.position.ComicPageMap;
import position.ModelIndex;

import toc.TextModel;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zenvovel.book.Book;
import org.zenvovel.book.BookSerializer;
import org.zenvovel.format.BookException;
import org.zenvovel.format.BookFormatException;
import org.zenvovel.format.BookNotOpenableException;
import org.zenvovel.format.BookOpeningError;
import org.zenvovel.format.BookOpeningErrorJson;
import org.zenvovel.format.BookOpeningException;
import org.zenvovel.image.FileImage;

public final class TextDatabase {
	private final Context context;
	private final String authority;

	public TextDatabase(Context context) {
		// The default authority is the application id with the suffix .text.
		this(context, AppIdentityProvider.getInstance(context).getApplicationId() + ".text");
	}

	TextDatabase(Context context, String authority) {
		// Stores the application context rather than the one passed in.
		this.context = context.getApplicationContext();
		this.authority = authority;
	}

	private Cursor query(String method, String... args) {
		// Tries the resolver up to five times while it returns null, with an empty projection, no
		// selection and the args as selection arguments; after five null results the caller gets
		// null.
		for (int i = 0; i < 5; ++i) {
			Cursor cursor = context.getContentResolver().query(
					buildUri(method), new String[0], null, args, null
			);
			if (cursor != null) {
				return cursor;
			}
		}
		return null;
	}

	private Uri buildUri(String method) {
		return Uri.parse("content://" + authority + "/" + method);
	}

	public synchronized Book readBook() {
		try {
			Cursor cursor = query("book");
			try {
				// The book comes from the first row's book column as serialized text; any failure,
				// a null cursor included, makes the method return null.
				cursor.moveToFirst();
				Book book = BookSerializer.deserialize(
						cursor.getString(cursor.getColumnIndexOrThrow("book"))
				);
				cursor.close();
				return book;
			} catch(Throwable t) {
					// Closes the cursor on the failure path and attaches a close failure to the
					// original throwable before rethrowing it; the other readers here repeat this
					// pattern.
					try {
					cursor.close();
				} catch(Throwable t2) {
					t.addSuppressed(t2);
				}
				throw t;
			}
		}
		catch(Throwable err) {
			return null;
		}
	}

	public synchronized BookmarkPoint readLabel(String name) {
		try {
			Cursor cursor = query("label", name);
			try {
				cursor.moveToFirst();
				// An error column marks a failed lookup, which ends in null; otherwise the label
				// is built from the model and para columns.
				int col = cursor.getColumnIndex("error");
				if (col < 0) {
					BookmarkPoint label = new BookmarkPoint(
							cursor.getString(cursor.getColumnIndex("model")),
							cursor.getInt(cursor.getColumnIndex("para")));
					cursor.close();
					return label;
				}
			} catch(Throwable t) {
				try {
					cursor.close();
				} catch(Throwable t2) {
					t.addSuppressed(t2);
				}
				throw t;
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Retrieves model information from database
	 * @param model - model identifier
	 * @return BookText model with information; the exception stored in database for this model is thrown instead, if any.
	 * Null if the stored error is not recognized or the query fails.
	 */
	public synchronized BookText readModel(String model) throws BookException {
		try {
			Cursor cursor = query("model", model);
			try {
				cursor.moveToFirst();
				int error = cursor.getColumnIndex("error");
				if (error < 0) {
					// fixedPages and format are optional columns: a missing format gives null, a
					// missing fixedPages gives false.
					int fixedPages = cursor.getColumnIndex("fixedPages");
					int indexFormat = cursor.getColumnIndex("format");
					String format = indexFormat >= 0 ? cursor.getString(indexFormat) : null;
					int size = cursor.getInt(cursor.getColumnIndex("size"));
					BookText bookText = new BookText(model, format, size, fixedPages >= 0 && cursor.getInt(fixedPages) != 0);
					cursor.close();
					return bookText;
				}
				// The error column names the exception class to rebuild, compared by simple name;
				// a name matching none of the four ends with the cursor closed and null returned.
				if (BookFormatException.class.getSimpleName().equals(cursor.getString(error))) {
					String message = cursor.getString(cursor.getColumnIndex("message"));
					throw new BookFormatException(message);
				} else if (BookNotOpenableException.class.getSimpleName().equals(cursor.getString(error))) {
					String message = cursor.getString(cursor.getColumnIndex("message"));
					throw new BookNotOpenableException(message);
				} else if (BookOpeningException.class.getSimpleName().equals(cursor.getString(error))) {
					int messageIndex = cursor.getColumnIndex("details");
					BookOpeningError openingError;
					// Structured details as JSON are preferred; without them the error is built
					// from the code and extra columns.
					if (messageIndex >= 0 && !cursor.isNull(messageIndex)) {
						openingError = BookOpeningErrorJson.fromJson(cursor.getString(messageIndex));
					} else {
						int code = cursor.getInt(cursor.getColumnIndex("code"));
						String detailedMessage = cursor.getString(cursor.getColumnIndex("extra"));
						openingError = new BookOpeningError(code, detailedMessage);
					}
					throw new BookOpeningException(openingError);
				} else if (BookLoadingInProgressException.class.getSimpleName().equals(cursor.getString(error))) {
					throw new BookLoadingInProgressException();
				}
				cursor.close();
			} catch(Throwable t) {
				try {
					cursor.close();
				} catch (Throwable t2) {
					t.addSuppressed(t2);
				}
				throw t;
			}
		} catch (BookException ex) {
			throw ex;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public synchronized BookText findModel(String model) {
		try {
			// Same as readModel, but every throwable, the stored book exceptions included, becomes
			// null.
			return readModel(model);
		} catch(Throwable ex) {}
		return null;
	}

	public synchronized BookModel readPositionIndex(Book book) throws BookOpeningException {
		try {
			Cursor cursor = query("position_index", String.valueOf(book.getId()));
			try {
				Map<String,Integer> map = new HashMap<>();
				String format = null;
				List<ComicPageMap.ComicPageEntry> pages = new ArrayList<ComicPageMap.ComicPageEntry>();
				List<String> archiveNames = new ArrayList<String>();
				List<String> archivePaths = new ArrayList<String>();
				// Each row's kind column selects how columns 1 to 3 are read; rows of other kinds
				// are ignored.
				while (cursor.moveToNext()) {
					String kind = cursor.getString(cursor.getColumnIndexOrThrow("kind"));
					switch (kind) {
						case "model":
							// The entry with a null name is taken as the main model and must be
							// present, or the whole read fails.
							map.put(cursor.getString(1), cursor.getInt(2));
							break;
						case "format":
							format = cursor.getString(1);
							break;
						case "page":
							pages.add(new ComicPageMap.ComicPageEntry(cursor.getString(1), cursor.getInt(2)));
							break;
						case "archive":
							// archiveNames and archivePaths are filled in step, so equal indexes
							// describe the same archive.
							archiveNames.add(cursor.getString(1));
							archivePaths.add(cursor.getString(3));
							break;
					}
				}
				if (!map.containsKey(null))
					throw new IllegalStateException("Missing main model");
				BookmarkRequests positionIndex;
				// Comic formats get a ComicPageMap built from the page rows, the main model's
				// value and the archive lists; any other format, including none, uses a ModelIndex
				// over the model map.
				if (Arrays.asList("CBZ", "CBR", "CB7").contains(format)) {
					ComicPageMap.ComicFormat comicFormat = ComicPageMap.ComicFormat.valueOf(format);
					positionIndex = new ComicPageMap(comicFormat, pages, map.get(null), archiveNames, archivePaths);
				} else
					positionIndex = new ModelIndex(map);
				BookModel bookModel = new BookModel(positionIndex);
				cursor.close();
				return bookModel;
			} catch (Throwable t) {
				try {
					cursor.close();
				} catch (Throwable t2) {
					t.addSuppressed(t2);
				}
				throw t;
			}
		} catch (Exception e) {
			// Every failure here, a missing main model included, is wrapped with code -1 and the
			// original as cause.
			throw new BookOpeningException(new BookOpeningError(
					-1, "Cannot read book position index"), e);

		}
	}

	/**
	 * Type codes are 0 text, 1 image, 2 word start, 3 space, 4 skip, 5 line break, 6 and 8 control
	 * start and end, 7 style, 9 book state, 10 end mark, 11 map and 12 sources. ParagraphElementCursor
	 * and readParagraph must use the same numbers.
	 */
	public interface ParagraphElement {
		int getType();

		/**
		 * Shared instances for the types that carry no data; readParagraph returns these same
		 * objects.
		 */
		ParagraphElement WORD_START = new ConstantElement(2);
		ParagraphElement SPACE = new ConstantElement(3);
		ParagraphElement LINE_BREAK = new ConstantElement(5);
		ParagraphElement END_MARK = new ConstantElement(10);
	}

	private static final class ConstantElement implements ParagraphElement {
		final int type;

		ConstantElement(int type) {
			this.type = type;
		}

		@Override
		public int getType() {
			return type;
		}
	}

	public static final class TextElement implements ParagraphElement {
		public final int number;
		public final String text;

		public TextElement(String str, int number) {
			text = str;
			this.number = number;
		}

		@Override
		public int getType() {
			return 0;
		}
	}

	public static final class ImageElement implements ParagraphElement {
		public final String path;
		public final short number;
		public final ImageElement.ImageKind kind;

		public ImageElement(String str, short number, ImageElement.ImageKind kind) {
			path = str;
			this.number = number;
			this.kind = kind;
		}

		@Override
		public int getType() {
			return 1;
		}

		public enum ImageKind {
			normal(0), cover(1), page(2);

			public final byte code;

			ImageKind(int code) {
				this.code = (byte) code;
			}

			public static ImageKind fromCode(byte code) {
				for (ImageKind value : values())
					if (value.code == code)
						return value;
				// Unknown codes fall back to normal.
				return normal;
			}
		}

		public FileImage loadImage(Context context) {
			// The path string is parsed with FileImage.fromJson.
			return FileImage.fromJson(context, path);
		}
	}

	public static final class SkipElement implements ParagraphElement {
		public final short value;

		public SkipElement(short value) {
			this.value = value;
		}

		@Override
		public int getType() {
			return 4;
		}
	}

	public static final class ControlElement implements ParagraphElement {
		public final byte value;
		private final int kind;

		public ControlElement(byte value, boolean isStart) {
			this.value = value;
			// Start and end controls share this class and differ only in the type code, 6 or 8.
			kind = isStart ? 0x06 : 0x08;
		}

		@Override
		public int getType() {
			return kind;
		}
	}

	public static final class StyleElement implements ParagraphElement {
		public final byte major, minor;
		public final String text;

		public StyleElement(byte major, byte minor, String text) {
			this.major = major;
			this.minor = minor;
			this.text = text;
		}

		@Override
		public int getType() {
			return 7;
		}
	}

	public static final class MapElement implements ParagraphElement {
		public final Map properties;

		public MapElement(Map properties) {
			this.properties = properties;
		}

		@Override
		public int getType() {
			return 11;
		}
	}

	public static final class Sources implements ParagraphElement {
		public final Map sources;
		public final String poster;

		public Sources(Map sources) {
			this(sources, "");
		}

		public Sources(Map sources, String poster) {
			this.sources = sources;
			this.poster = poster;
		}

		@SuppressWarnings("unchecked")
		public static Sources fromJson(String json) {
			// Accepts two shapes: an object whose sources entry is a map, with an optional poster
			// defaulting to an empty string, or a bare map taken whole as the sources with an
			// empty poster. toJson always writes the first shape, so its output reads back the
			// same way.
			Map map = (Map) JSONValue.parse(json);
			if (map.get("sources") instanceof Map)
				return new Sources((Map) map.get("sources"), (String) map.getOrDefault("poster", ""));
			else
				return new Sources(map);
		}

		@Override
		public int getType() {
			return 12;
		}

		public String toJson() {
			return JSONValue.toJSONString(MapBuilder.of("sources", sources, "poster", poster));
		}
	}

		/**
	 * Provides access for model data
	 */
	public final class BookText {
		public final String bookId;
		public final String format;
		public final int size;
		private final boolean fixedPages;
		/**
		 * Built once by getPageIndex from kinds and then reused.
		 */
		private TextIndex pageIndex;
		/**
		 * kinds and lengths are loaded on first use under the TextDatabase lock and published
		 * through volatile writes, so later readers skip the lock.
		 */
		private volatile byte[] kinds;
		private volatile int[] lengths;
		/**
		 * Holds up to 100 decoded paragraph lists keyed by paragraph number.
		 */
		private LruCache cache = new LruCache(100);

		private BookText(String bookId, String format, int size, boolean fixedPages) {
			this.bookId = bookId;
			this.format = format;
			this.size = size;
			this.fixedPages = fixedPages;
		}

		public Context getContext() {
			return context;
		}

		private void ensureLengths() {
			// The null check runs outside the lock, so once the array is loaded no lock is taken.
			if (this.lengths != null)
				return;
			synchronized (TextDatabase.this) {
				Cursor cursor = query("lengths", bookId);
				try {
					// One int per row from column 0, in row order.
					int[] loaded = new int[cursor.getCount()];
					for (int i = 0; cursor.moveToNext(); ++i)
						loaded[i] = cursor.getInt(0);
					lengths = loaded;
				} catch (Throwable t) {
					try {
						cursor.close();
					} catch (Throwable t2) {
						t.addSuppressed(t2);
					}
					throw t;
				}
				cursor.close();
			}
		}

		public final int findLengthIndex(int par) {
			ensureLengths();
			// Arrays.binarySearch needs lengths sorted ascending. An exact hit gives its index,
			// otherwise the insertion point: with lengths {10, 25, 40}, par 25 gives 1 and par 30
			// gives -(-3) - 1 = 2.
			int i = Arrays.binarySearch(lengths, par);
			return i >= 0 ? i : -i - 1;
		}

		public int getLength(int par) {
			ensureLengths();
			// Negative par or an empty array gives 0, and par past the end is clamped to the last
			// entry, so par 7 with {10, 25, 40} gives 40.
			return par >= 0 && lengths.length != 0 ? lengths[Math.min(par, lengths.length - 1)] : 0;
		}

		public synchronized TextIndex getPageIndex() {
			// Only fixed-page models with a positive size get an index; kindAt(0) is called for
			// its side effect of loading kinds. Otherwise the result stays null.
			if (this.fixedPages && this.pageIndex == null && size > 0) {
				kindAt(0);
				pageIndex = new TextIndex(kinds);
			}
			return pageIndex;
		}

		public synchronized List<ParagraphElement> readParagraph(int num) {
			List<ParagraphElement> list;
			// Cached lists are returned as stored, so callers share the same list object.
			if ((list = (List<ParagraphElement>) cache.get(num)) != null)
				return list;
			try {
				Cursor cursor = query("para", bookId, String.valueOf(num));
				try {
					// Column positions are looked up by name once; rows with unknown type codes
					// are skipped.
					list = new ArrayList<ParagraphElement>(cursor.getCount());
					int columnType = cursor.getColumnIndex("type");
					int columnText = cursor.getColumnIndex("text");
					int columnNumber = cursor.getColumnIndex("number");
					while (cursor.moveToNext()) {
						switch (cursor.getInt(columnType)) {
							case 0:
								list.add(new TextElement(cursor.getString(columnText), cursor.getInt(columnNumber)));
								break;
							case 1:
								int anInt = cursor.getInt(columnNumber);
								// The low 16 bits are the number and the next bits the image kind,
								// reversing ParagraphElementCursor.getInt.
								list.add(new ImageElement(cursor.getString(columnText),
										(short) anInt, ImageElement.ImageKind.fromCode((byte) (anInt >> 16))));
								break;
							case 2:
								list.add(ParagraphElement.WORD_START);
								break;
							case 3:
								list.add(ParagraphElement.SPACE);
								break;
							case 4:
								list.add(new SkipElement((short) cursor.getInt(columnNumber)));
								break;
							case 5:
								list.add(ParagraphElement.LINE_BREAK);
								break;
							case 6:
								list.add(new ControlElement((byte) cursor.getInt(columnNumber), true));
								break;
							case 7:
								int integer = cursor.getInt(columnNumber);
								list.add(new StyleElement((byte) (integer >> 8), (byte) (integer & 0xff), cursor.getString(columnText)));
								break;
							case 8:
								list.add(new ControlElement((byte) cursor.getInt(columnNumber), false));
								break;
							case 9:
								// A book state that parses to null is left out of the list.
								BookState state = BookState.fromJson(cursor.getString(columnText));
								if (state != null)
									list.add(state);
								break;
							case 10:
								list.add(ParagraphElement.END_MARK);
								break;
							case 11:
								list.add(new MapElement((Map) JSONValue.parse(cursor.getString(columnText))));
								break;
							case 12:
								list.add(Sources.fromJson(cursor.getString(columnText)));
								break;
						}
					}
					// Only a fully read paragraph is cached; on any failure the empty list
					// returned is not cached, so a later call queries again.
					cache.put(num, list);
				} catch (Throwable t) {
					try {
						cursor.close();
					} catch (Throwable t2) {
						t.addSuppressed(t2);
					}
					throw t;
				}
				cursor.close();
			}
			catch (Throwable ex) {
				return Collections.emptyList();
			}
			return list;
		}

		public byte kindAt(int position) {
			// Loaded lazily like lengths; position must lie within the loaded array or an
			// ArrayIndexOutOfBoundsException is thrown.
			if (kinds == null) {
				synchronized (TextDatabase.this) {
					Cursor cursor = query("kinds", bookId);
					try {
						byte[] loaded = new byte[cursor.getCount()];
						for (int i = 0; cursor.moveToNext(); ++i)
							loaded[i] = (byte) cursor.getInt(0);
						this.kinds = loaded;
					} catch (Throwable t) {
						try {
							cursor.close();
						} catch (Throwable t2) {
							t.addSuppressed(t2);
						}
						throw t;
					}
					cursor.close();
				}
			}
			return kinds[position];
		}

		public synchronized List<TextPosition> search(String text, boolean ignoreCase) {
			try {
				// Each row gives the three ints of a TextPosition. Any failure yields an empty
				// list.
				Cursor cursor = query("search", bookId, text, String.valueOf(ignoreCase));
				try {
					List<TextPosition> list = new ArrayList<TextPosition>(cursor.getCount());
					while (cursor.moveToNext())
						list.add(new TextPosition(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2)));
					cursor.close();
					return list;
				} catch (Throwable t) {
					try {
						cursor.close();
					} catch (Throwable t2) {
						t.addSuppressed(t2);
					}
					throw t;
				}
			} catch (Throwable ex) {
				return Collections.emptyList();
			}
		}
	}

	public synchronized void storeBook(Book book) {
		// The serialized book is sent as the only argument; the returned cursor, if any, is not
		// read, only closed.
		Cursor cursor = query("set_book", BookSerializer.serialize(book));
		if (cursor != null)
			cursor.close();
	}

	public TextModel loadToc() {
		try {
			String folder = BookFolders.getInstance(context).getAppFilesDir().getPath();
			// The table of contents is read from a TOC file in the app files directory; any
			// failure is printed and gives null. Unlike the other calls this one takes no lock.
			return TextModel.read(folder + "/TOC");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
