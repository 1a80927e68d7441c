/*
 * Models a catalog entry and its links, reads and writes lists of entries as JSON, and merges a
 * remote list with the user's stored one. parse and parseRemote share parseCatalogs, readCatalog
 * and readLinks; remote mode drops every enabled value, so only stored data can switch a catalog
 * on. Entries are matched across lists by id, then by normalizeUrl of the catalog href or its
 * "root" link href, or by a raw supersedes entry. merge consumes each stored match so that it
 * pairs with one remote entry, and then appends the unmatched stored entries.
 */
package org.zenvovel.library.bookshelf;

import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

final class CatalogInfo {
	/**
	 * The supersedes list is copied into an unmodifiable list, so it must be non-null.
	 */
	static final class CatalogLink {
		final String id;
		final String type;
		final String href;
		final String title;
		final boolean templated;
		final List<String> supersedes;

		CatalogLink(String id, String type, String href, String title, boolean templated, List<String> supersedes) {
			this.id = id;
			this.type = type;
			this.href = href;
			this.title = title;
			this.templated = templated;
			this.supersedes = Collections.unmodifiableList(new ArrayList<>(supersedes));
		}
	}

	final String id;
	final String role;
	final String type;
	final String href;
	final String title;
	final boolean enabled;
	final boolean enabledByDefault;
	final boolean promoted;
	final boolean custom;
	final boolean customTitle;
	final List<CatalogLink> links;

	CatalogInfo(String type, String href, String title, boolean enabled, boolean enabledByDefault, boolean promoted, List<CatalogLink> links, boolean custom) {
		// A promoted flag becomes role "main" and anything else "secondary"; the id is left empty.
		this("", promoted ? "main" : "secondary", type, href, title, enabled, enabledByDefault, links, custom);
	}

	CatalogInfo(String id, String role, String type, String href, String title, boolean enabled, boolean enabledByDefault, List<CatalogLink> links, boolean custom) {
		this(id, role, type, href, title, enabled, enabledByDefault, links, custom, false);
	}

	CatalogInfo(String id, String role, String type, String href, String title, boolean enabled, boolean enabledByDefault, List<CatalogLink> links, boolean custom, boolean customTitle) {
		// A null id becomes "" and a null role becomes "secondary". promoted is derived from role,
		// so the two can never disagree. links must be non-null because they are copied.
		this.id = id != null ? id : "";
		this.role = role != null ? role : "secondary";
		this.type = type;
		this.href = href;
		this.title = title;
		this.enabled = enabled;
		this.enabledByDefault = enabledByDefault;
		this.promoted = "main".equals(this.role);
		this.links = Collections.unmodifiableList(new ArrayList<>(links));
		this.custom = custom;
		this.customTitle = customTitle;
	}

	CatalogLink findLink(String id) {
		for (CatalogLink link : links) {
			if (link.id.equals(id))
				return link;
		}
		return null;
	}

	CatalogLink findRootLink() {
		for (CatalogLink link : links) {
			// This is like findLink("root"), but it compares from the literal side, so a link with
			// a null id does not throw.
			if ("root".equals(link.id))
				return link;
		}
		return null;
	}

	static List<CatalogInfo> enabledOnly(List<CatalogInfo> catalogs) {
		// Keeps the input order and returns a new mutable list.
		final ArrayList<CatalogInfo> result = new ArrayList<>();
		for (CatalogInfo catalog : catalogs) {
			if (catalog.enabled) {
				result.add(catalog);
			}
		}
		return result;
	}

	private static boolean hasSameHref(List<CatalogInfo> catalogs, String href) {
		final String normalized = normalizeUrl(href);
		for (CatalogInfo catalog : catalogs) {
			if (normalized.equals(normalizeUrl(catalog.href))) {
				return true;
			}
		}
		return false;
	}

