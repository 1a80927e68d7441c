/*
 * Part of the stand-in for the native network engine (ShadowNativeBridge): a small OPDS 2 (JSON)
 * client in place of the engine's native one. It keeps catalogs, entries and groups behind long
 * handles, as the engine does, loads feeds page by page over HttpEngine, and keeps one session per
 * root catalog (the bearer token of a catalog sign-in, the authentication document's id and the
 * user id).
 */
package shadows.network;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps every catalog, group, entry, pending sign-in and listener in one static map under handles
 * from a counter, and get throws IllegalStateException when a handle has been released or holds
 * another type. CatalogState.apply turns each fetched page into Items and Groups: the first page
 * clears entries, groups, links and books and sets the title, while later pages only append items
 * and groups and update nextUrl. Items are typed 1 for a publication, 2 for navigation to an OPDS
 * feed and 3 for other navigation, and their hrefs resolve against the feed's address. Sessions
 * are made lazily per root, so every CatalogState of one root shares its sign-in.
 */
public final class Opds {
	static final String FEED = "application/opds+json";
	static final String PUBLICATION = "application/opds-publication+json";
	static final String AUTH_DOCUMENT = "application/opds-authentication+json";
	static final String ACQUISITION = "http://opds-spec.org/acquisition";
	static final String BUY = "http://opds-spec.org/acquisition/buy";
	static final String LCP = "application/vnd.readium.lcp.license.v1.0+json";
	/** Book formats the reader opens. */
	static final String[] SUPPORTED = {
		"application/epub+zip", "application/x-fictionbook+xml", "application/fb2+zip", "text/plain",
		"application/pdf", "text/html", "image/vnd.djvu", "application/vnd.comicbook+zip"
	};

	private static final AtomicLong NEXT = new AtomicLong(1);
	private static final Map<Long, Object> OBJECTS = new ConcurrentHashMap<>();
	private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();

	private Opds() {
	}

	static long register(Object object) {
		final long handle = NEXT.getAndIncrement();
		OBJECTS.put(handle, object);
		return handle;
	}

	@SuppressWarnings("unchecked")
	static <T> T get(long handle, Class<T> type) {
		final Object object = OBJECTS.get(handle);
		if (!type.isInstance(object)) {
			throw new IllegalStateException("No native object " + handle);
		}
		return (T) object;
	}

	static void release(long handle) {
		OBJECTS.remove(handle);
	}

	static void clearSessions() {
		SESSIONS.clear();
	}

	static Session session(String root) {
		return SESSIONS.computeIfAbsent(root, Session::new);
	}

	/** What a root catalog's requests carry: its sign-in and its profile listeners. */
	static final class Session {
		final String root;
		volatile String accessToken;
		volatile String refreshToken;
		volatile String authDocumentId;
		volatile String userId;
		volatile String userName;
		volatile String basicAuth;
		volatile JSONObject authDocument;
		final Map<Long, Object> listeners = new ConcurrentHashMap<>();

		Session(String root) {
			this.root = root;
		}

		boolean signedIn() {
			return accessToken != null && !accessToken.isEmpty();
		}

		String[] headers(String[] extra) {
			final List<String> pairs = new ArrayList<>();
			if (extra != null) {
				for (String value : extra) {
					pairs.add(value);
				}
			}
			if (signedIn()) {
				pairs.add("Authorization");
				pairs.add("Bearer " + accessToken);
			} else if (basicAuth != null) {
				pairs.add("Authorization");
				pairs.add(basicAuth);
			}
			return pairs.toArray(new String[0]);
		}
	}

	/** A feed of a catalog: the root, a navigation target, a group's full list or search results. */
	static final class CatalogState {
		final String root;
		final String url;
		final boolean search;
		final Session session;
		String title;
		final List<Item> entries = new ArrayList<>();
		final List<Group> groups = new ArrayList<>();
		final Map<String, String[]> links = new LinkedHashMap<>();
		String nextUrl;
		boolean loaded;
		boolean obsolete;
		long loadedAt;
		final List<Item> books = new ArrayList<>();

		CatalogState(String root, String url, boolean search) {
			this.root = root;
			this.url = url;
			this.search = search;
			this.session = session(root);
		}

		String identifier() {
			return search ? "search:" + url : url;
		}

		/** Reads one page of the feed; the first page replaces what was read before. */
		synchronized void apply(JSONObject feed, boolean firstPage) {
			if (firstPage) {
				entries.clear();
				groups.clear();
				links.clear();
				books.clear();
			}
			final JSONObject metadata = feed.optJSONObject("metadata");
			if (metadata != null && firstPage) {
				title = metadata.optString("title", null);
			}
			nextUrl = null;
			final JSONArray feedLinks = feed.optJSONArray("links");
			for (int i = 0; feedLinks != null && i < feedLinks.length(); i++) {
				final JSONObject link = feedLinks.optJSONObject(i);
				if (link == null) {
					continue;
				}
				final String href = resolve(url, link.optString("href"));
				for (String rel : rels(link)) {
					if ("next".equals(rel)) {
						nextUrl = href;
					} else if (firstPage) {
						links.put(rel, new String[] { link.optString("type", ""), link.optString("title", ""),
							link.optBoolean("templated") ? link.optString("href") : href });
					}
				}
			}
			addItems(feed, url, this, entries);
			final JSONArray feedGroups = feed.optJSONArray("groups");
			for (int i = 0; feedGroups != null && i < feedGroups.length(); i++) {
				final JSONObject group = feedGroups.optJSONObject(i);
				if (group != null) {
					groups.add(new Group(this, group));
				}
			}
			loaded = true;
			obsolete = false;
			loadedAt = System.currentTimeMillis();
		}

