/*
 * Stand-in code (Robolectric host only): part of the Java replacement of the native engine's
 * model reading, used by ShadowTextFormatPlugin. It reads an ePub into a ModelBuilder: the
 * documents of the package's spine in order, each through HtmlModelReader and closed as a section,
 * with labels "entry name" and "entry name#id"; the table of contents comes from the EPUB 3
 * navigation document (nav epub:type="toc"), else from the NCX file the spine names.
 */
package shadows.text.format;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.net.Uri;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.zenvovel.filesystem.UriFile;

final class EpubModelReader {
	private static final Pattern XML_ENCODING = Pattern.compile("^\\s*<\\?xml[^>]*?encoding\\s*=\\s*[\"']([A-Za-z0-9_.:\\-]+)");

	private EpubModelReader() {
	}

	/**
	 * False when the file is no ePub: it has no package document, or its spine names no document.
	 */
	static boolean read(UriFile file, ModelBuilder builder) throws IOException, XmlPullParserException {
		final Map<String, byte[]> entries = EpubReader.readEntries(file, name -> true);
		String opfPath = entries.containsKey("META-INF/container.xml") ? EpubReader.rootfilePath(entries.get("META-INF/container.xml")) : null;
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
			return false;
		}
		final String base = opfPath.lastIndexOf('/') >= 0 ? opfPath.substring(0, opfPath.lastIndexOf('/') + 1) : "";

