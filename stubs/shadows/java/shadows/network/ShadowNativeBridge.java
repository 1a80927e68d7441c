/*
 * Stand-in (Robolectric shadow) for the native methods of org.zenvovel.nativelib.network.NativeBridge,
 * the engine's HTTP client and OPDS catalog client, which can't be had here. HTTP goes through
 * HttpEngine (java.net.HttpURLConnection; the code's "*.example" hosts reach the local server when
 * the setting "stubs.server" is set); catalogs are OPDS 2 JSON feeds read by Opds. Catalog sign-in
 * runs the OAuth device flow of the catalog's authentication document through
 * BearerAuthentication's Java side (ShadowBearerAuthentication answers its native calls).
 * Callbacks are called on the engine's worker threads, as the native engine calls them.
 * Needs the package org.zenvovel.nativelib instrumented (robolectric.properties).
 */
package shadows.network;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.zenvovel.filesystem.RegularFile;
import org.zenvovel.nativelib.network.BookEntry;
import org.zenvovel.nativelib.network.Catalog;
import org.zenvovel.nativelib.network.ErrorResponse;

/**
 * Each native call finds its object through an Opds handle, runs its network work on
 * HttpEngine.WORKERS, and answers through call, which finds a callback method by name and argument
 * count. Catalog requests carry the session's Authorization header. fetchJson asks once for Basic
 * credentials on a Basic 401 challenge, keeps an authentication document that comes with a 401,
 * and turns each failure into Refused. catalogRequestMoreContent loads the first page while the
 * catalog is unloaded or obsolete and nextUrl otherwise, and reports success without a request
 * when there is nothing left. Calls that return handles register new ones, which stay in the Opds
 * map until they are released.
 */
@Implements(className = "org.zenvovel.nativelib.network.NativeBridge", isInAndroidSdk = false)
public class ShadowNativeBridge {
	private static final String BRIDGE = "org.zenvovel.nativelib.network.NativeBridge$";
	private static final long MAX_FEED = 4L << 20;
	private static final long MAX_FILE = 512L << 20;
	private static final String AUTH_DOCUMENT_REL = "http://opds-spec.org/auth/document";

	// callbacks

