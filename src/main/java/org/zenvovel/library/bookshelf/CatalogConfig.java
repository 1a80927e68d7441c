/*
 * Parses and validates a JSON catalogue configuration into an immutable object holding version,
 * language, revision, country, catalogues and promotions. parse reads the top-level object with
 * JsonReader and hands each array to a nested parser. Those parsers reject missing fields,
 * duplicate ids and non-http(s) URLs with IOException. parse then checks that every promotion
 * points at an existing catalogue link. parseOrLegacy maps blank text to empty(), and when strict
 * parsing fails on text containing a "catalogs" key, it builds the catalogues with
 * CatalogInfo.parseRemote and no promotions.
 */
package org.zenvovel.library.bookshelf;

import android.util.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class CatalogConfig {

	final int version;
	final String language;
	final String revision;
	final String country;
	final List<CatalogInfo> catalogues;
	final List<Promotion> promotions;

	private CatalogConfig(int version, String language, String revision,
		String country, List<CatalogInfo> catalogues, List<Promotion> promotions) {
		this.version = version;
		this.language = language;
		this.revision = revision;
		this.country = country;
		// The lists are copied and wrapped read-only, so later changes to the parser's lists do
		// not reach this object.
		this.catalogues = Collections.unmodifiableList(new ArrayList<>(catalogues));
		this.promotions = Collections.unmodifiableList(new ArrayList<>(promotions));
	}

	/**
	 * Blank placeholder at version 1 with no catalogues or promotions; parseOrLegacy returns it
	 * for null or blank text.
	 */
	static CatalogConfig empty() {
		return new CatalogConfig(
			1,
			"",
			"",
			"",
			Collections.emptyList(),
			Collections.emptyList()
		);
	}

	private static boolean isValidUrl(String value, boolean templated) {
		String normalized;
		if (templated) {
			normalized = value.replaceAll("\\{[^}]*\\}", "");
		} else if (value.indexOf('{') >= 0 || value.indexOf('}') >= 0) {
			return false;
		} else {
			normalized = value;
		}
		try {
			URI uri = new URI(normalized);
			return ("http".equalsIgnoreCase(uri.getScheme())
				|| "https".equalsIgnoreCase(uri.getScheme()))
				&& uri.getHost() != null;
		} catch (URISyntaxException e) {
			return false;
		}
	}

	static CatalogConfig parse(String json) throws IOException {
		if (json == null || json.trim().isEmpty()) {
			throw new IOException("Empty catalogue configuration");
		}
		try (JsonReader reader = new JsonReader(new StringReader(json))) {
			// A value of -1 marks a missing version, which then fails the version check below.
			int version = -1;
			String language = "";
			String revision = "";
			// country is optional and stays blank when absent.
			String country = "";
			List<CatalogInfo> catalogues = null;
			List<Promotion> promotions = null;
			reader.beginObject();
			// Keys may appear in any order and unknown keys are skipped; the checks run only after
			// the object is closed.
			while (reader.hasNext()) {
				switch (reader.nextName()) {
					case "version":
						version = reader.nextInt();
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
						catalogues = parseCatalogs(reader);
						break;
					case "promotions":
						promotions = parsePromotions(reader);
						break;
					default:
						reader.skipValue();
						break;
				}
			}
			reader.endObject();
			// Version is checked before completeness, so an unsupported version reports that error
			// even when fields are also missing.
			if (version != 1) {
				throw new IOException("Unsupported catalogue configuration version " + version);
			}
			if (language.isEmpty()
				|| revision.isEmpty()
				|| catalogues == null
				|| promotions == null) {
				throw new IOException("Incomplete catalogue configuration");
			}
			// Runs last because it needs both completed lists.
			checkPromotionTargets(catalogues, promotions);
			return new CatalogConfig(version, language, revision, country, catalogues, promotions);
		} catch (NumberFormatException | IllegalStateException e) {
			throw new IOException("Invalid catalogue configuration", e);
		}
	}

	static CatalogConfig parseOrLegacy(String json) throws IOException {
		if (json == null || json.trim().isEmpty()) {
			return empty();
		}
		try {
			return parse(json);
		} catch (IOException e) {
			// Any other failure is rethrown unchanged. The fallback result has blank language,
			// revision and country.
			if (!json.contains("\"catalogs\"")) {
				throw e;
			}
			return new CatalogConfig(
				1,
				"",
				"",
				"",
				CatalogInfo.parseRemote(json),
				Collections.emptyList()
			);
		}
	}

	/**
	 * Each catalogue needs a unique id, a title, role "main" or "secondary", enabled_by_default
	 * and links. Exactly one link must have id "root", and its type and href become the
	 * catalogue's root.
	 */
	private static List<CatalogInfo> parseCatalogs(JsonReader reader) throws IOException {
		List<CatalogInfo> catalogues = new ArrayList<>();
		// Tracks ids across the whole array; Set.add returning false flags a repeat.
		Set<String> ids = new HashSet<>();
		reader.beginArray();
		while (reader.hasNext()) {
			String identifier = "";
			String role = "";
			String title = "";
			Boolean enabledByDefault = null;
			List<CatalogInfo.CatalogLink> links = null;
			reader.beginObject();
			while (reader.hasNext()) {
				switch (reader.nextName()) {
					case "id":
						identifier = reader.nextString();
						break;
					case "role":
						role = reader.nextString();
						break;
					case "title":
						title = reader.nextString();
						break;
					case "enabled_by_default":
						enabledByDefault = reader.nextBoolean();
						break;
					case "links":
						links = parseLinks(reader);
						break;
					default:
						reader.skipValue();
						break;
				}
			}
			reader.endObject();
			if (identifier.isEmpty()
				|| title.isEmpty()
				|| (!"main".equals(role) && !"secondary".equals(role))
				|| enabledByDefault == null
				|| links == null
				|| !ids.add(identifier)) {
				throw new IOException("Invalid or duplicate catalogue");
			}
			CatalogInfo.CatalogLink root = null;
			for (CatalogInfo.CatalogLink link : links) {
				if ("root".equals(link.id)) {
					if (root != null) {
						throw new IOException("Catalogue has multiple root links: " + identifier);
					}
					root = link;
				}
			}
			if (root == null) {
				throw new IOException("Catalogue has no root link: " + identifier);
			}
			// The root link also stays in links while supplying the catalogue's type and href.
			catalogues.add(new CatalogInfo(
				identifier,
				role,
				root.type,
				root.href,
				title,
				enabledByDefault,
				enabledByDefault,
				links,
				false
			));
		}
		reader.endArray();
		return catalogues;
	}

	private static List<CatalogInfo.CatalogLink> parseLinks(JsonReader reader)
		throws IOException {
		List<CatalogInfo.CatalogLink> links = new ArrayList<>();
		// A fresh set is made per call, so link ids need only be unique within one catalogue.
		Set<String> ids = new HashSet<>();
		reader.beginArray();
		while (reader.hasNext()) {
			String identifier = "";
			String type = "";
			String href = "";
			String title = "";
			boolean templated = false;
			// Stays an empty list, not null, when supersedes is absent.
			List<String> superseded = Collections.emptyList();
			reader.beginObject();
			while (reader.hasNext()) {
				switch (reader.nextName()) {
					case "id":
						identifier = reader.nextString();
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
						List<String> values = new ArrayList<>();
						reader.beginArray();
						while (reader.hasNext()) {
							String value = reader.nextString();
							// Superseded URLs are checked as untemplated, so any brace fails them.
							if (value.isEmpty() || !isValidUrl(value, false)) {
								throw new IOException("Invalid superseded URL");
							}
							values.add(value);
						}
						reader.endArray();
						superseded = values;
						break;
					default:
						reader.skipValue();
						break;
				}
			}
			reader.endObject();
			if (identifier.isEmpty()
				|| title.isEmpty()
				|| href.isEmpty()
				|| type.isEmpty()
				|| !ids.add(identifier)
				|| !isValidUrl(href, templated)) {
				throw new IOException("Invalid or duplicate catalogue link");
			}
			links.add(new CatalogInfo.CatalogLink(
				identifier,
				type,
				href,
				title,
				templated,
				superseded
			));
		}
		reader.endArray();
		return links;
	}

	private static List<Promotion> parsePromotions(JsonReader reader) throws IOException {
		List<Promotion> promotions = new ArrayList<>();
		Set<String> ids = new HashSet<>();
		reader.beginArray();
		while (reader.hasNext()) {
			String identifier = "";
			String title = "";
			PromotionContent content = null;
			String action = "";
			PromotionTarget target = null;
			reader.beginObject();
			while (reader.hasNext()) {
				switch (reader.nextName()) {
					case "id":
						identifier = reader.nextString();
						break;
					case "title":
						title = reader.nextString();
						break;
					case "content":
						content = parsePromotionContent(reader);
						break;
					case "action":
						// parseAction returns a two-element array: the action's title, then its
						// target, which is null when either target id is blank.
						Object[] action_values = parseAction(reader);
						action = (String) action_values[0];
						target = (PromotionTarget) action_values[1];
						break;
					default:
						reader.skipValue();
						break;
				}
			}
			reader.endObject();
			// A blank target id reaches this check as a null target.
			if (identifier.isEmpty()
				|| title.isEmpty()
				|| content == null
				|| action.isEmpty()
				|| target == null
				|| !ids.add(identifier)) {
				throw new IOException("Invalid or duplicate promotion");
			}
			promotions.add(new Promotion(identifier, title, content, action, target));
		}
		reader.endArray();
		return promotions;
	}

	private static PromotionContent parsePromotionContent(JsonReader reader)
		throws IOException {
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
		if (href.isEmpty()
			|| type.isEmpty()
			|| !isValidUrl(href, templated)) {
			throw new IOException("Invalid promotion content");
		}
		return new PromotionContent(href, type, templated);
	}

	/**
	 * The action string is read from the action object's title key.
	 */
	private static Object[] parseAction(JsonReader reader) throws IOException {
		String action = "";
		PromotionTarget target = null;
		reader.beginObject();
		while (reader.hasNext()) {
			switch (reader.nextName()) {
				case "target":
					target = parseTarget(reader);
					break;
				case "title":
					action = reader.nextString();
					break;
				default:
					reader.skipValue();
					break;
			}
		}
		reader.endObject();
		return new Object[] {action, target};
	}

	private static PromotionTarget parseTarget(JsonReader reader) throws IOException {
		String catalogueId = "";
		String linkId = "";
		reader.beginObject();
		while (reader.hasNext()) {
			switch (reader.nextName()) {
				case "catalogue_id":
					catalogueId = reader.nextString();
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
		// Returns null rather than throwing; parsePromotions then rejects the promotion.
		if (catalogueId.isEmpty() || linkId.isEmpty()) {
			return null;
		}
		return new PromotionTarget(catalogueId, linkId);
	}

	private static void checkPromotionTargets(List<CatalogInfo> catalogues,
		List<Promotion> promotions) throws IOException {
		// Catalogue ids are already unique, so each id maps to exactly one catalogue.
		Map<String, CatalogInfo> map = new HashMap<>();
		for (CatalogInfo catalog : catalogues) {
			map.put(catalog.id, catalog);
		}
		for (Promotion promotion : promotions) {
			CatalogInfo catalog = map.get(promotion.target.catalogueId);
			// The target must name an existing catalogue whose findLink returns a link for linkId.
			if (catalog == null || catalog.findLink(promotion.target.linkId) == null) {
				throw new IOException("Promotion has an unknown target: " + promotion.id);
			}
		}
	}

	/**
	 * One validated promotion; parse has already resolved its non-null target against the
	 * catalogues.
	 */
	static final class Promotion {
		final String id;
		final String title;
		final PromotionContent content;
		final String action;
		final PromotionTarget target;

		Promotion(String id, String title, PromotionContent content, String action,
			PromotionTarget target) {
			this.id = id;
			this.title = title;
			this.content = content;
			this.action = action;
			this.target = target;
		}
	}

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

	static final class PromotionTarget {
		final String catalogueId;
		final String linkId;

		PromotionTarget(String catalogueId, String linkId) {
			this.catalogueId = catalogueId;
			this.linkId = linkId;
		}
	}
}
