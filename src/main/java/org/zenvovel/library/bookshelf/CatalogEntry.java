/*
 * Holds a catalogue entry and its links, reads and writes a JSON object whose "catalogs" array
 * lists such entries, and merges stored user choices into a list of defaults. Parsing runs through
 * parseCatalogsJson, then readCatalogs, then readLinks, and drops entries or links that lack the
 * required text fields. normalizeUrl gives the comparable URL form used for every href match,
 * duplicate check and lookup. mergeCatalogs pairs each default with at most one stored entry
 * through indexOfSameCatalog and removes it from the stored list, so only unmatched stored entries
 * reach the final pass. Instances and their link lists cannot be changed after construction.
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

final class CatalogEntry {
    /**
     * Never null, because the constructor maps null to empty; empty means the entry has no id, and
     * matching then falls back to URLs.
     */
    final String catalogId;
	final String role;
	final String type;
	/**
	 * Compared only in its normalizeUrl form, except against supersedes values, which are compared
	 * trimmed.
	 */
	final String href;
	final String title;
	final boolean enabled;
	final boolean enabledByDefault;
	/**
	 * Derived from role equalling "main" rather than stored on its own, so a "role":"main" entry
	 * reads back as promoted even when the "promoted" key is false.
	 */
	final boolean promoted;
	final List links;
	/**
	 * mergeCatalogs keeps a custom stored entry with its own enabled flag even when no default
	 * matches it.
	 */
	final boolean custom;
	/**
	 * When set on a stored entry, mergeCatalogs keeps that entry's title in place of the default's
	 * title.
	 */
	final boolean customTitle;

	CatalogEntry(String type,
				 String href,
				 String title,
				 boolean enabled,
				 boolean enabledByDefault,
				 boolean promoted,
				 List links,
				 boolean custom) {
		// Turns the promoted flag into the role, leaves the id empty and leaves customTitle false.
		this("", promoted ? "main" : "secondary", type, href, title, enabled, enabledByDefault, links, custom);
	}

	/**
	 * Returns true at the first entry whose normalized href equals the normalized argument; an
	 * empty list gives false.
	 */
	private static boolean containsHref(List entries, String href) {
		String href2 = normalizeUrl(href);
		Iterator iterator = entries.iterator();
		do {
			if (!iterator.hasNext()) {
				return false;
			}
		} while (!normalizeUrl(((CatalogEntry)iterator.next()).href).equals(href2));

		return true;
	}

	/**
	 * Keeps the input order and leaves the input list unchanged.
	 */
	static List enabledCatalogs(List entries) {
		ArrayList catalogs = new ArrayList();
		Iterator iterator = entries.iterator();

		while (iterator.hasNext()) {
			CatalogEntry entry = (CatalogEntry)iterator.next();
			if (entry.enabled) {
				catalogs.add(entry);
			}
		}

		return catalogs;
	}

	private static String trimOrEmpty(String value) {
		return value != null ? value.trim() : "";
	}

	// Comparable form of a catalogue URL: https scheme, lower-case host, no trailing slashes
	static String normalizeUrl(String url) {
		String value;
		build: {
			value = url.trim();

			try {
				URI uri = new URI(value);
				String scheme;
				if ("http".equalsIgnoreCase(uri.getScheme())) {
					scheme = "https";
				} else {
					scheme = uri.getScheme().toLowerCase(Locale.ROOT);
				}

				String host = uri.getHost();
				if (host == null) {
					// A URI with no host, such as one with an opaque or file-style part, keeps the
					// trimmed input as its result.
					break build;
				}

				String path = uri.getRawPath();

				while (path != null && path.endsWith("/") && path.length() > 0) {
					path = path.substring(0, path.length() - 1);
				}

				StringBuilder builder = new StringBuilder();
				builder.append(scheme);
				builder.append("://");
				if (uri.getRawUserInfo() != null) {
					builder.append(uri.getRawUserInfo());
					builder.append('@');
				}

				builder.append(host.toLowerCase(Locale.ROOT));
				if (uri.getPort() >= 0) {
					builder.append(':');
					builder.append(uri.getPort());
				}

				if (path != null) {
					builder.append(path);
				}

				if (uri.getRawQuery() != null) {
					builder.append('?');
					builder.append(uri.getRawQuery());
				}

				value = builder.toString();
			} catch (URISyntaxException | NullPointerException ignored) {
			}
		}

		return value;
	}

	/**
	 * A non-empty id is checked first, by exact equality. If it finds nothing, matching falls back
	 * to URLs: the candidate's href and its "root" link href are normalized, and its supersedes
	 * values are only trimmed. The first matching index is returned, or -1 when nothing matches.
	 */
	private static int indexOfSameCatalog(List entries, CatalogEntry candidate) {
		if (!candidate.catalogId.isEmpty()) {
			for(int index = 0; index < entries.size(); ++index) {
				if (candidate.catalogId.equals(((CatalogEntry)entries.get(index)).catalogId)) {
					return index;
				}
			}
		}

		HashSet urls = new HashSet();
		HashSet relationUrls = new HashSet();
		urls.add(normalizeUrl(candidate.href));
		Iterator linkIterator = candidate.links.iterator();

		while(linkIterator.hasNext()) {
			CatalogLink link = (CatalogLink)linkIterator.next();
			if ("root".equals(link.linkId)) {
				urls.add(normalizeUrl(link.linkHref));
			}

			Iterator supersedesIterator = link.supersedes.iterator();

			while(supersedesIterator.hasNext()) {
				String supersedes = (String)supersedesIterator.next();
				relationUrls.add(trimOrEmpty(supersedes));
			}
		}

		for(int index = 0; index < entries.size(); ++index) {
			CatalogEntry entry = (CatalogEntry)entries.get(index);
			if (urls.contains(normalizeUrl(entry.href)) || relationUrls.contains(trimOrEmpty(entry.href))) {
				return index;
			}
		}

		return -1;
	}

	static List parseCatalogs(String json) throws IOException {
		return parseCatalogsJson(json, false);
	}

	/**
	 * Null or empty text gives an immutable empty list, so callers must not add to it. Keys other
	 * than "catalogs" are skipped, and a repeated "catalogs" key appends to the same list.
	 */
	private static List parseCatalogsJson(String json, boolean custom) throws IOException {
		if (json != null && json.length() != 0) {
			ArrayList entries = new ArrayList();

			try {
				try (JsonReader reader = new JsonReader(new StringReader(json))) {
					reader.beginObject();

					while (reader.hasNext()) {
						if ("catalogs".equals(reader.nextName())) {
							readCatalogs(reader, entries, custom);
						} else {
							reader.skipValue();
						}
					}

					reader.endObject();
				}

				return entries;
			} catch (IllegalStateException exception) {
				throw new IOException("Invalid stored catalogue configuration", exception);
			}
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Returns the catalogues field of the result from CatalogFeedParser.parseOrLegacy.
	 */
	static List catalogsFromJson(String json) throws IOException {
		return CatalogFeedParser.parseOrLegacy(json).catalogues;
	}

	/**
	 * In custom mode the "enabled" attribute and the "enabled" and "enabledByDefault" keys are
	 * ignored, so every parsed entry has both flags false.
	 */
	static List parseCustomCatalogs(String json) throws IOException {
		return parseCatalogsJson(json, true);
	}

	private static void readCatalogs(JsonReader reader, List entries, boolean custom) throws IOException {
		reader.beginArray();

		while(true) {
			while(reader.hasNext()) {
				// Each object starts from these defaults, and each key read overwrites its value,
				// so the later of two keys wins: a "promoted":false key placed after an attributes
				// array holding "promoted" clears the flag.
				List links = Collections.emptyList();
				reader.beginObject();
				String id = "";
				String role = "secondary";
				String type = "";
				String href = "";
				String title = "";
				Boolean enabled = null;
				Boolean enabledByDefault = null;
				boolean promoted = false;
				boolean customEntry = false;
				boolean customTitle = false;

				// This loop body always runs once; the break statements only leave it, either to
				// skip the entry or after adding it.
				while(true) {
					while(reader.hasNext()) {
						String name = reader.nextName();
						switch (name) {
							case "attributes":
								reader.beginArray();

								while(reader.hasNext()) {
									String value = reader.nextString();
									if ("enabled".equals(value) && !custom) {
										enabledByDefault = true;
									} else if ("promoted".equals(value)) {
										promoted = true;
									}
								}

								reader.endArray();
								break;
							case "links":
								links = readLinks(reader);
								break;
							case "custom":
								customEntry = reader.nextBoolean();
								break;
							case "customTitle":
								customTitle = reader.nextBoolean();
								break;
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
								href = reader.nextString();
								break;
							case "title":
								title = reader.nextString();
								break;
							case "enabled":
								if (custom) {
									reader.skipValue();
								} else {
									enabled = reader.nextBoolean();
								}
								break;
							case "enabledByDefault":
								if (custom) {
									reader.skipValue();
								} else {
									enabledByDefault = reader.nextBoolean();
								}
								break;
							case "promoted":
								promoted = reader.nextBoolean();
								break;
							default:
								reader.skipValue();
						}
					}

					reader.endObject();
					// The object is already fully consumed here, so dropping an entry with no href
					// or no title leaves the reader positioned at the next array element.
					if (href.length() == 0 || title.length() == 0) {
						break;
					}

					boolean resolvedEnabledByDefault = Boolean.TRUE.equals(enabledByDefault);
					// Only a literal true under the "enabled" key enables the entry; a missing key
					// gives false.
					boolean resolvedEnabled = !custom && Boolean.TRUE.equals(enabled);
					if (promoted) {
						// A promoted entry forces role "main" and overrides any "role" key.
						role = "main";
					}

					entries.add(new CatalogEntry(id, role, type, href, title, resolvedEnabled, resolvedEnabledByDefault, links, customEntry, customTitle));
					break;
				}
			}

			reader.endArray();
			return;
		}
	}

	private static List readLinks(JsonReader reader) throws IOException {
		ArrayList links = new ArrayList();
		reader.beginArray();

		while(true) {
			while(reader.hasNext()) {
				List supersedes = Collections.emptyList();
				reader.beginObject();
				String id = "";
				String type = "";
				String href = "";
				String title = "";
				boolean templated = false;

				while(true) {
					while(reader.hasNext()) {
						String name = reader.nextName();
						switch (name) {
							case "supersedes":
								ArrayList values = new ArrayList();
								reader.beginArray();

								while(reader.hasNext()) {
									values.add(reader.nextString());
								}

								reader.endArray();
								supersedes = values;
								break;
							case "identifier":
							// "identifier" and "id" both fill the same field; if both appear, the
							// later one wins.
							case "id":
								id = reader.nextString();
								break;
							case "type":
								type = reader.nextString();
								break;
							case "href":
								href = reader.nextString();
								break;
							case "title":
								title = reader.nextString();
								break;
							case "templated":
								templated = reader.nextBoolean();
								break;
							default:
								reader.skipValue();
						}
					}

					reader.endObject();
					// A link is kept only when it has an href and at least one of title or id.
					if (href.length() != 0 && (title.length() != 0 || id.length() != 0)) {
						links.add(new CatalogLink(id, type, href, title, templated, supersedes));
					}

					break;
				}
			}

			reader.endArray();
			return links;
		}
	}

	/**
	 * Writes every field, including the derived promoted flag, under the keys that readCatalogs
	 * reads back, so parseCatalogs reproduces the enabled and enabledByDefault flags;
	 * parseCustomCatalogs ignores them, so both come back false.
	 */
	static String writeCatalogs(List entries) throws IOException {
		StringWriter out = new StringWriter();
		JsonWriter writer = new JsonWriter(out);

		try {
			writer.beginObject();
			writer.name("catalogs").beginArray();
			Iterator iterator = entries.iterator();

			while(iterator.hasNext()) {
				CatalogEntry entry = (CatalogEntry)iterator.next();
				writer.beginObject();
				writer.name("id").value(entry.catalogId);
				writer.name("role").value(entry.role);
				writer.name("type").value(entry.type);
				writer.name("href").value(entry.href);
				writer.name("title").value(entry.title);
				writer.name("enabled").value(entry.enabled);
				writer.name("enabledByDefault").value(entry.enabledByDefault);
				writer.name("promoted").value(entry.promoted);
				writer.name("custom").value(entry.custom);
				writer.name("customTitle").value(entry.customTitle);
				writer.name("links").beginArray();
				Iterator linkIterator = entry.links.iterator();

				while(linkIterator.hasNext()) {
					CatalogLink link = (CatalogLink)linkIterator.next();
					writer.beginObject();
					writer.name("id").value(link.linkId);
					writer.name("type").value(link.linkType);
					writer.name("href").value(link.linkHref);
					writer.name("title").value(link.linkTitle);
					writer.name("templated").value(link.templated);
					writer.name("supersedes").beginArray();
					Iterator iterator2 = link.supersedes.iterator();

					while(iterator2.hasNext()) {
						String supersedes = (String)iterator2.next();
						writer.value(supersedes);
					}

					writer.endArray();
					writer.endObject();
				}

				writer.endArray();
				writer.endObject();
			}

			writer.endArray();
			writer.endObject();
			return out.toString();
		} finally {
			writer.close();
		}
	}

	private static ArrayList removeDuplicateHrefs(List entries) {
		ArrayList catalogs = new ArrayList();
		HashSet urls = new HashSet();
		Iterator iterator = entries.iterator();

		while(iterator.hasNext()) {
			CatalogEntry entry = (CatalogEntry)iterator.next();
			if (urls.add(normalizeUrl(entry.href))) {
				catalogs.add(entry);
			}
		}

		return catalogs;
	}

	// Applies stored user choices to the default catalogues; unmatched stored entries are kept if custom or enabled
	static List mergeCatalogs(List defaults, List storedEntries) {
		// Duplicates are removed first so that each href matches at most one stored entry.
		ArrayList remainingStored = removeDuplicateHrefs(storedEntries);
		ArrayList catalogs = new ArrayList();
		HashSet ids = new HashSet();
		Iterator iterator = defaults.iterator();

		while(true) {
			CatalogEntry entry;
			do {
				if (!iterator.hasNext()) {
					iterator = remainingStored.iterator();

					while(iterator.hasNext()) {
						entry = (CatalogEntry)iterator.next();
						if (entry.custom) {
							catalogs.add(entry);
						} else if (entry.enabled) {
							catalogs.add(new CatalogEntry(entry.catalogId, entry.role, entry.type, entry.href, entry.title, true, entry.enabledByDefault, entry.links, true, entry.customTitle));
						}
					}

					return catalogs;
				}

				entry = (CatalogEntry)iterator.next();
			} while (!entry.catalogId.isEmpty() && !ids.add(entry.catalogId) || entry.catalogId.isEmpty() && containsHref(catalogs, entry.href));

			int storedIndex = indexOfSameCatalog(remainingStored, entry);
			CatalogEntry stored = null;
			if (storedIndex >= 0) {
				// Removing the match keeps it out of the final pass over leftover stored entries.
				stored = (CatalogEntry)remainingStored.remove(storedIndex);
			}

			boolean enabled;
			// With no stored match, the default's flag applies. A custom match keeps its own flag.
			// A match whose enabled flag equals its enabledByDefault flag was never changed by the
			// user, so the current default applies. Otherwise the user's change wins. Example:
			// stored enabled=true and enabledByDefault=true, with a new default of false, gives
			// false; stored enabled=false and enabledByDefault=true gives false whatever the
			// default is.
			if (stored == null) {
				enabled = entry.enabledByDefault;
			} else if (stored.custom) {
				enabled = stored.enabled;
			} else if (stored.enabled == stored.enabledByDefault) {
				enabled = entry.enabledByDefault;
			} else {
				enabled = stored.enabled;
			}

			boolean customTitle = stored != null && stored.customTitle;
			// Merged defaults always get custom false; role, href, links and enabledByDefault come
			// from the default, never from the stored entry.
			catalogs.add(new CatalogEntry(entry.catalogId, entry.role, entry.type, entry.href, customTitle ? stored.title : entry.title, enabled, entry.enabledByDefault, entry.links, false, customTitle));
		}
	}

	/**
	 * Returns the first link whose id equals the argument exactly, or null when none does.
	 */
	CatalogLink findLink(String id) {
		Iterator iterator = links.iterator();

		CatalogLink link;
		do {
			if (!iterator.hasNext()) {
				return null;
			}

			link = (CatalogLink)iterator.next();
		} while (!link.linkId.equals(id));

		return link;
	}

	/**
	 * Behaves like findLink("root") but compares from the literal side, so a link with a null id
	 * does not throw.
	 */
	CatalogLink rootLink() {
		Iterator iterator = links.iterator();

		CatalogLink link;
		do {
			if (!iterator.hasNext()) {
				return null;
			}

			link = (CatalogLink)iterator.next();
		} while (!"root".equals(link.linkId));

		return link;
	}

	CatalogEntry(String catalogId,
				 String role,
				 String type,
				 String href,
				 String title,
				 boolean enabled,
				 boolean enabledByDefault,
				 List links,
				 boolean custom) {
		this(catalogId, role, type, href, title, enabled, enabledByDefault, links, custom, false);
	}

	CatalogEntry(String catalogId,
				 String role,
				 String type,
				 String href,
				 String title,
				 boolean enabled,
				 boolean enabledByDefault,
				 List links,
				 boolean custom,
				 boolean customTitle) {
		// links must not be null, because it is copied; the copy keeps later changes to the
		// caller's list from reaching this entry.
		this.catalogId = catalogId != null ? catalogId : "";
		this.role = role != null ? role : "secondary";
		this.type = type;
		this.href = href;
		this.title = title;
		this.enabled = enabled;
		this.enabledByDefault = enabledByDefault;
		this.promoted = "main".equals(this.role);
		this.links = Collections.unmodifiableList(new ArrayList(links));
		this.custom = custom;
		this.customTitle = customTitle;
	}

	/**
	 * Immutable link record; supersedes is copied into an unmodifiable list and is compared by
	 * indexOfSameCatalog against the trimmed hrefs of stored entries.
	 */
	static final class CatalogLink {
		final String linkId;
		final String linkType;
		final String linkHref;
		final String linkTitle;
		final boolean templated;
		final List supersedes;

		CatalogLink(String id, String type, String href, String title, boolean templated, List supersedes) {
			this.linkId = id;
			this.linkType = type;
			this.linkHref = href;
			this.linkTitle = title;
			this.templated = templated;
			this.supersedes = Collections.unmodifiableList(new ArrayList(supersedes));
		}
	}
}
