/*
 * Part of the stand-in for the native cloud sync engine (the shadows of this package): the
 * exchanges with the cloud server (localserver.SyncService describes the protocol). Each sends what
 * the library holds, reads back what all devices sent, and writes it through the library. The
 * result is the native code: 0 done, 1 the server refused the account (or none is signed in),
 * 4 more upload batches wait, any other the engine's failure code (a retry is worth it).
 */
package shadows.sync;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.zenvovel.book.Book;
import org.zenvovel.book.BookLabel;
import org.zenvovel.book.BookMatcher;
import org.zenvovel.book.BookQuery;
import org.zenvovel.book.BookSerializer;
import org.zenvovel.book.Bookmark;
import org.zenvovel.book.BookmarkQuery;
import org.zenvovel.filesystem.UriFile;
import org.zenvovel.library.LibraryClient;
import org.zenvovel.network.auth.NativeCloudAuthorization;

import position.StoredPosition;
import routes.BroadcastAction;
import settings.ContentConfigStore;
import settings.StringSetting;

final class CloudSync {
	/** Books uploaded by one library sync pass; more make the pass answer 4. */
	static final int UPLOAD_BATCH = 5;
	/** Labels the app keeps for itself (upload state); all others are shelves. */
	private static final String SYSTEM_LABEL_PREFIX = "sync-";

	private CloudSync() {
	}

	interface Exchange {
		void run(Context context, String token) throws CloudHttp.Failure;
	}

	/** Runs one exchange as the signed-in account and turns its outcome into the native code. */
	static int run(Exchange exchange) {
		final Context context = RuntimeEnvironment.getApplication();
		final String token = NativeCloudAuthorization.getAuthToken(context);
		if (token == null) {
			return 1;
		}
		try {
			exchange.run(context, token);
			return 0;
		} catch (CloudHttp.Failure failure) {
			return code(failure);
		}
	}

	static int code(CloudHttp.Failure failure) {
		if (failure.httpCode == 401 || failure.httpCode == 403) {
			return 1;
		}
		return failure.code != 0 ? failure.code : 22;
	}

	static List<Book> books(LibraryClient library) {
		return library.listBooksForQuery(BookQuery.create(BookMatcher.ALL, Integer.MAX_VALUE));
	}

	static String line(Object... fields) {
		final String[] text = new String[fields.length];
		for (int i = 0; i < fields.length; ++i) {
			text[i] = String.valueOf(fields[i]);
		}
		return join(text) + "\n";
	}

	private static String join(String[] fields) {
		final StringBuilder line = new StringBuilder();
		for (int i = 0; i < fields.length; ++i) {
			if (i > 0) {
				line.append('\t');
			}
			line.append(Uri.encode(fields[i]));
		}
		return line.toString();
	}

	static List<String[]> lines(String body) {
		final List<String[]> records = new ArrayList<>();
		for (String line : body.split("\n")) {
			if (line.isEmpty()) {
				continue;
			}
			final String[] fields = line.split("\t", -1);
			for (int i = 0; i < fields.length; ++i) {
				fields[i] = Uri.decode(fields[i].replace("+", "%20"));
			}
			records.add(fields);
		}
		return records;
	}

	/** Reading positions: each book's stored position goes up; newer ones from others are merged. */
	static void positions(Context context, String token, LibraryClient library) throws CloudHttp.Failure {
		final StringBuilder body = new StringBuilder();
		for (Book book : books(library)) {
			final StoredPosition position = library.getStoredPosition(book.getId());
			if (position == null) {
				continue;
			}
			for (String hash : book.hashes()) {
				body.append(line(hash, position.position.paragraphIndex, position.position.elementIndex,
					position.position.charIndex, position.timestamp));
			}
		}
		boolean changed = false;
		for (String[] record : lines(CloudHttp.text("POST", "sync/positions", token, body.toString()))) {
			final Book book = library.getBookByHash(record[0]);
			if (book != null && library.mergeSyncedPosition(book.getId(), new StoredPosition(
				Integer.parseInt(record[1]), Integer.parseInt(record[2]), Integer.parseInt(record[3]), Long.parseLong(record[4])
			))) {
				changed = true;
				if (book.files(context).isEmpty()) {
					notifyMissingBook(context, book);
				}
			}
		}
		if (changed) {
			context.sendBroadcast(BroadcastAction.SYNC_UPDATED.newIntent(context));
		}
	}

