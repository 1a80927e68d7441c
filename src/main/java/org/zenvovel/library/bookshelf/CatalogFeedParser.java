/*
 * Reads a JSON catalogue configuration into an immutable holder of version, language, revision,
 * country, catalogue entries and promotions. parse walks the top-level object with JsonReader and
 * hands nested arrays and objects to the read helpers; each helper validates what it read and
 * throws IOException on missing, invalid or duplicate fields, and skips unknown keys. Once reading
 * ends, the version must be 1 and the required fields present, and then checkPromotionTargets
 * cross-checks promotions against catalogues. parseOrLegacy wraps parse: it returns an empty
 * holder for blank text and falls back to CatalogEntry.parseCustomCatalogs for text in the older
 * shape.
 */
package org.zenvovel.library.bookshelf;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

final class CatalogFeedParser {
	/**
	 * Built only by readPromotionContent, after href and type are non-empty and href has passed
	 * isValidHref.
	 */
	static final class PromotionContent {
		final String href;
		final String type;
		final boolean templated;
		PromotionContent(String href, String type, boolean templated) {
			this.href = href;
			this.type = type;
			this.templated = templated;
		}
	}

	/**
	 * Both ids are non-empty, because readTarget returns null otherwise. checkPromotionTargets
	 * requires them to name an existing catalogue and one of its links.
	 */
	static final class PromotionTarget {
		final String catalogId;
		final String linkId;
		PromotionTarget(String catalogId, String linkId) {
			this.catalogId = catalogId;
			this.linkId = linkId;
		}
	}

	static final class Promotion {
		final String id;
		final String title;
		final PromotionContent content;
		final String action;
		final PromotionTarget target;
		Promotion(String id, String title, PromotionContent content, String action, PromotionTarget target) {
			this.id = id;
			this.title = title;
			this.content = content;
			this.action = action;
			this.target = target;
		}
	}

	/**
	 * Always 1: parse rejects every other version, and both empty and the legacy fallback pass 1.
	 */
	final int version;
	final String language;
	final String revision;
	final String country;
	final List catalogues;
	final List promotions;

	private CatalogFeedParser(int version, String language, String revision, String country, List catalogues, List promotions) {
		this.version = version;
		this.language = language;
		this.revision = revision;
		this.country = country;
		// The lists are copied before being wrapped, so later changes to the caller's lists do not
		// show through these fields.
		this.catalogues = Collections.unmodifiableList(new java.util.ArrayList(catalogues));
		this.promotions = Collections.unmodifiableList(new java.util.ArrayList(promotions));
	}

	static CatalogFeedParser empty() {
		// parse would reject this holder as incomplete, because language and revision are empty.
		return new CatalogFeedParser(1, "", "", "", java.util.Collections.EMPTY_LIST, java.util.Collections.EMPTY_LIST);
	}