	// Canonical form for comparing catalog URLs: http becomes https,
	// scheme and host are lowercased, trailing slashes are dropped
	static String normalizeUrl(String href) {
		String result = href.trim();
		try {
			final URI uri = new URI(result);
			String scheme = uri.getScheme();
			if ("http".equalsIgnoreCase(scheme))
				scheme = "https";
			else
				scheme = scheme.toLowerCase(Locale.ROOT);
			final String host = uri.getHost();
			if (host != null) {
				String path = uri.getRawPath();
				// Removes every trailing slash, so "/a//" becomes "/a" and "/" becomes empty.
				while (path != null && path.endsWith("/") && path.length() > 0) {
					path = path.substring(0, path.length() - 1);
				}
				final StringBuilder builder = new StringBuilder();
				builder.append(scheme).append("://");
				if (uri.getRawUserInfo() != null) {
					builder.append(uri.getRawUserInfo()).append('@');
				}
				builder.append(host.toLowerCase(Locale.ROOT));
				if (uri.getPort() >= 0)
					builder.append(':').append(uri.getPort());
				if (path != null)
					builder.append(path);
				if (uri.getRawQuery() != null)
					builder.append('?').append(uri.getRawQuery());
				result = builder.toString();
			}
		} catch (URISyntaxException | NullPointerException ignored) {}
		return result;
	}

	private static int indexOfMatch(List<CatalogInfo> catalogs, CatalogInfo catalog) {
		// A non-empty id that matches wins. If no entry has that id, the search falls back to href
		// matching rather than failing.
		if (!catalog.id.isEmpty()) {
			for (int i = 0; i < catalogs.size(); ++i) {
				if (catalog.id.equals(catalogs.get(i).id)) {
					return i;
				}
			}
		}
		final HashSet<String> hrefs = new HashSet<>();
		final HashSet<String> supersedes = new HashSet<>();
		hrefs.add(normalizeUrl(catalog.href));
		for (CatalogLink link : catalog.links) {
			if ("root".equals(link.id)) {
				hrefs.add(normalizeUrl(link.href));
			}
			// Supersedes entries and candidate hrefs are only trimmed, not normalized, so they
			// must match exactly apart from surrounding spaces.
			for (String superseded : link.supersedes) {
				supersedes.add(trimOrEmpty(superseded));
			}
		}
		// Returns the first matching index, or -1 when nothing matches.
		for (int i = 0; i < catalogs.size(); ++i) {
			CatalogInfo candidate = catalogs.get(i);
			if (hrefs.contains(normalizeUrl(candidate.href))
					|| supersedes.contains(trimOrEmpty(candidate.href))) {
				return i;
			}
		}
		return -1;
	}

	private static String trimOrEmpty(String value) {
		return value != null ? value.trim() : "";
	}

	static List<CatalogInfo> parse(String json) throws IOException {
		return parseCatalogs(json, false);
	}

	private static List<CatalogInfo> parseCatalogs(String json, boolean remote) throws IOException {
		// Null or empty input yields an immutable empty list; otherwise the result is a new
		// ArrayList.
		if (json == null || json.length() == 0)
			return Collections.emptyList();

		final ArrayList<CatalogInfo> result = new ArrayList<>();
		try (JsonReader reader = new JsonReader(new StringReader(json))) {
			reader.beginObject();
			while (reader.hasNext()) {
				// Only "catalogs" arrays are read, and a repeated key appends to the same result.
				switch (reader.nextName()) {
					case "catalogs":
						readCatalog(reader, result, remote);
						break;
					default:
						reader.skipValue();
						break;
				}
			}
			reader.endObject();
		} catch (IllegalStateException e) {
			throw new IOException("Invalid stored catalogue configuration", e);
		}
		return result;
	}

	static List<CatalogInfo> parseStored(String json) throws IOException {
		return CatalogConfig.parseOrLegacy(json).catalogues;
	}

	static List<CatalogInfo> parseRemote(String json) throws IOException {
		return parseCatalogs(json, true);
	}

