/*
 * Tracks catalog book downloads across the process, keyed by download href, and passes state
 * changes and the final result to registered listeners. startDownload registers the first caller,
 * marks the href DOWNLOADING and hands the request to the app-level download manager; later
 * callers for the same href only join the listener list. An href present in the states map means
 * its download is in flight. State updates for an absent href are dropped, and success or failure
 * removes both the state and the listeners, so only the first outcome is delivered. All map access
 * is under one lock, and listeners are called outside it.
 */
package org.zenvovel.library.bookshelf;

import mime.MimeType;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.data.OpdsCoverUri;

import org.zenvovel.book.Book;
import org.zenvovel.book.BookAnnotation;
import org.zenvovel.book.BookStringCache;
import org.zenvovel.filesystem.RegularFile;
import org.zenvovel.library.LibraryClient;
import org.zenvovel.nativelib.network.ErrorResponse;
import org.zenvovel.nativelib.network.NetworkException;

abstract class DownloadManager {
	enum DownloadState {
		IDLE, DOWNLOADING, ACQUIRING
	}

	interface DownloadListener {
		void onStateChanged(DownloadState state);
		void onSuccess(Book book);
		void onFailure(@NonNull ErrorResponse response);
	}

	static final class DownloadRequest {
		final String href;
		private final String catalogUrl;
		private final String mimeType;
		private final String[] urls;
		private final OpdsCoverUri drm;
		final String alternateUrl;
		private final String description;
		final String series;

		DownloadRequest(
			@NonNull String href,
			@NonNull String catalogUrl,
			@Nullable String mimeType,
			@Nullable String alternateUrl,
			@Nullable String description,
			@Nullable String series,
			@Nullable String rootCatalogUrl,
			@Nullable String coverUrl,
			@Nullable String[] identityUrls) {
			// Identity URLs take priority; otherwise a non-empty alternateUrl becomes a
			// one-element list, and with neither the list is empty, so startDownload can always
			// read urls.length.
			this.urls = identityUrls != null
				? identityUrls.clone()
				: TextUtils.isEmpty(alternateUrl)
				? new String[0]
				: new String[]{alternateUrl};
			this.href = href;
			this.catalogUrl = catalogUrl;
			// An empty or null MIME type is treated as an LCP license, which makes isLcp true for
			// such requests.
			this.mimeType = TextUtils.isEmpty(mimeType)
				? "application/vnd.readium.lcp.license.v1.0+json"
				: mimeType;
			this.alternateUrl = alternateUrl;
			this.description = description;
			this.series = series;
			// The root catalog URL, when present, is preferred over the entry's own catalog URL as
			// the base paired with the cover URL.
			this.drm = OpdsCoverUri.create(!TextUtils.isEmpty(rootCatalogUrl) ? rootCatalogUrl : catalogUrl, coverUrl);
		}

		@Nullable
		private static String titleOf(@NonNull org.zenvovel.nativelib.network.BookEntry entry) {
			final String title = entry.getTitle();
			if (!TextUtils.isEmpty(title)) {
				return title;
			}
			return entry.getSummary();
		}

		static DownloadRequest fromEntry(@NonNull org.zenvovel.nativelib.network.BookEntry entry) {
			return fromEntryWith(entry, false);
		}

		static DownloadRequest fromEntryWith(
			@NonNull org.zenvovel.nativelib.network.BookEntry entry,
			boolean acquisitionOnly
		) {
			// The acquisitionOnly flag selects which download link supplies href, catalogUrl and
			// mimeType. The sixth argument, stored in series, is the entry's LCP hashed
			// passphrase.
			return new DownloadRequest(
				entry.getDownloadUrl(acquisitionOnly),
				entry.getDownloadOriginUrl(acquisitionOnly),
				entry.getDownloadMime(acquisitionOnly),
				entry.getFullEntryUrl(),
				entry.getSummary(),
				entry.getLcpHashedPassphrase(),
				entry.getRootCatalogUrl(),
				entry.getCoverUrl(),
				entry.getIdentityUrls());
		}

		boolean isValid() {
			return !TextUtils.isEmpty(href) && !TextUtils.isEmpty(catalogUrl);
		}

		boolean isLcp() {
			return MimeType.LCP_LICENSE.equals(MimeType.get(mimeType));
		}
	}
	private static final Object lock = new Object();
	private static final Map<String, DownloadState> states = new HashMap<>();
	private static final Map<String, List<DownloadListener>> listeners = new HashMap<>();

	private static void setState(@NonNull DownloadRequest request, @NonNull DownloadState state) {
		updateState(request, state);
	}

	private static void reportFailure(@NonNull DownloadRequest request, @NonNull ErrorResponse response) {
		notifyFailure(request, response);
	}
	private static void reportSuccess(@NonNull DownloadRequest request, @NonNull Book book) {
		notifySuccess(request, book);
	}

	/**
	 * Only an in-flight href is updated, so a late onStart after completion cannot revive a
	 * finished entry. Listeners are copied under the lock and called after it is released.
	 */
	private static void updateState(@NonNull DownloadRequest request, @NonNull DownloadState state) {
		final List<DownloadListener> snapshot;
		synchronized (lock) {
			if (!states.containsKey(request.href)) {
				return;
			}
			states.put(request.href, state);
			final List<DownloadListener> current = listeners.get(request.href);
			snapshot = current != null ? new ArrayList<>(current) : null;
		}
		if (snapshot != null) {
			for (DownloadListener listener : snapshot) {
				listener.onStateChanged(state);
			}
		}
	}

