/*
 * Stand-in code (Robolectric host only): the ePub reader that replaces the native engine's one for
 * ShadowTextFormatPlugin. It reads the archive with java.util.zip, finds the package document
 * through META-INF/container.xml and takes from its metadata dc:title, dc:creator (authors),
 * dc:language, dc:subject (tags), dc:description (annotation), the series (calibre:series and
 * calibre:series_index, or an EPUB 3 belongs-to-collection with its group-position) and the cover
 * image named by the manifest.
 */
package shadows.text.format;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.zenvovel.filesystem.UriFile;

final class EpubReader {
	private static final String CONTAINER = "META-INF/container.xml";
	/**
	 * Entries larger than this are not read into memory.
	 */
	private static final int MAX_ENTRY_SIZE = 16 << 20;

	private EpubReader() {
	}

	/**
	 * Null when the file is no ePub: no package document can be found or parsed.
	 */
	static BookDescription read(UriFile file, boolean withCover) throws IOException {
		final Map<String, byte[]> entries = readEntries(file, name -> {
			return CONTAINER.equalsIgnoreCase(name) || name.toLowerCase(Locale.ROOT).endsWith(".opf");
		});
		String opfPath = null;
		for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
			if (CONTAINER.equalsIgnoreCase(entry.getKey())) {
				opfPath = rootfilePath(entry.getValue());
			}
		}
		if (opfPath == null || !entries.containsKey(opfPath)) {
			opfPath = null;
			for (String name : entries.keySet()) {
				if (name.toLowerCase(Locale.ROOT).endsWith(".opf")) {
					opfPath = name;
					break;
				}
			}
		}
		if (opfPath == null) {
			return null;
		}
		final BookDescription description;
		try {
			description = readPackage(entries.get(opfPath));
		} catch (XmlPullParserException e) {
			return null;
		}
		if (description.coverReference != null) {
			final int slash = opfPath.lastIndexOf('/');
			description.coverReference = resolve(slash >= 0 ? opfPath.substring(0, slash + 1) : "", description.coverReference);
			if (withCover) {
				final String coverPath = description.coverReference;
				description.cover = readEntries(file, name -> name.equals(coverPath)).get(coverPath);
			}
		}
		return description;
	}

	static String rootfilePath(byte[] container) {
		try {
			final XmlPullParser parser = newParser(container);
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "rootfile".equals(Fb2Reader.localName(parser.getName()))) {
					final String mediaType = Fb2Reader.attribute(parser, "media-type");
					final String path = Fb2Reader.attribute(parser, "full-path");
					if (path != null && (mediaType == null || "application/oebps-package+xml".equals(mediaType))) {
						return path.startsWith("/") ? path.substring(1) : path;
					}
				}
			}
		} catch (XmlPullParserException | IOException e) {
			// no usable container
		}
		return null;
	}

	/**
	 * One creator, subject or EPUB 3 meta element of the metadata.
	 */
	private static final class MetaElement {
		final String name;
		final String id;
		final String role;
		final String property;
		final String refines;
		final String metaName;
		final String content;
		final StringBuilder text = new StringBuilder();

		MetaElement(String name, XmlPullParser parser) {
			this.name = name;
			id = Fb2Reader.attribute(parser, "id");
			role = Fb2Reader.attribute(parser, "role");
			property = Fb2Reader.attribute(parser, "property");
			final String refinesValue = Fb2Reader.attribute(parser, "refines");
			refines = refinesValue != null && refinesValue.startsWith("#") ? refinesValue.substring(1) : refinesValue;
			metaName = Fb2Reader.attribute(parser, "name");
			content = Fb2Reader.attribute(parser, "content");
		}
	}

	private static BookDescription readPackage(byte[] opf) throws XmlPullParserException, IOException {
		final XmlPullParser parser = newParser(opf);
		final List<MetaElement> elements = new ArrayList<>();
		final Map<String, String[]> manifest = new LinkedHashMap<>();
		final Deque<String> path = new ArrayDeque<>();
		MetaElement current = null;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			switch (event) {
				case XmlPullParser.START_TAG: {
					final String name = Fb2Reader.localName(parser.getName());
					final String parent = path.peek();
					path.push(name);
					if ("metadata".equals(parent) || "dc-metadata".equals(parent) || "x-metadata".equals(parent)) {
						current = new MetaElement(name, parser);
						elements.add(current);
					} else if ("manifest".equals(parent) && "item".equals(name)) {
						final String id = Fb2Reader.attribute(parser, "id");
						if (id != null) {
							manifest.put(id, new String[] {
								Fb2Reader.attribute(parser, "href"),
								Fb2Reader.attribute(parser, "media-type"),
								Fb2Reader.attribute(parser, "properties")
							});
						}
					}
					break;
				}
				case XmlPullParser.TEXT:
					if (current != null) {
						current.text.append(parser.getText());
					}
					break;
				case XmlPullParser.END_TAG:
					path.poll();
					final String parent = path.peek();
					if ("metadata".equals(parent) || "dc-metadata".equals(parent) || "x-metadata".equals(parent)) {
						current = null;
					}
					break;
			}
		}

		// EPUB 3 refinements: id of the refined element, property, value
		final Map<String, Map<String, String>> refinements = new HashMap<>();
		for (MetaElement element : elements) {
			if ("meta".equals(element.name) && element.refines != null && element.property != null) {
				final Map<String, String> properties = refinements.computeIfAbsent(element.refines, key -> new HashMap<>());
				properties.putIfAbsent(element.property, BookDescription.clean(element.text));
			}
		}

		final BookDescription description = new BookDescription();
		String calibreSeries = null, calibreIndex = null, collection = null, collectionIndex = null;
		String coverId = null;
		for (MetaElement element : elements) {
			final String value = BookDescription.clean(element.text);
			switch (element.name) {
				case "title":
					if (description.title == null) {
						description.title = value;
					}
					break;
				case "creator": {
					String role = element.role;
					if (role == null && element.id != null && refinements.containsKey(element.id)) {
						role = refinements.get(element.id).get("role");
					}
					if (value != null && (role == null || "aut".equalsIgnoreCase(role)) && !description.authors.contains(value)) {
						description.authors.add(value);
					}
					break;
				}
				case "language":
					if (description.language == null) {
						description.language = value;
					}
					break;
				case "subject":
					if (value != null && !description.tags.contains(value)) {
						description.tags.add(value);
					}
					break;
				case "description":
					if (description.annotation == null) {
						description.annotation = value;
					}
					break;
				case "meta":
					if ("calibre:series".equals(element.metaName)) {
						calibreSeries = BookDescription.clean(element.content);
					} else if ("calibre:series_index".equals(element.metaName)) {
						calibreIndex = element.content;
					} else if ("cover".equals(element.metaName)) {
						coverId = element.content;
					} else if ("belongs-to-collection".equals(element.property) && element.refines == null && collection == null && value != null) {
						final Map<String, String> properties = element.id != null ? refinements.get(element.id) : null;
						final String type = properties != null ? properties.get("collection-type") : null;
						if (type == null || "series".equals(type)) {
							collection = value;
							collectionIndex = properties != null ? properties.get("group-position") : null;
						}
					}
					break;
			}
		}
		if (calibreSeries != null) {
			description.seriesName = calibreSeries;
			description.seriesIndex = calibreIndex;
		} else if (collection != null) {
			description.seriesName = collection;
			description.seriesIndex = collectionIndex;
		}

		description.coverReference = coverHref(manifest, coverId);
		return description;
	}

	/**
	 * The item that the cover meta names, else the item marked cover-image, else an image item
	 * whose id or file name says "cover".
	 */
	private static String coverHref(Map<String, String[]> manifest, String coverId) {
		if (coverId != null) {
			final String[] item = manifest.get(coverId);
			if (item != null && item[0] != null) {
				return item[0];
			}
		}
		for (String[] item : manifest.values()) {
			if (item[0] != null && item[2] != null && (" " + item[2] + " ").contains(" cover-image ")) {
				return item[0];
			}
		}
		for (Map.Entry<String, String[]> entry : manifest.entrySet()) {
			final String[] item = entry.getValue();
			if (item[0] != null && item[1] != null && item[1].startsWith("image/")
				&& (entry.getKey().toLowerCase(Locale.ROOT).contains("cover") || item[0].toLowerCase(Locale.ROOT).contains("cover"))) {
				return item[0];
			}
		}
		return null;
	}

	/**
	 * The entry name of an href relative to the package document's folder.
	 */
	static String resolve(String base, String href) {
		String decoded;
		try {
			decoded = URLDecoder.decode(href.replace("+", "%2B"), "UTF-8");
		} catch (IllegalArgumentException | IOException e) {
			decoded = href;
		}
		final int fragment = decoded.indexOf('#');
		if (fragment >= 0) {
			decoded = decoded.substring(0, fragment);
		}
		final Deque<String> parts = new ArrayDeque<>();
		for (String part : (decoded.startsWith("/") ? decoded.substring(1) : base + decoded).split("/")) {
			if ("..".equals(part)) {
				parts.pollLast();
			} else if (!part.isEmpty() && !".".equals(part)) {
				parts.addLast(part);
			}
		}
		return String.join("/", parts);
	}

	static XmlPullParser newParser(byte[] data) throws XmlPullParserException {
		final XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		try {
			parser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
		} catch (XmlPullParserException e) {
			// the parser is strict
		}
		parser.setInput(new ByteArrayInputStream(data), null);
		return parser;
	}

	/**
	 * The wanted entries by name. A local file is read through ZipFile; any other file, such as
	 * an entry of another archive, as a stream.
	 */
	static Map<String, byte[]> readEntries(UriFile file, Predicate<String> wanted) throws IOException {
		final Map<String, byte[]> entries = new LinkedHashMap<>();
		final File local = "file".equals(file.uri.getScheme()) && file.uri.getPath() != null ? new File(file.uri.getPath()) : null;
		if (local != null && local.isFile()) {
			try (ZipFile zip = new ZipFile(local)) {
				for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
					final ZipEntry entry = e.nextElement();
					if (!entry.isDirectory() && wanted.test(entry.getName()) && entry.getSize() <= MAX_ENTRY_SIZE) {
						try (InputStream stream = zip.getInputStream(entry)) {
							entries.put(entry.getName(), readAll(stream));
						}
					}
				}
			}
			return entries;
		}
		try (ZipInputStream zip = new ZipInputStream(file.openInputStream())) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				if (!entry.isDirectory() && wanted.test(entry.getName())) {
					entries.put(entry.getName(), readAll(zip));
				}
			}
		}
		return entries;
	}

	private static byte[] readAll(InputStream stream) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[8192];
		for (int count; (count = stream.read(buffer)) > 0; ) {
			out.write(buffer, 0, count);
			if (out.size() > MAX_ENTRY_SIZE) {
				throw new IOException("Entry too large");
			}
		}
		return out.toByteArray();
	}
}