		// manifest id -> {entry name, media type, properties}; the spine as ids; the NCX id
		final Map<String, String[]> manifest = new HashMap<>();
		final List<String> spine = new ArrayList<>();
		String ncxId = null;
		final XmlPullParser parser = EpubReader.newParser(entries.get(opfPath));
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			final String name = Fb2Reader.localName(parser.getName());
			if ("item".equals(name)) {
				final String id = Fb2Reader.attribute(parser, "id");
				final String href = Fb2Reader.attribute(parser, "href");
				if (id != null && href != null) {
					manifest.put(id, new String[] {
						EpubReader.resolve(base, href),
						Fb2Reader.attribute(parser, "media-type"),
						Fb2Reader.attribute(parser, "properties")
					});
				}
			} else if ("spine".equals(name)) {
				ncxId = Fb2Reader.attribute(parser, "toc");
			} else if ("itemref".equals(name)) {
				final String idref = Fb2Reader.attribute(parser, "idref");
				if (idref != null) {
					spine.add(idref);
				}
			}
		}

		// Entries are opened by the app as zip-entry URIs of the book (org.zenvovel.filesystem.ArchiveEntryFile).
		builder.mediaUri = entry -> new Uri.Builder().scheme("zip-entry").authority(Uri.encode(file.uri.toString())).path(entry).build().toString();
		boolean any = false;
		for (String id : spine) {
			final String[] item = manifest.get(id);
			if (item == null || !entries.containsKey(item[0])) {
				continue;
			}
			any = true;
			final String document = item[0];
			HtmlModelReader.read(decode(entries.get(document)), builder, document, href -> target(document, href), false);
			builder.endSection();
		}
		if (!any) {
			return false;
		}

		for (String[] item : manifest.values()) {
			if (item[2] != null && (" " + item[2] + " ").contains(" nav ") && entries.containsKey(item[0])) {
				readNav(decode(entries.get(item[0])), item[0], builder.tocRoot);
				break;
			}
		}
		if (builder.tocRoot.children.isEmpty() && ncxId != null && manifest.containsKey(ncxId)) {
			final String ncx = manifest.get(ncxId)[0];
			if (entries.containsKey(ncx)) {
				readNcx(entries.get(ncx), ncx, builder.tocRoot);
			}
		}
		return true;
	}

	/**
	 * The label an href of the document points at: "entry" or "entry#id"; null for a link out of
	 * the book.
	 */
	private static String target(String document, String href) {
		if (href.isEmpty() || href.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*")) {
			return null;
		}
		final int hash = href.indexOf('#');
		final String base = document.lastIndexOf('/') >= 0 ? document.substring(0, document.lastIndexOf('/') + 1) : "";
		final String entry = hash == 0 ? document : EpubReader.resolve(base, hash > 0 ? href.substring(0, hash) : href);
		return hash >= 0 ? entry + href.substring(hash) : entry;
	}

	private static String decode(byte[] data) {
		final String head = new String(data, 0, Math.min(data.length, 200), StandardCharsets.ISO_8859_1);
		final Matcher matcher = XML_ENCODING.matcher(head);
		Charset charset = StandardCharsets.UTF_8;
		if (matcher.find()) {
			try {
				charset = Charset.forName(matcher.group(1));
			} catch (IllegalArgumentException e) {
				// keep UTF-8
			}
		}
		String text = new String(data, charset);
		if (text.startsWith("\uFEFF")) {
			text = text.substring(1);
		}
		return text;
	}

	/**
	 * The nested lists of the nav element of type toc: each li with an a is an entry, an ol in it
	 * holds the children.
	 */
	private static void readNav(String html, String document, ModelBuilder.TocEntry root) {
		final Matcher matcher = Pattern.compile("<(/?)([A-Za-z][\\w:.-]*)((?:[^>\"']|\"[^\"]*\"|'[^']*')*)>|([^<]+)", Pattern.DOTALL).matcher(html);
		final List<ModelBuilder.TocEntry> stack = new ArrayList<>();
		int navDepth = 0;
		ModelBuilder.TocEntry current = null;
		boolean inLink = false;
		while (matcher.find()) {
			if (matcher.group(4) != null) {
				if (inLink && current != null) {
					current.title.append(HtmlModelReader.unescape(matcher.group(4)));
				}
				continue;
			}
			final String name = Fb2Reader.localName(matcher.group(2)).toLowerCase(Locale.ROOT);
			final boolean closing = !matcher.group(1).isEmpty();
			if ("nav".equals(name)) {
				if (closing) {
					if (navDepth > 0 && --navDepth == 0 && !root.children.isEmpty()) {
						return;
					}
				} else if (navDepth > 0 || HtmlModelReader.attributes(matcher.group(3)).getOrDefault("type", "").contains("toc")) {
					++navDepth;
				}
				continue;
			}
			if (navDepth == 0) {
				continue;
			}
			if ("li".equals(name)) {
				if (!closing) {
					final ModelBuilder.TocEntry parent = stack.isEmpty() ? root : stack.get(stack.size() - 1);
					current = new ModelBuilder.TocEntry();
					parent.children.add(current);
					stack.add(current);
				} else if (!stack.isEmpty()) {
					stack.remove(stack.size() - 1);
					current = stack.isEmpty() ? null : stack.get(stack.size() - 1);
				}
			} else if ("a".equals(name) || "span".equals(name)) {
				inLink = !closing;
				if (!closing && current != null && "a".equals(name)) {
					final String href = HtmlModelReader.attributes(matcher.group(3)).get("href");
					if (href != null) {
						current.label = target(document, href);
					}
				}
			}
		}
	}

	private static void readNcx(byte[] data, String document, ModelBuilder.TocEntry root) throws IOException, XmlPullParserException {
		final XmlPullParser parser = EpubReader.newParser(data);
		final List<ModelBuilder.TocEntry> stack = new ArrayList<>();
		boolean inText = false;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			final String name = event == XmlPullParser.START_TAG || event == XmlPullParser.END_TAG ? Fb2Reader.localName(parser.getName()) : null;
			if (event == XmlPullParser.START_TAG) {
				if ("navPoint".equals(name)) {
					final ModelBuilder.TocEntry entry = new ModelBuilder.TocEntry();
					(stack.isEmpty() ? root : stack.get(stack.size() - 1)).children.add(entry);
					stack.add(entry);
				} else if ("text".equals(name) && !stack.isEmpty()) {
					inText = true;
				} else if ("content".equals(name) && !stack.isEmpty()) {
					final String src = Fb2Reader.attribute(parser, "src");
					if (src != null) {
						stack.get(stack.size() - 1).label = target(document, src);
					}
				}
			} else if (event == XmlPullParser.END_TAG) {
				if ("navPoint".equals(name) && !stack.isEmpty()) {
					stack.remove(stack.size() - 1);
				} else if ("text".equals(name)) {
					inText = false;
				}
			} else if (event == XmlPullParser.TEXT && inText && !stack.isEmpty()) {
				stack.get(stack.size() - 1).title.append(parser.getText());
			}
		}
	}
}