	/**
	 * A newer position came for a book that this device has only in the cloud: the engine tells the
	 * user through the app's MissingBookNotifier (package-private; the engine reaches it by JNI,
	 * which ignores Java access). The cloud server keeps no covers, so there is no cover URL.
	 */
	private static void notifyMissingBook(Context context, Book book) {
		try {
			final Class<?> infoClass = Class.forName("org.zenvovel.sync.MissingBookInfo");
			final Constructor<?> info = infoClass.getDeclaredConstructor(String.class, List.class, String.class);
			final Constructor<?> notifier = Class.forName("org.zenvovel.sync.MissingBookNotifier").getDeclaredConstructor(Context.class);
			final Method notify = notifier.getDeclaringClass().getMethod("notifyMissingBookIfNew", infoClass, Book.class);
			info.setAccessible(true);
			notifier.setAccessible(true);
			notify.setAccessible(true);
			notify.invoke(notifier.newInstance(context), info.newInstance(book.getTitle(), book.hashes(), null), book);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Bookmarks: known by uid on every device; the newest version wins, a deletion wins over all. */
	static void bookmarks(Context context, String token, LibraryClient library) throws CloudHttp.Failure {
		final Map<String, Bookmark> local = new HashMap<>();
		final StringBuilder body = new StringBuilder();
		final List<String> deleted = library.listDeletedBookmarkUids();
		for (String uid : deleted) {
			body.append(line("del", uid));
		}
		for (Book book : books(library)) {
			if (book.hashes().isEmpty()) {
				continue;
			}
			for (Bookmark bookmark : library.listBookmarksForQuery(new BookmarkQuery(book, true, Integer.MAX_VALUE))) {
				local.put(bookmark.uid, bookmark);
				body.append(line("put", bookmark.uid, bookmark.getTimestamp(), book.hashes().get(0),
					BookSerializer.serializeBookmark(bookmark)));
			}
		}
		for (String[] record : lines(CloudHttp.text("POST", "sync/bookmarks", token, body.toString()))) {
			final Bookmark known = local.get(record[1]);
			if ("del".equals(record[0])) {
				if (known != null) {
					library.deleteBookmark(known);
				}
				continue;
			}
			if (known != null && known.getTimestamp() >= Long.parseLong(record[2])) {
				continue;
			}
			final Book book = library.getBookByHash(record[3]);
			if (book == null) {
				continue;
			}
			try {
				final JSONObject json = new JSONObject(record[4]);
				json.put("id", known != null ? known.getId() : -1);
				json.put("bookId", book.getId());
				library.saveBookmark(BookSerializer.deserializeBookmark(json.toString()));
			} catch (org.json.JSONException e) {
				throw new CloudHttp.Failure(56, 0, "bad bookmark " + record[1], "sync/bookmarks");
			}
		}
		if (!deleted.isEmpty()) {
			library.purgeBookmarks(deleted);
		}
	}

	private static Set<String> shelves(Book book) {
		final Set<String> names = new TreeSet<>();
		for (BookLabel label : book.labels()) {
			if (!label.name.startsWith(SYSTEM_LABEL_PREFIX)) {
				names.add(label.name);
			}
		}
		return names;
	}

	/** What this device last agreed with the server on: the shelves of the book with the hash. */
	private static StringSetting agreedShelves(Context context, String hash) {
		return ContentConfigStore.getInstance(context).newStringSetting("SyncData", "shelves:" + hash, "");
	}

	/**
	 * Shelves: the books put on or taken off shelves here since the last agreement go up as
	 * changes; then every book takes the shelves the server answers.
	 */
	static void shelves(Context context, String token, LibraryClient library) throws CloudHttp.Failure {
		final StringBuilder body = new StringBuilder();
		for (Book book : books(library)) {
			if (book.hashes().isEmpty()) {
				continue;
			}
			final String hash = book.hashes().get(0);
			final Set<String> names = shelves(book);
			final Set<String> agreed = new TreeSet<>(Arrays.asList(agreedShelves(context, hash).getString().split("\n")));
			agreed.remove("");
			final List<Object> fields = new ArrayList<>(Arrays.asList(hash, System.currentTimeMillis()));
			for (String name : names) {
				if (!agreed.contains(name)) {
					fields.add("+" + name);
				}
			}
			for (String name : agreed) {
				if (!names.contains(name)) {
					fields.add("-" + name);
				}
			}
			if (fields.size() > 2) {
				body.append(line(fields.toArray()));
			}
		}
		for (String[] record : lines(CloudHttp.text("POST", "sync/shelves", token, body.toString()))) {
			final Set<String> names = new TreeSet<>(Arrays.asList(record).subList(2, record.length));
			names.remove("");
			agreedShelves(context, record[0]).setString(String.join("\n", names));
			final Book book = library.getBookByHash(record[0]);
			if (book == null || names.equals(shelves(book))) {
				continue;
			}
			for (String name : shelves(book)) {
				if (!names.contains(name)) {
					book.removeLabel(name);
				}
			}
			for (String name : names) {
				if (!book.hasLabel(name)) {
					book.addNewLabel(name);
				}
			}
			library.saveBook(book);
		}
	}

	/**
	 * The library: uploads a batch of the books not yet in the cloud, records their cloud copies,
	 * adds the cloud's books unknown here, and drops cloud copies of books the cloud no longer has.
	 * Answers whether more books wait for upload.
	 */
	static boolean library(Context context, String token, LibraryClient library, boolean upload) throws CloudHttp.Failure {
		int uploaded = 0;
		boolean more = false;
		if (upload) {
			for (Book book : library.listNonCloudBooks(token)) {
				if (book.hasLabel("sync-failure") || book.hashes().isEmpty() || removedFromCloud(library, book, token)) {
					continue;
				}
				final List<UriFile> files = book.files(context);
				if (files.isEmpty()) {
					continue;
				}
				if (uploaded == UPLOAD_BATCH) {
					more = true;
					break;
				}
				upload(context, token, library, book, files.get(0));
				++uploaded;
			}
		}
		final List<String[]> cloud = lines(CloudHttp.text("GET", "sync/books", token, null));
		final Set<String> cloudHashes = new HashSet<>();
		for (String[] record : cloud) {
			cloudHashes.add(record[0]);
		}
		final List<String> unknown = library.listUnknownCloudHashes(token, new ArrayList<>(cloudHashes));
		for (String[] record : cloud) {
			final Book book = library.getBookByHash(record[0]);
			if (book != null) {
				if (!library.hasCloudUri(book, token) && !removedFromCloud(library, book, token)) {
					library.addCloudUri(book, token, cloudUri(token, record[0], record[3]), mime(record));
				}
			} else if (unknown.contains(record[0])) {
				addCloudBook(context, token, record);
			}
		}
		for (Book book : books(library)) {
			if (!library.hasCloudUri(book, token) || containsAny(cloudHashes, book.hashes())) {
				continue;
			}
			library.setOptionForBook(book, "cloud:" + token, "deleted");
			final Book rest = library.removeCloudUris(book, token);
			if (rest != null && rest.uris().isEmpty()) {
				library.removeBook(rest, false);
			}
		}
		return more;
	}

	/**
	 * A book removed from the cloud, on this device (CloudBookDeletionWorker's mark) or on another
	 * (the mark set when its cloud copy is dropped), is not sent up again, nor linked again by a
	 * listing that was fetched before the removal.
	 */
	private static boolean removedFromCloud(LibraryClient library, Book book, String token) {
		return "deleted".equals(library.getOption(book, "cloud:" + token));
	}

	private static boolean containsAny(Set<String> set, List<String> values) {
		for (String value : values) {
			if (set.contains(value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The cloud copy of a book, as the app reads it (DownloadManager, CoverResolver): the account
	 * it is under and its URL relative to the cloud server.
	 */
	static String cloudUri(String account, String hash, String format) {
		return "fbreader-cloud:///book?account=" + Uri.encode(account)
			+ "&url=" + Uri.encode("sync/books/" + hash + (format.isEmpty() ? "" : "." + format));
	}

	/** The MIME type of a book of the cloud's list, kept as its cloud URI's data. */
	private static String mime(String[] record) {
		return record.length > 6 ? record[6] : "";
	}

	/**
	 * Adds a book that only the cloud has to the library, through the library provider's cloud
	 * book record (sourceType, title, language, created, cloud URI, MIME type, series name and index,
	 * annotation, then the counted hashes, authors, tags and series): the native engine's way in.
	 */
	private static void addCloudBook(Context context, String token, String[] record) {
		final List<String> args = new ArrayList<>(Arrays.asList(
			token, record[1], record[5], String.valueOf(System.currentTimeMillis()), cloudUri(token, record[0], record[3]),
			mime(record), "", "", "", "1", record[0]
		));
		final List<String> authors = new ArrayList<>(Arrays.asList(record[2].split("\n")));
		authors.remove("");
		args.add(String.valueOf(authors.size()));
		args.addAll(authors);
		args.add("0");
		args.add("0");
		final android.database.Cursor cursor = context.getContentResolver().query(
			Uri.parse("content://" + context.getPackageName() + ".library/sync_cloud_book"),
			null, null, args.toArray(new String[0]), null
		);
		if (cursor != null) {
			cursor.close();
		}
	}

	private static void upload(Context context, String token, LibraryClient library, Book book, UriFile file) throws CloudHttp.Failure {
		final byte[] content;
		try (InputStream in = file.openInputStream()) {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[16384];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			content = out.toByteArray();
		} catch (IOException e) {
			markFailed(library, book, String.valueOf(e.getMessage()));
			return;
		}
		final String hash = book.hashes().get(0);
		final String mimeType = library.getMimeForFile(file);
		final String name = file.uri.getLastPathSegment();
		final String format = name != null && name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.') + 1) : "";
		final String query = "sync/books?hash=" + Uri.encode(hash)
			+ "&title=" + Uri.encode(book.getTitle())
			+ "&authors=" + Uri.encode(book.authorsString("\n"))
			+ "&format=" + Uri.encode(format)
			+ "&language=" + Uri.encode(book.getLanguage() != null ? book.getLanguage() : "")
			+ "&mime=" + Uri.encode(mimeType != null ? mimeType : "");
		try {
			CloudHttp.request("POST", query, token, content, (buffer, length, total) -> { });
		} catch (CloudHttp.Failure failure) {
			if (failure.httpCode == 0 || failure.httpCode == 401 || failure.httpCode == 403) {
				throw failure;
			}
			markFailed(library, book, failure.getMessage());
			return;
		}
		book.removeLabel("sync-tosync");
		library.saveBook(book);
		library.addCloudUri(library.getBookById(book.getId()), token, cloudUri(token, hash, format), mimeType);
	}

	/** A book the server would not take: the failed-uploads shelf shows it until the user retries. */
	private static void markFailed(LibraryClient library, Book book, String message) {
		library.setOptionForBook(book, "sync:upload-failure", message);
		book.removeLabel("sync-tosync");
		book.addNewLabel("sync-failure");
		library.saveBook(book);
	}
}
