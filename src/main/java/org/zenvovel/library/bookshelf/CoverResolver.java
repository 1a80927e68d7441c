/*
 * Finds a cover URL for a Book on a worker thread, then loads it as a bitmap. findCoverUrl first
 * tries library cover URIs that OpdsCoverUri recognizes. Then, for each "fbreader-cloud" book URI
 * with an account parameter, it asks for that account's cover URIs and takes their url parameter,
 * or the URI itself if it is http/https. It resolves that against the book URI's url parameter and
 * skips the URL that isDefaultCover matches. loadCover posts the outcome back to the main looper.
 */
package org.zenvovel.library.bookshelf;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.data.OpdsCoverUri;
import app.download.GlideCoverLoader;
import org.zenvovel.book.Book;
import org.zenvovel.library.LibraryClient;

public abstract class CoverResolver {
	/**
	 * Shared by every call; the cached pool creates threads on demand and reuses idle ones.
	 */
	private static final ExecutorService executor =
		Executors.newCachedThreadPool();

	static String findCoverUrl(Context context, Book book) {
		LibraryClient library = LibraryClient.getInstance(context);
		for (Uri uri : library.listBookCovers(book)) {
			if (OpdsCoverUri.fromUri(uri) != null) {
				return uri.toString();
			}
		}
		for (Uri uri : book.uris()) {
			if (!"fbreader-cloud".equals(uri.getScheme())) {
				continue;
			}
			String account = queryParam(uri, "account");
			if (TextUtils.isEmpty(account)) {
				continue;
			}
			for (Uri coverUri : library.getBookCoverUris(book, account)) {
				String coverUrl = queryParam(coverUri, "url");
				if (TextUtils.isEmpty(coverUrl) &&
					("http".equals(coverUri.getScheme()) || "https".equals(coverUri.getScheme()))) {
					coverUrl = coverUri.toString();
				}
				if (!TextUtils.isEmpty(coverUrl)) {
					coverUrl = resolveUrl(queryParam(uri, "url"), coverUrl);
					if (!isDefaultCover(coverUrl)) {
						return coverUrl;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns false for null or unparsable input, since URI.create throws
	 * IllegalArgumentException. The host match ignores case, but the path must match exactly.
	 */
	static boolean isDefaultCover(String url) {
		if (url == null) {
			return false;
		}
		try {
			URI coverUri = URI.create(url);
			return "books.example".equalsIgnoreCase(coverUri.getHost()) &&
				"/static/images/book.cover.png".equals(coverUri.getPath());
		} catch (IllegalArgumentException ignored) {
			return false;
		}
	}

	/**
	 * The callback always runs on the main thread, with null when no URL was found; the
	 * LibraryClient lookups run on the pool.
	 */
	public static void loadCover(Context context, Book book, int width, int height, String diskCacheKey, GlideCoverLoader.BitmapTransform transform, GlideCoverLoader.BitmapCallback callback) {
		Context appContext = context.getApplicationContext();
		executor.execute(() -> {
			String coverUrl = findCoverUrl(appContext, book);
			new Handler(Looper.getMainLooper()).post(() -> {
				if (TextUtils.isEmpty(coverUrl)) {
					callback.onResult(null);
				} else {
					BookCovers.loadBitmap(appContext, coverUrl, width, height, diskCacheKey, transform, callback);
				}
			});
		});
	}

	/**
	 * Any exception yields null, for example the UnsupportedOperationException Android throws for
	 * opaque URIs.
	 */
	private static String queryParam(Uri uri, String name) {
		try {
			return uri.getQueryParameter(name);
		} catch (Throwable ignored) {
			return null;
		}
	}

	private static String resolveUrl(String baseUrl, String relativeUrl) {
		try {
			URI relative = URI.create(relativeUrl);
			if (relative.isAbsolute()) {
				return relative.toString();
			}
			URI base = TextUtils.isEmpty(baseUrl)
				? URI.create("https://books.example/")
				: URI.create(baseUrl);
			if (!base.isAbsolute()) {
				base = URI.create("https://books.example/").resolve(base);
			}
			return base.resolve(relative).toString();
		} catch (Throwable ignored) {
			return relativeUrl;
		}
	}
}