	private static void readCatalog(JsonReader reader, List<CatalogInfo> result, boolean remote) throws IOException {
		reader.beginArray();
		while (reader.hasNext()) {
			String id = "";
			String role = "secondary";
			String type = "";
			String url = "";
			String title = "";
			Boolean enabled = false;
			Boolean enabledByDefault = false;
			boolean promoted = false;
			boolean custom = false;
			boolean customTitle = false;
			List<CatalogLink> links = Collections.emptyList();
			reader.beginObject();
			while (reader.hasNext()) {
				switch (reader.nextName()) {
					case "id":
						id = reader.nextString();
						break;
					case "role":
						role = reader.nextString();
						break;
					case "type":
						type = reader.nextString();
						break;
					case "href":
						url = reader.nextString();
						break;
					case "title":
						title = reader.nextString();
						break;
					case "enabled":
						// In remote mode the value is consumed but ignored, so enabled stays
						// false.
						if (remote) {
							reader.skipValue();
						} else {
							enabled = reader.nextBoolean();
						}
						break;
					case "enabledByDefault":
						if (remote) {
							reader.skipValue();
						} else {
							enabledByDefault = reader.nextBoolean();
						}
						break;
					case "promoted":
						promoted = reader.nextBoolean();
						break;
					case "custom":
						custom = reader.nextBoolean();
						break;
					case "customTitle":
						customTitle = reader.nextBoolean();
						break;
					case "attributes":
						reader.beginArray();
						while (reader.hasNext()) {
							String attribute = reader.nextString();
							// An "enabled" attribute sets the default, not the current state, and
							// only for stored data; "promoted" applies in both modes.
							if ("enabled".equals(attribute) && !remote) {
								enabledByDefault = true;
							} else if ("promoted".equals(attribute)) {
								promoted = true;
							}
						}
						reader.endArray();
						break;
					case "links":
						links = readLinks(reader);
						break;
					default:
						reader.skipValue();
						break;
				}
			}
			reader.endObject();
			// Entries with no href or no title are dropped without error.
			if (url.length() != 0 && title.length() != 0) {
				boolean byDefault = Boolean.TRUE.equals(enabledByDefault);
				boolean enabledValue = !remote && Boolean.TRUE.equals(enabled);
				// promoted overrides any role that was read. For example, role "secondary" with
				// promoted true is stored as "main".
				result.add(new CatalogInfo(id, promoted ? "main" : role, type, url, title, enabledValue, byDefault, links, custom, customTitle));
			}
		}
		reader.endArray();
	}

	private static List<CatalogLink> readLinks(JsonReader reader) throws IOException {
		final ArrayList<CatalogLink> result = new ArrayList<>();
		reader.beginArray();
		while (reader.hasNext()) {
			String id = "";
			String type = "";
			String url = "";
			String title = "";
			boolean templated = false;
			List<String> supersedes = Collections.emptyList();
			reader.beginObject();
			while (reader.hasNext()) {
				switch (reader.nextName()) {
					// Both spellings fill the id, and the key that comes later in the object wins.
					case "identifier":
					case "id":
						id = reader.nextString();
						break;
					case "type":
						type = reader.nextString();
						break;
					case "href":
						url = reader.nextString();
						break;
					case "title":
						title = reader.nextString();
						break;
					case "templated":
						templated = reader.nextBoolean();
						break;
					case "supersedes":
						final ArrayList<String> values = new ArrayList<>();
						reader.beginArray();
						while (reader.hasNext()) {
							values.add(reader.nextString());
						}
						reader.endArray();
						supersedes = values;
						break;
					default:
						reader.skipValue();
						break;
				}
			}
			reader.endObject();
			// A link needs an href and either a title or an id.
			if (url.length() != 0 && (title.length() != 0 || id.length() != 0)) {
				result.add(new CatalogLink(id, type, url, title, templated, supersedes));
			}
		}
		reader.endArray();
		return result;
	}

