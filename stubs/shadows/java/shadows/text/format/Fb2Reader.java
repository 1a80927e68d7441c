/*
 * Stand-in code (Robolectric host only): the FictionBook (FB2) reader that replaces the native
 * engine's one for ShadowTextFormatPlugin. It reads description/title-info (book-title, authors,
 * lang, sequence, genres, annotation, cover page) and the cover binary with XmlPullParser; the
 * encoding is the one the XML declaration names.
 */
package shadows.text.format;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class Fb2Reader {
	private Fb2Reader() {
	}

	/**
	 * Null when the stream is no FictionBook. Reading stops after the description unless the
	 * cover is wanted, which is stored in a binary after the body.
	 */
	static BookDescription read(InputStream stream, boolean withCover) throws IOException {
		final XmlPullParser parser = Xml.newPullParser();
		final BookDescription description = new BookDescription();
		boolean isFictionBook = false;
		boolean descriptionRead = false;
		try {
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			try {
				parser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
			} catch (XmlPullParserException e) {
				// the parser is strict
			}
			parser.setInput(stream, null);

			// depth 1 FictionBook, 2 description, 3 title-info, 4 its fields, 5 parts of an author
			boolean inTitleInfo = false;
			boolean inAnnotation = false;
			boolean inCoverpage = false;
			boolean sequenceRead = false;
			StringBuilder text = null;
			String firstName = null, middleName = null, lastName = null, nickname = null;
			StringBuilder annotation = null;
			String binaryId = null;

			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				switch (event) {
					case XmlPullParser.START_TAG: {
						final String name = localName(parser.getName());
						final int depth = parser.getDepth();
						if (depth == 1) {
							if (!"FictionBook".equals(name)) {
								return null;
							}
							isFictionBook = true;
							if (description.encoding == null && parser.getInputEncoding() != null) {
								description.encoding = parser.getInputEncoding().toLowerCase();
								description.encodingDeclared = true;
							}
						} else if (depth == 2 && "binary".equals(name)) {
							final String id = attribute(parser, "id");
							if (id != null && id.equals(description.coverReference)) {
								binaryId = id;
								text = new StringBuilder();
							}
						} else if (depth == 3 && "title-info".equals(name) && !descriptionRead) {
							inTitleInfo = true;
						} else if (inTitleInfo && depth == 4) {
							switch (name) {
								case "book-title":
								case "lang":
								case "genre":
									text = new StringBuilder();
									break;
								case "author":
									firstName = middleName = lastName = nickname = null;
									break;
								case "sequence":
									if (!sequenceRead) {
										sequenceRead = true;
										description.seriesName = BookDescription.clean(attribute(parser, "name"));
										description.seriesIndex = attribute(parser, "number");
									}
									break;
								case "annotation":
									inAnnotation = true;
									annotation = new StringBuilder();
									break;
								case "coverpage":
									inCoverpage = true;
									break;
							}
						} else if (inTitleInfo && depth == 5 && !inAnnotation && !inCoverpage) {
							text = new StringBuilder();
						} else if (inAnnotation && "p".equals(name)) {
							annotation.append("<p>");
						} else if (inCoverpage && "image".equals(name) && description.coverReference == null) {
							final String href = attribute(parser, "href");
							if (href != null) {
								description.coverReference = href.startsWith("#") ? href.substring(1) : href;
							}
						}
						break;
					}
					case XmlPullParser.TEXT:
						if (inAnnotation) {
							annotation.append(BookDescription.escapeHtml(parser.getText()));
						} else if (text != null) {
							text.append(parser.getText());
						}
						break;
					case XmlPullParser.END_TAG: {
						final String name = localName(parser.getName());
						final int depth = parser.getDepth();
						if (binaryId != null && depth == 2) {
							description.cover = decodeBase64(text);
							return description;
						} else if (inTitleInfo && depth == 5 && !inAnnotation && !inCoverpage && text != null) {
							final String value = BookDescription.clean(text);
							switch (name) {
								case "first-name":
									firstName = value;
									break;
								case "middle-name":
									middleName = value;
									break;
								case "last-name":
									lastName = value;
									break;
								case "nickname":
									nickname = value;
									break;
							}
							text = null;
						} else if (inTitleInfo && depth == 4) {
							final String value = text != null ? BookDescription.clean(text) : null;
							switch (name) {
								case "book-title":
									description.title = value;
									break;
								case "lang":
									description.language = value;
									break;
								case "genre":
									if (value != null && !description.tags.contains(value)) {
										description.tags.add(value);
									}
									break;
								case "author": {
									final String author = authorName(firstName, middleName, lastName, nickname);
									if (author != null && !description.authors.contains(author)) {
										description.authors.add(author);
									}
									break;
								}
								case "annotation":
									inAnnotation = false;
									description.annotation = BookDescription.clean(annotation);
									break;
								case "coverpage":
									inCoverpage = false;
									break;
							}
							text = null;
						} else if (inAnnotation && "p".equals(name)) {
							annotation.append("</p>");
						} else if (depth == 3 && "title-info".equals(name)) {
							inTitleInfo = false;
						} else if (depth == 2 && "description".equals(name)) {
							descriptionRead = true;
							if (!withCover || description.coverReference == null) {
								return description;
							}
						}
						break;
					}
				}
			}
		} catch (XmlPullParserException e) {
			// a broken body or binary does not spoil a description read in full
			if (!descriptionRead) {
				return null;
			}
		}
		return isFictionBook ? description : null;
	}

	/**
	 * "first middle last"; the nickname when there is no name part.
	 */
	private static String authorName(String firstName, String middleName, String lastName, String nickname) {
		final StringBuilder name = new StringBuilder();
		for (String part : new String[] {firstName, middleName, lastName}) {
			if (part != null) {
				if (name.length() > 0) {
					name.append(' ');
				}
				name.append(part);
			}
		}
		return name.length() > 0 ? name.toString() : nickname;
	}

	private static byte[] decodeBase64(StringBuilder text) {
		if (text == null) {
			return null;
		}
		try {
			return Base64.getMimeDecoder().decode(text.toString().trim());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Namespace prefixes ("l:href", "xlink:href") do not count.
	 */
	static String localName(String name) {
		final int colon = name.indexOf(':');
		return colon >= 0 ? name.substring(colon + 1) : name;
	}

	static String attribute(XmlPullParser parser, String localName) {
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			if (localName.equals(localName(parser.getAttributeName(i)))) {
				return parser.getAttributeValue(i);
			}
		}
		return null;
	}
}