	/** Calls the method of a callback interface that may be package-private. */
	static void call(Object target, String name, Object... args) {
		for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
			for (Class<?> face : type.getInterfaces()) {
				for (Method method : face.getDeclaredMethods()) {
					if (method.getName().equals(name) && method.getParameterCount() == args.length) {
						try {
							method.setAccessible(true);
							method.invoke(target, args);
							return;
						} catch (ReflectiveOperationException e) {
							throw new IllegalStateException(e);
						}
					}
				}
			}
		}
		if (target instanceof Runnable && "run".equals(name)) {
			((Runnable) target).run();
			return;
		}
		throw new IllegalArgumentException("No callback " + name + " in " + target.getClass());
	}

	static ErrorResponse error(HttpEngine.Failure failure) {
		return new ErrorResponse(failure.code, failure.httpCode, failure.getMessage(), failure.url);
	}

	static ErrorResponse httpError(int status, String url) {
		return new ErrorResponse(22, status, "The requested URL returned error: " + status, url);
	}

	// HTTP

	@Implementation
	protected static void networkRequest(String url, String[] headers, int sizeLimit, boolean includeErrorBodies,
			@ClassName(BRIDGE + "ResponseCallback") Object callback) {
		request(null, url, headers, sizeLimit, includeErrorBodies, callback);
	}

	@Implementation
	protected static void catalogRequest(long ref, String url, String[] headers, int sizeLimit, boolean includeErrorBodies,
			@ClassName(BRIDGE + "ResponseCallback") Object callback) {
		request(Opds.get(ref, Opds.CatalogState.class).session, url, headers, sizeLimit, includeErrorBodies, callback);
	}

	private static void request(Opds.Session session, String url, String[] headers, int sizeLimit,
			boolean includeErrorBodies, Object callback) {
		final String[] sent = session != null ? session.headers(headers) : headers;
		HttpEngine.WORKERS.execute(() -> {
			try {
				final HttpEngine.Response response = HttpEngine.request(url, sent, null, sizeLimit, null);
				if (response.status >= 400 && !includeErrorBodies) {
					call(callback, "onFailure", httpError(response.status, url));
				} else {
					call(callback, "onSuccess", response.status, response.body, response.headers);
				}
			} catch (HttpEngine.Failure failure) {
				call(callback, "onFailure", error(failure));
			}
		});
	}

	@Implementation
	protected static void networkDownload(String url, RegularFile file, @ClassName(BRIDGE + "FileCallback") Object callback) {
		download(null, url, file, MAX_FILE, callback);
	}

	@Implementation
	protected static void networkDownloadLimited(String url, RegularFile file, long sizeLimit,
			@ClassName(BRIDGE + "FileCallback") Object callback) {
		download(null, url, file, sizeLimit, callback);
	}

	@Implementation
	protected static void catalogDownloadToFile(long ref, String url, RegularFile file,
			@ClassName(BRIDGE + "FileCallback") Object callback) {
		download(Opds.get(ref, Opds.CatalogState.class).session, url, file, MAX_FILE, callback);
	}

	private static void download(Opds.Session session, String url, RegularFile file, long limit, Object callback) {
		final String[] headers = session != null ? session.headers(null) : new String[0];
		HttpEngine.WORKERS.execute(() -> {
			try {
				final HttpEngine.Response response = HttpEngine.request(url, headers, null, limit, new HttpEngine.Sink() {
					@Override
					public OutputStream open() throws IOException {
						return file.openOutputStream2();
					}

					@Override
					public void progress(long loaded, long total) {
						call(callback, "onProgress", loaded, total);
					}
				});
				if (response.status / 100 != 2) {
					call(callback, "onFailure", httpError(response.status, url));
				} else {
					call(callback, "onSuccess");
				}
			} catch (HttpEngine.Failure failure) {
				call(callback, "onFailure", error(failure));
			}
		});
	}

	@Implementation
	protected static void catalogDownload(long ref, String url, @ClassName(BRIDGE + "DataCallback") Object callback) {
		final String[] headers = Opds.get(ref, Opds.CatalogState.class).session.headers(null);
		HttpEngine.WORKERS.execute(() -> {
			try {
				final HttpEngine.Response response = HttpEngine.request(url, headers, null, MAX_FILE, null);
				if (response.status / 100 != 2) {
					call(callback, "onFailure", httpError(response.status, url));
				} else {
					call(callback, "onSuccess", (Object) response.body);
				}
			} catch (HttpEngine.Failure failure) {
				call(callback, "onFailure", error(failure));
			}
		});
	}

	// catalogs

	@Implementation
	protected static long createCatalog(String url) {
		return Opds.register(new Opds.CatalogState(url, url, false));
	}

	@Implementation
	protected static long restoreCatalog(String root, String savedState, boolean enableHttp) {
		final boolean search = savedState.startsWith("search:");
		return Opds.register(new Opds.CatalogState(root, search ? savedState.substring(7) : savedState, search));
	}

	@Implementation
	protected static void releaseCatalog(long ref) {
		Opds.release(ref);
	}

	private static Opds.CatalogState catalog(long ref) {
		return Opds.get(ref, Opds.CatalogState.class);
	}

	/** Reads a JSON document of the catalog's session; failures come as ErrorResponse in the exception. */
	static JSONObject fetchJson(Opds.Session session, String url, String accept) throws Refused {
		try {
			HttpEngine.Response response = HttpEngine.request(url,
					session.headers(new String[] { "Accept", accept + ", application/json" }), null, MAX_FEED, null);
			final String challenge = String.valueOf(response.header("WWW-Authenticate"));
			if (response.status == 401 && challenge.startsWith("Basic")) {
				final java.util.regex.Matcher realm = java.util.regex.Pattern.compile("realm=\"([^\"]*)\"").matcher(challenge);
				final String[] credentials = ShadowPasswordAuthentication.askCredentials(url, realm.find() ? realm.group(1) : "",
						session.basicAuth != null ? "Wrong user name or password" : "");
				if (credentials != null) {
					session.basicAuth = "Basic " + java.util.Base64.getEncoder().encodeToString(
							(credentials[0] + ":" + (credentials[1] != null ? credentials[1] : "")).getBytes(StandardCharsets.UTF_8));
					response = HttpEngine.request(url,
							session.headers(new String[] { "Accept", accept + ", application/json" }), null, MAX_FEED, null);
				}
			}
			final String type = String.valueOf(response.header("Content-Type"));
			if (response.status == 401) {
				if (type.startsWith(Opds.AUTH_DOCUMENT)) {
					session.authDocument = new JSONObject(new String(response.body, StandardCharsets.UTF_8));
				}
				throw new Refused(new ErrorResponse(0, 401, "Authentication required for " + URI.create(url).getHost(), url));
			}
			if (response.status / 100 != 2) {
				throw new Refused(httpError(response.status, url));
			}
			try {
				return new JSONObject(new String(response.body, StandardCharsets.UTF_8));
			} catch (JSONException e) {
				throw new Refused(new ErrorResponse(0, response.status, "", url));
			}
		} catch (HttpEngine.Failure failure) {
			throw new Refused(error(failure));
		} catch (JSONException e) {
			throw new Refused(new ErrorResponse(0, 0, "", url));
		}
	}

	static final class Refused extends Exception {
		final ErrorResponse error;

		Refused(ErrorResponse error) {
			super(error.message);
			this.error = error;
		}
	}

	@Implementation
	protected static void catalogRequestMoreContent(long ref, boolean alwaysReload, Catalog.Callback callback) {
		final Opds.CatalogState state = catalog(ref);
		HttpEngine.WORKERS.execute(() -> {
			final boolean first;
			final String url;
			synchronized (state) {
				first = !state.loaded || state.obsolete;
				url = first ? state.url : state.nextUrl;
			}
			if (url == null) {
				callback.onSuccess();
				return;
			}
			try {
				final JSONObject feed = fetchJson(state.session, url, Opds.FEED);
				if (feed.optJSONObject("metadata") == null) {
					callback.onFailure(new ErrorResponse(0, 200, "", url));
					return;
				}
				state.apply(feed, first);
				callback.onSuccess();
			} catch (Refused refused) {
				callback.onFailure(refused.error);
			}
		});
	}

	@Implementation
	protected static void catalogReset(long ref, Runnable onSuccess) {
		final Opds.CatalogState state = catalog(ref);
		synchronized (state) {
			state.loaded = false;
			state.entries.clear();
			state.groups.clear();
			state.nextUrl = null;
		}
		HttpEngine.WORKERS.execute(onSuccess);
	}

	@Implementation
	protected static boolean catalogIsContentLoaded(long ref) {
		return catalog(ref).loaded;
	}

	@Implementation
	protected static boolean catalogIsContentObsolete(long ref) {
		return catalog(ref).obsolete;
	}

	@Implementation
	protected static boolean catalogIsUrlContentObsolete(long ref, String url, long timestampMs) {
		final Opds.CatalogState state = catalog(ref);
		return state.obsolete || (url.equals(state.url) && state.loaded && state.loadedAt > timestampMs);
	}

	@Implementation
	protected static void catalogMarkAllContentObsolete(long ref) {
		catalog(ref).obsolete = true;
	}

	@Implementation
	protected static void catalogMarkContentObsolete(long ref, String url) {
		final Opds.CatalogState state = catalog(ref);
		if (url.equals(state.url)) {
			state.obsolete = true;
		}
	}

	private static long[] handles(List<?> objects) {
		final long[] result = new long[objects.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = Opds.register(objects.get(i));
		}
		return result;
	}

	@Implementation
	protected static long[] catalogEntries(long ref) {
		final Opds.CatalogState state = catalog(ref);
		synchronized (state) {
			return handles(new ArrayList<>(state.entries));
		}
	}

	@Implementation
	protected static long[] catalogGroups(long ref) {
		final Opds.CatalogState state = catalog(ref);
		synchronized (state) {
			return handles(new ArrayList<>(state.groups));
		}
	}

	@Implementation
	protected static long[] catalogSearchPreviewEntries(long ref) {
		final Opds.CatalogState state = catalog(ref);
		final List<Opds.Item> books = new ArrayList<>();
		synchronized (state) {
			for (Opds.Item item : state.entries) {
				if (item.type == 1 && books.size() < 12) {
					books.add(item);
				}
			}
		}
		return handles(books);
	}

	@Implementation
	protected static String catalogTitle(long ref) {
		return catalog(ref).title;
	}

	@Implementation
	protected static String catalogIdentifier(long ref) {
		return catalog(ref).identifier();
	}

	@Implementation
	protected static boolean catalogHasMoreContent(long ref) {
		return catalog(ref).nextUrl != null;
	}

	@Implementation
	protected static long catalogSearch(long ref, String pattern) {
		final Opds.CatalogState state = catalog(ref);
		final String url = state.searchUrl(pattern);
		return url == null ? 0 : Opds.register(new Opds.CatalogState(state.root, url, true));
	}

	@Implementation
	protected static String[] catalogLink(long ref, String rel) {
		final String[] link = catalog(ref).links.get(rel);
		return link != null ? link.clone() : null;
	}

	@Implementation
	protected static long catalogBookByUrl(long ref, String url) {
		final Opds.CatalogState state = catalog(ref);
		Opds.Item item = state.findBook(url);
		if (item == null) {
			// known only by its address: BookEntry.update reads the publication
			final JSONObject json = new JSONObject();
			try {
				json.put("metadata", new JSONObject());
				json.put("links", new JSONArray().put(new JSONObject().put("rel", "self").put("href", url).put("type", Opds.PUBLICATION)));
			} catch (JSONException e) {
				return 0;
			}
			item = new Opds.Item(1, json, url, state);
			synchronized (state) {
				state.books.add(item);
			}
		}
		return Opds.register(item);
	}

	@Implementation
	protected static void catalogRequestMetainfo(long ref, @ClassName(BRIDGE + "MetainfoCallback") Object callback) {
		final Opds.CatalogState state = catalog(ref);
		HttpEngine.WORKERS.execute(() -> {
			try {
				final JSONObject feed = fetchJson(state.session, state.url, Opds.FEED);
				final JSONObject metadata = feed.optJSONObject("metadata");
				call(callback, "onSuccess", metadata != null ? metadata.optString("title", "") : "",
						metadata != null ? metadata.optString("description", "") : "");
			} catch (Refused refused) {
				call(callback, "onFailure", refused.error);
			}
		});
	}

	// groups and entries

	@Implementation
	protected static long[] groupEntries(long ref) {
		return handles(Opds.get(ref, Opds.Group.class).items);
	}

	@Implementation
	protected static boolean groupHasMoreContent(long ref) {
		return Opds.get(ref, Opds.Group.class).fullUrl != null;
	}

	@Implementation
	protected static long groupFullCatalog(long ref) {
		final Opds.Group group = Opds.get(ref, Opds.Group.class);
		return Opds.register(new Opds.CatalogState(group.owner.root, group.fullUrl != null ? group.fullUrl : group.owner.url, false));
	}

	@Implementation
	protected static String groupTitle(long ref) {
		return Opds.get(ref, Opds.Group.class).title;
	}

	@Implementation
	protected static void releaseGroup(long ref) {
		Opds.release(ref);
	}

	private static Opds.Item item(long ref) {
		return Opds.get(ref, Opds.Item.class);
	}

	@Implementation
	protected static int entryType(long ref) {
		return item(ref).type;
	}

	@Implementation
	protected static String entryTitle(long ref) {
		return item(ref).title();
	}

	@Implementation
	protected static void releaseEntry(long ref) {
		Opds.release(ref);
	}

	@Implementation
	protected static long catalogEntryCatalog(long ref) {
		final Opds.Item item = item(ref);
		return Opds.register(new Opds.CatalogState(item.owner.root, item.href(), false));
	}

	@Implementation
	protected static String catalogEntrySummary(long ref) {
		final JSONObject properties = item(ref).json.optJSONObject("properties");
		return properties != null ? properties.optString("summary", null) : null;
	}

	@Implementation
	protected static String catalogEntryIconUrl(long ref) {
		return null;
	}

	@Implementation
	protected static String webLinkEntryUrl(long ref) {
		return item(ref).href();
	}

	@Implementation
	protected static String webLinkEntryIconUrl(long ref) {
		return null;
	}

	// books

	@Implementation
	protected static String bookEntryDownloadUrl(long ref, boolean acquisitionOnly) {
		final Opds.Item item = item(ref);
		final JSONObject link = item.acquisition(!acquisitionOnly);
		return link != null ? Opds.resolve(item.base, link.optString("href")) : null;
	}

	@Implementation
	protected static String bookEntryDownloadOriginUrl(long ref, boolean acquisitionOnly) {
		return bookEntryFullEntryUrl(ref);
	}

	@Implementation
	protected static String bookEntryDownloadMime(long ref, boolean acquisitionOnly) {
		final JSONObject link = item(ref).acquisition(!acquisitionOnly);
		return link != null ? link.optString("type", null) : null;
	}

	@Implementation
	protected static String bookEntryFormat(long ref) {
		final JSONObject link = item(ref).acquisition(true);
		if (link == null) {
			return null;
		}
		final String type = link.optString("type", "");
		final int slash = type.lastIndexOf('/');
		final String name = type.substring(slash + 1).replace("x-", "").replace("+zip", "").replace("+xml", "");
		return "fictionbook".equals(name) ? "FB2" : name.toUpperCase(java.util.Locale.ROOT);
	}

	@Implementation
	protected static String bookEntryFullEntryUrl(long ref) {
		return item(ref).selfUrl();
	}

	@Implementation
	protected static String bookEntryAlternateUrl(long ref) {
		return item(ref).linkHref("alternate", null);
	}

	@Implementation
	protected static String bookEntryCoverUrl(long ref) {
		final Opds.Item item = item(ref);
		final JSONArray images = item.json.optJSONArray("images");
		final JSONObject first = images != null ? images.optJSONObject(0) : null;
		return first != null ? Opds.resolve(item.base, first.optString("href")) : null;
	}

	@Implementation
	protected static String bookEntrySimilarCatalogUrl(long ref) {
		return item(ref).linkHref("related", Opds.FEED);
	}

	@Implementation
	protected static String bookEntryRootCatalogUrl(long ref) {
		return item(ref).owner.root;
	}

	@Implementation
	protected static String bookEntryPurchaseHandoffUrl(long ref) {
		final String href = item(ref).linkHref(Opds.BUY, Opds.PUBLICATION);
		return href != null ? href : "";
	}

	@Implementation
	protected static String[] bookEntryRelatedLinks(long ref) {
		final Opds.Item item = item(ref);
		final List<String> pairs = new ArrayList<>();
		for (JSONObject link : item.links("related", null)) {
			if (!Opds.FEED.equals(link.optString("type"))) {
				pairs.add(Opds.resolve(item.base, link.optString("href")));
				pairs.add(link.optString("title", ""));
			}
		}
		return pairs.toArray(new String[0]);
	}

	@Implementation
	protected static String[] bookEntrySavedBooksLink(long ref) {
		final Opds.Item item = item(ref);
		final List<JSONObject> links = item.links("https://readino.com/opds/rel/saved-books", null);
		return links.isEmpty() ? new String[0]
			: new String[] { Opds.resolve(item.base, links.get(0).optString("href")), links.get(0).optString("title", "") };
	}

	@Implementation
	protected static String[] bookEntryAuthors(long ref) {
		return item(ref).names("author");
	}

	@Implementation
	protected static String[] bookEntryPublishers(long ref) {
		return item(ref).names("publisher");
	}

	@Implementation
	protected static String[] bookEntryTags(long ref) {
		return item(ref).names("subject");
	}

	@Implementation
	protected static String[] bookEntryImprints(long ref) {
		return item(ref).names("imprint");
	}

	@Implementation
	protected static String[] bookEntryIdentityUrls(long ref) {
		final String identifier = item(ref).metadata().optString("identifier", "");
		return identifier.isEmpty() ? new String[0] : new String[] { identifier };
	}

	@Implementation
	protected static String bookEntryIsbn(long ref) {
		final String identifier = item(ref).metadata().optString("identifier", "");
		return identifier.startsWith("urn:isbn:") ? identifier.substring(9) : null;
	}

	@Implementation
	protected static String bookEntrySummary(long ref) {
		return item(ref).metadata().optString("subtitle", null);
	}

	@Implementation
	protected static String bookEntryDescription(long ref) {
		return item(ref).metadata().optString("description", null);
	}

	private static String price(long ref, String key) {
		final Opds.Item item = item(ref);
		for (String rel : new String[] { Opds.BUY, Opds.ACQUISITION }) {
			for (JSONObject link : item.links(rel, null)) {
				final JSONObject properties = link.optJSONObject("properties");
				final JSONObject price = properties != null ? properties.optJSONObject(key) : null;
				if (price != null) {
					return price.optString("value") + " " + price.optString("currency");
				}
			}
		}
		return null;
	}

	@Implementation
	protected static String bookEntryPrice(long ref) {
		return price(ref, "price");
	}

	@Implementation
	protected static String bookEntryOldPrice(long ref) {
		return price(ref, "oldPrice");
	}

	@Implementation
	protected static String bookEntryLcpHashedPassphrase(long ref) {
		return null;
	}

	@Implementation
	protected static boolean bookEntryHasBuyOffer(long ref) {
		return !item(ref).links(Opds.BUY, null).isEmpty();
	}

	@Implementation
	protected static boolean bookEntryHasGenericAcquisition(long ref) {
		return item(ref).acquisition(true) != null;
	}

	@Implementation
	protected static boolean bookEntryHasSupportedGenericAcquisition(long ref) {
		return item(ref).acquisition(false) != null;
	}

	@Implementation
	protected static long bookEntrySourceTimestamp(long ref) {
		return item(ref).owner.loadedAt;
	}

	@Implementation
	protected static boolean bookEntryHasAction(long ref, String rel) {
		return !item(ref).links(rel, null).isEmpty();
	}

	@Implementation
	protected static void bookEntryRunAction(long ref, String rel, Catalog.Callback callback) {
		final Opds.Item item = item(ref);
		final String href = item.linkHref(rel, null);
		if (href == null) {
			HttpEngine.WORKERS.execute(() -> callback.onFailure(new ErrorResponse(0, 0, "No such action", item.selfUrl())));
			return;
		}
		final String[] headers = item.owner.session.headers(null);
		HttpEngine.WORKERS.execute(() -> {
			try {
				final HttpEngine.Response response = HttpEngine.request(href, headers, new String[0], MAX_FEED, null);
				if (response.status / 100 == 2) {
					// an action that answers a publication (the book's new state) replaces the entry's
					if (String.valueOf(response.header("Content-Type")).startsWith(Opds.PUBLICATION)) {
						item.json = new JSONObject(new String(response.body, StandardCharsets.UTF_8));
					}
					callback.onSuccess();
				} else {
					callback.onFailure(httpError(response.status, href));
				}
			} catch (HttpEngine.Failure failure) {
				callback.onFailure(error(failure));
			} catch (JSONException e) {
				callback.onFailure(new ErrorResponse(0, 0, "", href));
			}
		});
	}

	/** The availability of a lent book: the borrow or reserve link's (an OPDS 2 link property), or of a loan's acquisition. */
	private static JSONObject availability(Opds.Item item) {
		for (String rel : new String[] { Opds.ACQUISITION + "/borrow", Opds.ACQUISITION + "/reserve", Opds.ACQUISITION }) {
			for (JSONObject link : item.links(rel, null)) {
				final JSONObject properties = link.optJSONObject("properties");
				final JSONObject availability = properties != null ? properties.optJSONObject("availability") : null;
				if (availability != null || !rel.equals(Opds.ACQUISITION)) {
					return availability != null ? availability : new JSONObject();
				}
			}
		}
		return null;
	}

	/** 1 a copy can be borrowed (also a hold that is ready, or the reader's own loan), 2 none is free, 3 reserved, 0 not lent. */
	@Implementation
	protected static int bookEntryBorrowState(long ref) {
		final Opds.Item item = item(ref);
		final JSONObject availability = availability(item);
		if (availability == null) {
			return 0;
		}
		switch (availability.optString("state", item.links(Opds.ACQUISITION + "/borrow", null).isEmpty() ? "unavailable" : "available")) {
			case "available":
			case "ready":
				return 1;
			case "reserved":
				return 3;
			default:
				return 2;
		}
	}

	@Implementation
	protected static String bookEntryBorrowTitle(long ref) {
		final Opds.Item item = item(ref);
		for (String rel : new String[] { Opds.ACQUISITION + "/borrow", Opds.ACQUISITION + "/reserve" }) {
			final List<JSONObject> links = item.links(rel, null);
			if (!links.isEmpty()) {
				return links.get(0).optString("title", null);
			}
		}
		return null;
	}

	/** When the loan ends, or when the first loan ends for a book with no free copy (milliseconds; 0 unknown). */
	@Implementation
	protected static long bookEntryBorrowUntil(long ref) {
		final JSONObject availability = availability(item(ref));
		final String until = availability != null ? availability.optString("until", "") : "";
		try {
			return until.isEmpty() ? 0 : java.time.OffsetDateTime.parse(until).toInstant().toEpochMilli();
		} catch (java.time.format.DateTimeParseException e) {
			return 0;
		}
	}

	@Implementation
	protected static void bookEntryUpdate(long ref, BookEntry.UpdateCallback callback) {
		final Opds.Item item = item(ref);
		final String url = item.selfUrl();
		HttpEngine.WORKERS.execute(() -> {
			try {
				final JSONObject publication = fetchJson(item.owner.session, url, Opds.PUBLICATION);
				item.json = publication;
				callback.onComplete(null);
			} catch (Refused refused) {
				callback.onComplete(refused.error);
			}
		});
	}

	@Implementation
	protected static long bookEntryDuplicate(long ref) {
		return Opds.register(item(ref));
	}

	// sign-in and profile

	@Implementation
	protected static boolean catalogIsSignedIn(long ref) {
		return catalog(ref).session.signedIn();
	}

	@Implementation
	protected static String[] catalogAuthenticationIdentity(long ref) {
		final Opds.Session session = catalog(ref).session;
		return session.signedIn() && session.userId != null
			? new String[] { session.authDocumentId, session.userId } : new String[0];
	}

	@Implementation
	protected static void catalogSignIn(long ref, Catalog.Callback callback) {
		final Opds.CatalogState state = catalog(ref);
		final String[] link = state.links.get(AUTH_DOCUMENT_REL);
		ShadowBearerAuthentication.signIn(state.session, link != null ? link[2] : null, callback);
	}

	@Implementation
	protected static void catalogAuthenticate(long ref, String url, Catalog.Callback callback) {
		ShadowBearerAuthentication.signIn(catalog(ref).session, url, callback);
	}

	@Implementation
	protected static void catalogSignOut(long ref) {
		final Opds.Session session = catalog(ref).session;
		session.accessToken = null;
		session.refreshToken = null;
		session.userId = null;
		notifyProfile(session, false);
	}

	static void notifyProfile(Opds.Session session, boolean signedIn) {
		for (Object listener : session.listeners.values()) {
			HttpEngine.WORKERS.execute(() -> call(listener, "onProfileChanged", signedIn));
		}
	}

	@Implementation
	protected static long catalogAddProfileChangeListener(long ref,
			@ClassName(BRIDGE + "ProfileChangeCallback") Object callback) {
		final Opds.Session session = catalog(ref).session;
		final long handle = Opds.register(session);
		session.listeners.put(handle, callback);
		return handle;
	}

	@Implementation
	protected static void releaseProfileChangeListener(long ref) {
		final Opds.Session session = Opds.get(ref, Opds.Session.class);
		session.listeners.remove(ref);
		Opds.release(ref);
	}

	/**
	 * The profile document, read from the authentication document's "profile" link: the signed-in
	 * user's, or a signed-out device's (without user), whose authentication document is the one
	 * that the root catalog links.
	 */
	static JSONObject profile(Opds.Session session) throws Refused {
		if (session.authDocument == null) {
			try {
				final String link = linkOf(fetchJson(session, session.root, Opds.FEED), AUTH_DOCUMENT_REL, session.root);
				if (link != null) {
					session.authDocument = fetchJson(session, link, Opds.AUTH_DOCUMENT);
				}
			} catch (Refused refused) {
				// a catalog that refuses signed-out devices answers its authentication document (fetchJson keeps it)
			}
		}
		final JSONObject document = session.authDocument;
		final String url = document != null ? linkOf(document, "profile", session.root) : null;
		if (url == null) {
			throw new Refused(new ErrorResponse(0, 401, "Authentication required for " + URI.create(session.root).getHost(), session.root));
		}
		return fetchJson(session, url, "application/opds-profile+json");
	}

	static String linkOf(JSONObject document, String rel, String base) {
		final JSONArray links = document.optJSONArray("links");
		for (int i = 0; links != null && i < links.length(); i++) {
			final JSONObject link = links.optJSONObject(i);
			if (link != null && Opds.rels(link).contains(rel)) {
				return Opds.resolve(base, link.optString("href"));
			}
		}
		return null;
	}

	@Implementation
	protected static void catalogRequestProfile(long ref, @ClassName(BRIDGE + "ProfileCallback") Object callback) {
		final Opds.Session session = catalog(ref).session;
		HttpEngine.WORKERS.execute(() -> {
			try {
				final JSONObject profile = profile(session);
				final List<String> links = new ArrayList<>();
				final JSONArray array = profile.optJSONArray("links");
				for (int i = 0; array != null && i < array.length(); i++) {
					final JSONObject link = array.optJSONObject(i);
					if (link != null) {
						links.add(String.join(" ", Opds.rels(link)));
						links.add(Opds.resolve(session.root, link.optString("href")));
						links.add(link.optString("type", ""));
						links.add(link.optString("title", ""));
					}
				}
				call(callback, "onSuccess", profile.optString("name", ""), profile.optInt("numberOfItems", 0),
						links.toArray(new String[0]));
			} catch (Refused refused) {
				call(callback, "onFailure", refused.error);
			}
		});
	}

	@Implementation
	protected static void catalogRequestProfileCatalog(long ref, String rel,
			@ClassName(BRIDGE + "ProfileCatalogCallback") Object callback) {
		final Opds.Session session = catalog(ref).session;
		HttpEngine.WORKERS.execute(() -> {
			try {
				final String url = linkOf(profile(session), rel, session.root);
				if (url == null) {
					call(callback, "onFailure", new ErrorResponse(0, 404, "No such profile catalog", session.root));
					return;
				}
				call(callback, "onSuccess", Opds.register(new Opds.CatalogState(session.root, url, false)));
			} catch (Refused refused) {
				call(callback, "onFailure", refused.error);
			}
		});
	}

	/** Forgets every catalog session (sign-ins), as a fresh start of the engine does. */
	@Resetter
	public static void reset() {
		Opds.clearSessions();
	}
}
