/*
 * Stand-in code (Robolectric host only): part of the Java replacement of the native engine's
 * model reading, used by ShadowTextFormatPlugin. It reads the body of an HTML or XHTML document
 * (an HTML book, or one document of an ePub) into a ModelBuilder: block elements (p, div, li,
 * h1-h6...) become paragraphs, headings title paragraphs, em/i, strong/b and code styles, a links,
 * br line breaks, an img of the archive an image element, a video (with its source elements) a sources element when the book is an
 * archive, and every id (and a name) a label "document#id".
 */
package shadows.text.format;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONValue;

import textmodel.TextModel;

final class HtmlModelReader {
	private static final Pattern TOKEN = Pattern.compile(
		"<!--.*?-->|<!\\[CDATA\\[(.*?)]]>|<![^>]*>|<\\?.*?\\?>|<(/?)([A-Za-z][\\w:.-]*)((?:[^>\"']|\"[^\"]*\"|'[^']*')*)>",
		Pattern.DOTALL);
	private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:.-]+)\\s*(?:=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+))?");
	private static final Pattern ENTITY = Pattern.compile("&(#[xX][0-9A-Fa-f]+|#[0-9]+|[A-Za-z][A-Za-z0-9]*);");
	private static final Set<String> BLOCKS = new HashSet<>(Arrays.asList(
		"p", "div", "li", "blockquote", "dt", "dd", "tr", "section", "article", "header", "footer",
		"aside", "figure", "figcaption", "pre", "table", "ul", "ol", "dl", "body", "hr", "nav", "address", "center"));
	private static final Set<String> SKIPPED = new HashSet<>(Arrays.asList("head", "script", "style", "title"));
	private static final Map<String, String> ENTITIES = new HashMap<>();

	static {
		final String[] entities = {
			"amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'", "nbsp", "\u00A0",
			"mdash", "\u2014", "ndash", "\u2013", "hellip", "\u2026", "laquo", "\u00AB", "raquo", "\u00BB",
			"lsquo", "\u2018", "rsquo", "\u2019", "ldquo", "\u201C", "rdquo", "\u201D", "bdquo", "\u201E",
			"copy", "\u00A9", "reg", "\u00AE", "shy", "\u00AD", "thinsp", "\u2009", "ensp", "\u2002", "emsp", "\u2003"
		};
		for (int i = 0; i < entities.length; i += 2) {
			ENTITIES.put(entities[i], entities[i + 1]);
		}
	}

	private HtmlModelReader() {
	}

	/**
	 * Reads the document's body. document is the document's name in its book ("" for an HTML
	 * book), which labels take before "#"; resolve turns an href into the label it points at, or
	 * null for a link out of the book. With headingsInToc, h1-h3 become entries of the table of
	 * contents.
	 */
	static void read(String html, ModelBuilder builder, String document, Function<String, String> resolve, boolean headingsInToc) {
		final boolean hasBody = Pattern.compile("<body\\b", Pattern.CASE_INSENSITIVE).matcher(html).find();
		boolean inBody = !hasBody;
		int skipDepth = 0;
		final Deque<Boolean> links = new ArrayDeque<>();
		ModelBuilder.TocEntry heading = null;
		Map<String, String> video = null;
		builder.addLabel(document);
		final Matcher matcher = TOKEN.matcher(html);
		int position = 0;
		while (position < html.length()) {
			final boolean found = matcher.find(position);
			final int end = found ? matcher.start() : html.length();
			if (end > position && inBody && skipDepth == 0 && video == null) {
				final String text = unescape(html.substring(position, end));
				builder.addText(text);
				if (heading != null) {
					heading.title.append(text);
				}
			}
			if (!found) {
				break;
			}
			position = matcher.end();
			if (matcher.group(1) != null) {
				if (inBody && skipDepth == 0) {
					builder.addText(matcher.group(1));
				}
				continue;
			}
			if (matcher.group(3) == null) {
				continue;
			}
			final String name = localName(matcher.group(3));
			final boolean closing = !matcher.group(2).isEmpty();
			final String attributes = matcher.group(4);
			final boolean selfClosing = attributes.trim().endsWith("/");
			if ("body".equals(name)) {
				inBody = !closing;
			}
			if (SKIPPED.contains(name)) {
				if (!selfClosing) {
					skipDepth = Math.max(0, skipDepth + (closing ? -1 : 1));
				}
				continue;
			}
			if (!inBody || skipDepth > 0) {
				continue;
			}
			if ("video".equals(name) || video != null && "source".equals(name)) {
				if (builder.mediaUri == null) {
					continue;
				}
				if (closing) {
					if ("video".equals(name)) {
						if (video != null && !video.isEmpty()) {
							builder.addSources(video);
						}
						video = null;
					}
					continue;
				}
				if ("video".equals(name)) {
					video = new LinkedHashMap<>();
				}
				// The src of the video or of one of its source elements, relative to the document.
				final Map<String, String> values = attributes(attributes);
				if (values.containsKey("id")) {
					builder.addLabel(document + "#" + values.get("id"));
				}
				final String src = values.get("src");
				if (src != null && !src.isEmpty() && !src.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*")) {
					final String base = document.lastIndexOf('/') >= 0 ? document.substring(0, document.lastIndexOf('/') + 1) : "";
					video.put(builder.mediaUri.apply(EpubReader.resolve(base, src)), values.getOrDefault("type", ""));
				}
				if (selfClosing && "video".equals(name)) {
					if (!video.isEmpty()) {
						builder.addSources(video);
					}
					video = null;
				}
				continue;
			}
			if (video != null) {
				// The fallback content of a video is shown only where the video can't be played.
				continue;
			}
			if (!closing) {
				final Map<String, String> values = attributes(attributes);
				if (values.containsKey("id")) {
					builder.addLabel(document + "#" + values.get("id"));
				}
				if ("a".equals(name) && values.containsKey("name")) {
					builder.addLabel(document + "#" + values.get("name"));
				}
				if (BLOCKS.contains(name)) {
					builder.startParagraph(TextModel.KIND_TEXT);
				} else if (name.length() == 2 && name.charAt(0) == 'h' && name.charAt(1) >= '1' && name.charAt(1) <= '6') {
					builder.startParagraph(TextModel.KIND_TITLE);
					builder.startStyle(ModelBuilder.STYLE_TITLE);
					if (headingsInToc && name.charAt(1) <= '3') {
						heading = new ModelBuilder.TocEntry();
						heading.paragraph = builder.inMainModel() ? builder.nextParagraph() : null;
						builder.tocRoot.children.add(heading);
					}
					if (selfClosing) {
						builder.endStyle(ModelBuilder.STYLE_TITLE);
						builder.endParagraph();
						heading = null;
					}
				} else if ("br".equals(name)) {
					builder.addLineBreak();
				} else if ("img".equals(name) && builder.mediaUri != null && values.containsKey("src") && !values.get("src").matches("^[A-Za-z][A-Za-z0-9+.-]*:.*")) {
					// An image of the book's archive, relative to the document: the JSON of its file {u, i}.
					final String base = document.lastIndexOf('/') >= 0 ? document.substring(0, document.lastIndexOf('/') + 1) : "";
					final String path = EpubReader.resolve(base, values.get("src"));
					final Map<String, Object> image = new LinkedHashMap<>();
					image.put("u", builder.mediaUri.apply(path));
					image.put("i", path);
					builder.addImage(JSONValue.toJSONString(image));
				} else if ("a".equals(name) && !selfClosing) {
					final String target = values.containsKey("href") ? resolve.apply(values.get("href")) : null;
					if (target != null) {
						builder.startLink(target);
					}
					links.push(target != null);
				} else if (!selfClosing) {
					final byte style = style(name);
					if (style != 0) {
						builder.startStyle(style);
					}
				}
			} else {
				if (BLOCKS.contains(name)) {
					builder.endParagraph();
				} else if (name.length() == 2 && name.charAt(0) == 'h' && name.charAt(1) >= '1' && name.charAt(1) <= '6') {
					builder.endStyle(ModelBuilder.STYLE_TITLE);
					builder.endParagraph();
					heading = null;
				} else if ("a".equals(name)) {
					if (!links.isEmpty() && links.pop()) {
						builder.endStyle(ModelBuilder.STYLE_LINK);
					}
				} else {
					final byte style = style(name);
					if (style != 0) {
						builder.endStyle(style);
					}
				}
			}
		}
		builder.endParagraph();
	}

	private static byte style(String name) {
		switch (name) {
			case "em":
			case "i":
			case "cite":
				return ModelBuilder.STYLE_EMPHASIS;
			case "strong":
			case "b":
				return ModelBuilder.STYLE_STRONG;
			case "code":
			case "tt":
			case "kbd":
				return ModelBuilder.STYLE_CODE;
			default:
				return 0;
		}
	}

	private static String localName(String name) {
		return Fb2Reader.localName(name).toLowerCase(Locale.ROOT);
	}

	static Map<String, String> attributes(String text) {
		final Map<String, String> values = new HashMap<>();
		final Matcher matcher = ATTRIBUTE.matcher(text);
		while (matcher.find()) {
			String value = matcher.group(2);
			if (value == null) {
				value = "";
			} else if (value.startsWith("\"") || value.startsWith("'")) {
				value = value.substring(1, value.length() - 1);
			}
			values.put(Fb2Reader.localName(matcher.group(1)).toLowerCase(Locale.ROOT), unescape(value));
		}
		return values;
	}

	/**
	 * Named entities this reader does not know stay as they are.
	 */
	static String unescape(String text) {
		if (text.indexOf('&') < 0) {
			return text;
		}
		final Matcher matcher = ENTITY.matcher(text);
		final StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			final String entity = matcher.group(1);
			String replacement = matcher.group();
			if (entity.startsWith("#")) {
				try {
					final boolean hex = entity.length() > 1 && (entity.charAt(1) == 'x' || entity.charAt(1) == 'X');
					replacement = new String(Character.toChars(Integer.parseInt(entity.substring(hex ? 2 : 1), hex ? 16 : 10)));
				} catch (IllegalArgumentException e) {
					// not a character
				}
			} else if (ENTITIES.containsKey(entity)) {
				replacement = ENTITIES.get(entity);
			}
			matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(result);
		return result.toString();
	}
}