	// Accepts absolute http(s) URLs only; for templated hrefs the {placeholders} are stripped before checking
	private static boolean isValidHref(String href, boolean templated) {
		final String value;
		if (templated) {
			// Placeholders are removed before URI parsing, so a template ending in {?q} is checked
			// as the URL without it. A lone { with no closing brace is not matched, stays in the
			// text and makes the URI constructor fail.
			value = href.replaceAll("\\{[^}]*\\}", "");
		} else if (href.indexOf('{') >= 0 || href.indexOf('}') >= 0) {
			// Outside templates any brace is rejected at once, before URI parsing.
			return false;
		} else {
			value = href;
		}
		try {
			final java.net.URI uri = new java.net.URI(value);
			// The scheme match ignores case. A null host rejects relative references and opaque
			// forms such as mailto:.
			return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) && uri.getHost() != null;
		} catch (java.net.URISyntaxException e) {
			return false;
		}
	}

	static CatalogFeedParser parse(String text) throws IOException {
		// parse throws on blank text, while parseOrLegacy returns empty() for the same input.
		if (text == null || text.trim().isEmpty()) {
			throw new IOException("Empty catalogue configuration");
		}
		final int version;
		String language = "";
		String revision = "";
		String country = "";
		List catalogues = null;
		List promotions = null;
		try (
		android.util.JsonReader reader = new android.util.JsonReader(new java.io.StringReader(text))
		) {
			reader.beginObject();
			// Stays -1 when the key is absent, which then fails the version check with "version
			// -1".
			int parsedVersion = -1;
			while (reader.hasNext()) {
				switch (reader.nextName()) {
					case "version":
						parsedVersion = reader.nextInt();
						break;
					case "language":
						language = reader.nextString();
						break;
					case "revision":
						revision = reader.nextString();
						break;
					case "country":
						country = reader.nextString();
						break;
					case "catalogues":
						catalogues = readCatalogues(reader);
						break;
					case "promotions":
						promotions = readPromotions(reader);
						break;
					default:
						// skipValue consumes nested objects and arrays as well, so unknown
						// sections of any depth are ignored.
						reader.skipValue();
						break;
				}
			}
			reader.endObject();
			version = parsedVersion;
		} catch (IllegalStateException | NumberFormatException e) {
			throw new IOException("Invalid catalogue configuration", e);
		}
		if (version != 1) {
			throw new IOException("Unsupported catalogue configuration version " + version);
		}
		// country stays optional. A repeated top-level key simply overwrites the earlier value.
		if (language.isEmpty() || revision.isEmpty() || catalogues == null || promotions == null) {
			throw new IOException("Incomplete catalogue configuration");
		}
		// Runs only after the whole object is read, because "catalogues" and "promotions" may come
		// in either order.
		checkPromotionTargets((List) catalogues, (List) promotions);
		return new CatalogFeedParser(version, language, revision, country, (List) catalogues, (List) promotions);
	}

	// Falls back to the legacy custom catalogue list when the text is not a valid configuration
	static CatalogFeedParser parseOrLegacy(String text) throws IOException {
		if (text == null || text.trim().isEmpty()) {
			return empty();
		}
		try {
			return parse(text);
		} catch (IOException e) {
			// This is a plain substring test on the raw text. Text without it gets the original
			// parse error rethrown.
			if (text.contains("\"catalogs\"")) {
				return new CatalogFeedParser(1, "", "", "", CatalogEntry.parseCustomCatalogs(text), java.util.Collections.EMPTY_LIST);
			}
			throw e;
		}
	}

	private static List readCatalogues(android.util.JsonReader reader) throws IOException {
		final List catalogues = new java.util.ArrayList();
		// Set.add returns false for an id already seen, which the validity check below turns into
		// a duplicate error.
		final java.util.Set ids = new java.util.HashSet();
		reader.beginArray();
		while (reader.hasNext()) {
			reader.beginObject();
			String id = "";
			String role = "";
			String title = "";
			Boolean enabled = null;
			List links = null;
			while (reader.hasNext()) {
				switch (reader.nextName()) {
					case "id":
						id = reader.nextString();
						break;
					case "role":
						role = reader.nextString();
						break;
					case "title":
						title = reader.nextString();
						break;
					case "enabled_by_default":
						enabled = Boolean.valueOf(reader.nextBoolean());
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
			// The && terms bind before ||, so this rejects any role other than "main" or
			// "secondary".
			if (id.isEmpty() || title.isEmpty() || !"main".equals(role) && !"secondary".equals(role)
					|| enabled == null || links == null || !ids.add(id)) {
				throw new IOException("Invalid or duplicate catalogue");
			}
			// Exactly one link must have the id "root". Its type and href become the entry's own
			// type and href, while the full link list is still kept.
			CatalogEntry.CatalogLink root = null;
			for (Object object : links) {
				final CatalogEntry.CatalogLink link = (CatalogEntry.CatalogLink) object;
				if ("root".equals(link.linkId)) {
					if (root != null) {
						throw new IOException("Catalogue has multiple root links: " + id);
					}
					root = link;
				}
			}
			if (root == null) {
				throw new IOException("Catalogue has no root link: " + id);
			}
			catalogues.add(new CatalogEntry(id, role, root.linkType, root.linkHref, title, enabled.booleanValue(),
					enabled.booleanValue(), links, false));
		}
		reader.endArray();
		return catalogues;
	}

	private static List readLinks(android.util.JsonReader reader) throws IOException {
		final List links = new java.util.ArrayList();
		// Link ids are unique only within one catalogue, since this set is new on each call.
		final java.util.Set ids = new java.util.HashSet();
		reader.beginArray();
		while (reader.hasNext()) {
			reader.beginObject();
			String id = "";
			String type = "";
			String href = "";
			String title = "";
			boolean templated = false;
			// Stays an empty list when the key is absent.
			List supersedes = java.util.Collections.EMPTY_LIST;
			while (reader.hasNext()) {
				switch (reader.nextName()) {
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
					case "supersedes":
						final List values = new java.util.ArrayList();
						reader.beginArray();
						while (reader.hasNext()) {
							final String value = reader.nextString();
							// Superseded URLs are checked as non-templated, so any brace in them
							// is rejected.
							if (value.isEmpty() || !isValidHref(value, false)) {
								throw new IOException("Invalid superseded URL");
							}
							values.add(value);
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
			// A templated href must still pass isValidHref once its placeholders are removed.
			if (id.isEmpty() || title.isEmpty() || href.isEmpty() || type.isEmpty() || !ids.add(id)
					|| !isValidHref(href, templated)) {
				throw new IOException("Invalid or duplicate catalogue link");
			}
			links.add(new CatalogEntry.CatalogLink(id, type, href, title, templated, supersedes));
		}
		reader.endArray();
		return links;
	}

	private static List readPromotions(android.util.JsonReader reader) throws IOException {
		final List promotions = new java.util.ArrayList();
		final java.util.Set ids = new java.util.HashSet();
		reader.beginArray();
		while (reader.hasNext()) {
			reader.beginObject();
			String id = "";
			String title = "";
			PromotionContent content = null;
			String action = "";
			PromotionTarget target = null;
			while (reader.hasNext()) {
				switch (reader.nextName()) {
					case "id":
						id = reader.nextString();
						break;
					case "title":
						title = reader.nextString();
						break;
					case "content":
						content = readPromotionContent(reader);
						break;
					case "action":
						// Title and target both come from one nested "action" object. A missing or
						// incomplete target leaves target null, which then rejects the promotion.
						final Object[] actionAndTarget = readAction(reader);
						action = (String) actionAndTarget[0];
						target = (PromotionTarget) actionAndTarget[1];
						break;
					default:
						reader.skipValue();
						break;
				}
			}
			reader.endObject();
			if (id.isEmpty() || title.isEmpty() || content == null || action.isEmpty() || target == null
					|| !ids.add(id)) {
				throw new IOException("Invalid or duplicate promotion");
			}
			promotions.add(new Promotion(id, title, content, action, target));
		}
		reader.endArray();
		return promotions;
	}

	private static PromotionContent readPromotionContent(android.util.JsonReader reader) throws IOException {
		String href = "";
		String type = "";
		boolean templated = false;
		reader.beginObject();
		while (reader.hasNext()) {
			switch (reader.nextName()) {
				case "href":
					href = reader.nextString();
					break;
				case "type":
					type = reader.nextString();
					break;
				case "templated":
					templated = reader.nextBoolean();
					break;
				default:
					reader.skipValue();
					break;
			}
		}
		reader.endObject();
		if (href.isEmpty() || type.isEmpty() || !isValidHref(href, templated)) {
			throw new IOException("Invalid promotion content");
		}
		return new PromotionContent(href, type, templated);
	}

	// Returns the action title and its target (null if incomplete)
	private static Object[] readAction(android.util.JsonReader reader) throws IOException {
		String title = "";
		PromotionTarget target = null;
		reader.beginObject();
		while (reader.hasNext()) {
			switch (reader.nextName()) {
				case "title":
					title = reader.nextString();
					break;
				case "target":
					target = readTarget(reader);
					break;
				default:
					reader.skipValue();
					break;
			}
		}
		reader.endObject();
		// Index 0 is always a String, possibly empty, and index 1 is a PromotionTarget or null.
		// readPromotions casts by these positions.
		return new Object[] { title, target };
	}

	private static PromotionTarget readTarget(android.util.JsonReader reader) throws IOException {
		String catalogId = "";
		String linkId = "";
		reader.beginObject();
		while (reader.hasNext()) {
			switch (reader.nextName()) {
				case "catalogue_id":
					catalogId = reader.nextString();
					break;
				case "link_id":
					linkId = reader.nextString();
					break;
				default:
					reader.skipValue();
					break;
			}
		}
		reader.endObject();
		// If either id is empty the target is null instead of half-filled. For example,
		// {"catalogue_id":"a"} alone gives null.
		return catalogId.isEmpty() || linkId.isEmpty() ? null : new PromotionTarget(catalogId, linkId);
	}

	private static void checkPromotionTargets(List catalogues, List promotions) throws IOException {
		// Keys never collide, because readCatalogues has already rejected duplicate catalogue ids.
		final java.util.Map ids = new java.util.HashMap();
		for (Object object : catalogues) {
			final CatalogEntry catalog = (CatalogEntry) object;
			ids.put(catalog.catalogId, catalog);
		}
		for (Object object : promotions) {
			final Promotion promotion = (Promotion) object;
			final CatalogEntry catalog = (CatalogEntry) ids.get(promotion.target.catalogId);
			// A promotion fails when its catalogue id is unknown or findLink returns null for its
			// link id.
			if (catalog == null || catalog.findLink(promotion.target.linkId) == null) {
				throw new IOException("Promotion has an unknown target: " + promotion.id);
			}
		}
	}
}