		/** The search link's template filled with the pattern, or null without a search link. */
		String searchUrl(String pattern) {
			final String[] link = links.get("search");
			if (link == null) {
				return null;
			}
			final String template = link[2];
			final String encoded = URLEncoder.encode(pattern, StandardCharsets.UTF_8).replace("+", "%20");
			final String filled = template.replaceAll("\\{\\?[^}]*\\}", "?query=" + encoded)
				.replaceAll("\\{[^}]*\\}", encoded);
			return resolve(url, filled);
		}

		synchronized Item findBook(String fullUrl) {
			for (Item item : allItems()) {
				if (item.type == 1 && fullUrl.equals(item.selfUrl())) {
					return item;
				}
			}
			return null;
		}

		synchronized List<Item> allItems() {
			final List<Item> all = new ArrayList<>(entries);
			for (Group group : groups) {
				all.addAll(group.items);
			}
			all.addAll(books);
			return all;
		}
	}

	/** A group of a feed (a carousel), with the link to its full list. */
	static final class Group {
		final String title;
		final String fullUrl;
		final CatalogState owner;
		final List<Item> items = new ArrayList<>();

		Group(CatalogState owner, JSONObject json) {
			this.owner = owner;
			final JSONObject metadata = json.optJSONObject("metadata");
			title = metadata != null ? metadata.optString("title", "") : "";
			String full = null;
			final JSONArray links = json.optJSONArray("links");
			for (int i = 0; links != null && i < links.length(); i++) {
				final JSONObject link = links.optJSONObject(i);
				if (link != null && rels(link).contains("self")) {
					full = resolve(owner.url, link.optString("href"));
				}
			}
			fullUrl = full;
			addItems(json, owner.url, owner, items);
		}
	}

	/** An entry: 1 a publication, 2 a navigation link to a feed, 3 any other link. */
	static final class Item {
		final int type;
		volatile JSONObject json;
		final String base;
		final CatalogState owner;

		Item(int type, JSONObject json, String base, CatalogState owner) {
			this.type = type;
			this.json = json;
			this.base = base;
			this.owner = owner;
		}

		JSONObject metadata() {
			final JSONObject metadata = json.optJSONObject("metadata");
			return metadata != null ? metadata : new JSONObject();
		}

		String title() {
			return type == 1 ? metadata().optString("title", "") : json.optString("title", "");
		}

		String href() {
			return resolve(base, json.optString("href"));
		}

		/** The links of a publication with the given rel (any type when type is null). */
		List<JSONObject> links(String rel, String type) {
			final List<JSONObject> result = new ArrayList<>();
			final JSONArray links = json.optJSONArray("links");
			for (int i = 0; links != null && i < links.length(); i++) {
				final JSONObject link = links.optJSONObject(i);
				if (link != null && rels(link).contains(rel) && (type == null || type.equals(link.optString("type")))) {
					result.add(link);
				}
			}
			return result;
		}

		String linkHref(String rel, String type) {
			final List<JSONObject> found = links(rel, type);
			return found.isEmpty() ? null : resolve(base, found.get(0).optString("href"));
		}

		String selfUrl() {
			final String self = linkHref("self", null);
			return self != null ? self : base + "#" + title();
		}

		/** The acquisition link: a supported format first (or any when includeAll). */
		JSONObject acquisition(boolean includeAll) {
			JSONObject any = null;
			for (String rel : new String[] { ACQUISITION, ACQUISITION + "/open-access" }) {
				for (JSONObject link : links(rel, null)) {
					if (isSupported(link.optString("type"))) {
						return link;
					}
					if (any == null) {
						any = link;
					}
				}
			}
			return includeAll ? any : null;
		}

		String[] names(String key) {
			final List<String> names = new ArrayList<>();
			final Object value = metadata().opt(key);
			final JSONArray array = value instanceof JSONArray ? (JSONArray) value : null;
			for (int i = 0; i < (array != null ? array.length() : value != null ? 1 : 0); i++) {
				final Object one = array != null ? array.opt(i) : value;
				if (one instanceof JSONObject) {
					names.add(((JSONObject) one).optString("name", ""));
				} else if (one != null) {
					names.add(one.toString());
				}
			}
			return names.toArray(new String[0]);
		}
	}

	static boolean isSupported(String type) {
		for (String supported : SUPPORTED) {
			if (supported.equals(type)) {
				return true;
			}
		}
		return false;
	}

	private static void addItems(JSONObject json, String base, CatalogState owner, List<Item> into) {
		final JSONArray navigation = json.optJSONArray("navigation");
		for (int i = 0; navigation != null && i < navigation.length(); i++) {
			final JSONObject link = navigation.optJSONObject(i);
			if (link != null) {
				into.add(new Item(FEED.equals(link.optString("type")) ? 2 : 3, link, base, owner));
			}
		}
		final JSONArray publications = json.optJSONArray("publications");
		for (int i = 0; publications != null && i < publications.length(); i++) {
			final JSONObject publication = publications.optJSONObject(i);
			if (publication != null) {
				into.add(new Item(1, publication, base, owner));
			}
		}
	}

	static List<String> rels(JSONObject link) {
		final List<String> rels = new ArrayList<>();
		final Object rel = link.opt("rel");
		if (rel instanceof JSONArray) {
			for (int i = 0; i < ((JSONArray) rel).length(); i++) {
				rels.add(((JSONArray) rel).optString(i));
			}
		} else if (rel != null) {
			rels.add(rel.toString());
		}
		return rels;
	}

	static String resolve(String base, String href) {
		if (href == null || href.isEmpty()) {
			return base;
		}
		try {
			return URI.create(base).resolve(href).toString();
		} catch (IllegalArgumentException e) {
			return href;
		}
	}
}