	/**
	 * Writes every field, with link ids under "id", so that parse reads back what was written.
	 * promoted is written too, but on reading it only re-forces the role "main" that produced it.
	 */
	static String toJson(List<CatalogInfo> catalogs) throws IOException {
		final StringWriter writer = new StringWriter();
		try (JsonWriter json = new JsonWriter(writer)) {
			json.beginObject();
			json.name("catalogs").beginArray();
			for (CatalogInfo catalog : catalogs) {
				json.beginObject();
				json.name("id").value(catalog.id);
				json.name("role").value(catalog.role);
				json.name("type").value(catalog.type);
				json.name("href").value(catalog.href);
				json.name("title").value(catalog.title);
				json.name("enabled").value(catalog.enabled);
				json.name("enabledByDefault").value(catalog.enabledByDefault);
				json.name("promoted").value(catalog.promoted);
				json.name("custom").value(catalog.custom);
				json.name("customTitle").value(catalog.customTitle);
				json.name("links").beginArray();
				for (CatalogLink link : catalog.links) {
					json.beginObject();
					json.name("id").value(link.id);
					json.name("type").value(link.type);
					json.name("href").value(link.href);
					json.name("title").value(link.title);
					json.name("templated").value(link.templated);
					json.name("supersedes").beginArray();
					for (String value : link.supersedes) {
						json.value(value);
					}
					json.endArray();
					json.endObject();
				}
				json.endArray();
				json.endObject();
			}
			json.endArray();
			json.endObject();
		}
		return writer.toString();
	}

	/**
	 * Keeps the first entry for each normalized href and drops later ones.
	 */
	private static ArrayList<CatalogInfo> removeDuplicateHrefs(List<CatalogInfo> catalogs) {
		final ArrayList<CatalogInfo> result = new ArrayList<>();
		final HashSet<String> hrefs = new HashSet<>();
		for (CatalogInfo catalog : catalogs) {
			if (hrefs.add(normalizeUrl(catalog.href))) {
				result.add(catalog);
			}
		}
		return result;
	}

	// Combines the remote catalog list with the user's stored settings;
	// stored catalogs without a remote counterpart are kept as custom ones
	static List<CatalogInfo> merge(List<CatalogInfo> remote, List<CatalogInfo> stored) {
		// De-duplicating first keeps repeated stored hrefs from surviving as extra leftover
		// entries.
		final ArrayList<CatalogInfo> availableStored = removeDuplicateHrefs(stored);
		final ArrayList<CatalogInfo> result = new ArrayList<>();
		final HashSet<String> emittedIds = new HashSet<>();
		for (CatalogInfo current : remote) {
			// Only the first remote entry with a given id is used.
			if (!current.id.isEmpty() && !emittedIds.add(current.id)) {
				continue;
			}
			// A remote entry without an id is skipped when its normalized href is already in the
			// result.
			if (current.id.isEmpty() && hasSameHref(result, current.href)) {
				continue;
			}
			final int matchingIndex = indexOfMatch(availableStored, current);
			// Removing the match stops a later remote entry or the leftover pass from using it
			// again.
			final CatalogInfo userVersion = matchingIndex >= 0 ? availableStored.remove(matchingIndex) : null;
			final boolean enabled;
			if (userVersion == null) {
				enabled = current.enabledByDefault;
			} else if (userVersion.custom) {
				enabled = userVersion.enabled;
			} else {
				// A non-custom user state counts as an explicit choice only when it differed from
				// the default the user saw. Example: stored enabled=false and default=true stays
				// false. Stored true/true with a new remote default of false becomes false.
				enabled = userVersion.enabled != userVersion.enabledByDefault
					? userVersion.enabled
					: current.enabledByDefault;
			}
			final boolean customTitle = userVersion != null && userVersion.customTitle;
			// The remote entry supplies id, role, type, href and links; the user's title is kept
			// only when customTitle is set.
			result.add(new CatalogInfo(
				current.id,
				current.role,
				current.type,
				current.href,
				customTitle ? userVersion.title : current.title,
				enabled,
				current.enabledByDefault,
				current.links,
				userVersion != null && userVersion.custom,
				customTitle
			));
		}
		for (CatalogInfo userVersion : availableStored) {
			// Leftover custom entries are kept unchanged.
			if (userVersion.custom) {
				result.add(userVersion);
			} else if (userVersion.enabled) {
				result.add(new CatalogInfo(
					userVersion.id,
					userVersion.role,
					userVersion.type,
					userVersion.href,
					userVersion.title,
					true,
					userVersion.enabledByDefault,
					userVersion.links,
					true,
					userVersion.customTitle
				));
			}
		}
		return result;
	}
}