	private static void notifySuccess(@NonNull DownloadRequest request, @NonNull Book book) {
		final List<DownloadListener> snapshot;
		synchronized (lock) {
			// A null removal means another path already completed this download, so a second
			// terminal callback is ignored.
			if (states.remove(request.href) == null) {
				return;
			}
			snapshot = listeners.remove(request.href);
		}
		if (snapshot != null) {
			for (DownloadListener listener : snapshot) {
				listener.onSuccess(book);
			}
		}
	}

	private static void notifyFailure(@NonNull DownloadRequest request, @NonNull ErrorResponse response) {
		final List<DownloadListener> snapshot;
		synchronized (lock) {
			if (states.remove(request.href) == null) {
				return;
			}
			snapshot = listeners.remove(request.href);
		}
		if (snapshot != null) {
			for (DownloadListener listener : snapshot) {
				listener.onFailure(response);
			}
		}
	}

	/**
	 * A NetworkException carries its own response; any other error, including null, becomes codes
	 * 0, 0 with its message or an empty string.
	 */
	private static ErrorResponse toErrorResponse(Throwable error) {
		if (error instanceof NetworkException) {
			return ((NetworkException) error).response;
		}
		return new ErrorResponse(0, 0, error != null && !TextUtils.isEmpty(error.getMessage())
			? error.getMessage() : "", "");
	}

	/**
	 * Attaches only to a download already in flight and returns false otherwise; it never starts
	 * one.
	 */
	static boolean addListener(@Nullable DownloadRequest request, @Nullable DownloadListener listener) {
		if (request == null || !request.isValid() || listener == null) {
			return false;
		}
		synchronized (lock) {
			if (!states.containsKey(request.href)) {
				return false;
			}
			listeners.computeIfAbsent(request.href, key -> new ArrayList<>()).add(listener);
			return true;
		}
	}

	static boolean startDownload(
		@NonNull Context context,
		@Nullable DownloadRequest request,
		@Nullable DownloadListener listener) {
		if (request == null || !request.isValid() || listener == null) {
			return false;
		}
		final DownloadState currentState;
		// Reading the state and registering the listener in one locked step stops two callers from
		// both starting the same href.
		synchronized (lock) {
			currentState = states.get(request.href);
			listeners.computeIfAbsent(request.href, key -> new ArrayList<>()).add(listener);
			if (currentState == null) {
				states.put(request.href, DownloadState.DOWNLOADING);
			}
		}
		// A joining caller is told the current state at once and gets false, while its listener
		// still receives the outcome.
		listener.onStateChanged(currentState != null ? currentState : DownloadState.DOWNLOADING);
		if (currentState != null) {
			return false;
		}
		final Context appContext = context.getApplicationContext();
		// the main link comes first, followed by the publication links
		final String[] alternateUrls = new String[request.urls.length + 1];
		final String[] alternateMimes = new String[request.urls.length + 1];
		alternateUrls[0] = request.href;
		alternateMimes[0] = request.mimeType;
		for (int i = 0; i < request.urls.length; ++i) {
			alternateUrls[i + 1] = request.urls[i];
			alternateMimes[i + 1] = "application/opds-publication+json";
		}
		try {
			final boolean started = app.download.DownloadManager.startCatalogDownload(
				appContext,
				request.catalogUrl,
				request.href,
				request.mimeType,
				alternateUrls,
				alternateMimes,
				request.drm,
				new app.download.DownloadManager.DownloadListener() {
					@Override
					public void onStart() {
						if (request.isLcp()) {
							setState(request, DownloadState.ACQUIRING);
						}
					}

					@Override
					public void onSuccess(@NonNull Book book, @NonNull RegularFile file) {
						// Records the source catalog on the book before the cache updates, and
						// then reportSuccess releases listeners.
						LibraryClient.getInstance(appContext).setOptionForBook(
							book,
							"opds:origin-catalog-url",
							request.catalogUrl);
						BookCovers2.evictBookCache(book);
						if (!TextUtils.isEmpty(request.description)) {
							LibraryClient.getInstance(appContext).saveBookAnnotation(
								book,
								new BookAnnotation(request.description, "text/html"));
						}
						if (!TextUtils.isEmpty(request.series)) {
							BookStringCache.putForBook(book, request.series);
						}
						BookStringCache.removeByKey(request.href);
						reportSuccess(request, book);
					}

					@Override
					public void onFailure(@NonNull ErrorResponse response) {
						reportFailure(request, response);
					}
				});
			// When the download is not started, listeners get a failure whose last field is the
			// href, and the method still returns true because the state was claimed.
			if (!started) {
				notifyFailure(request, new ErrorResponse(0, 0, "", request.href));
			}
		} catch (Throwable error) {
			notifyFailure(request, toErrorResponse(error));
		}
		return true;
	}

	/**
	 * Untracked, null or invalid requests all read as IDLE.
	 */
	static DownloadState getState(@Nullable DownloadRequest request) {
		if (request == null || !request.isValid()) {
			return DownloadState.IDLE;
		}
		synchronized (lock) {
			return states.getOrDefault(request.href, DownloadState.IDLE);
		}
	}
}
