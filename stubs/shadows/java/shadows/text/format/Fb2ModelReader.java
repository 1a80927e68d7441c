/*
 * Stand-in code (Robolectric host only): part of the Java replacement of the native engine's
 * model reading, used by ShadowTextFormatPlugin. It reads the bodies of a FictionBook file into a
 * ModelBuilder: the first body is the main text, each other body (notes, comments) a model named
 * by its name attribute. Sections nest; their titles are title paragraphs and entries of the table
 * of contents, and the end of each top-level section of the main text closes a section of the
 * model. p, v (verse lines), subtitle, text-author and empty-line make paragraphs; emphasis,
 * strong, code and a (links to "#id") style the text; every id is a label.
 */
package shadows.text.format;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import textmodel.TextModel;

final class Fb2ModelReader {
	private Fb2ModelReader() {
	}

	static void read(InputStream stream, ModelBuilder builder) throws IOException, XmlPullParserException {
		final XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		try {
			parser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
		} catch (XmlPullParserException e) {
			// the parser is strict
		}
		parser.setInput(stream, null);
		int bodies = 0;
		boolean inBody = false;
		int sectionDepth = 0;
		int titleDepth = 0;
		boolean linkOpen = false;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			switch (event) {
				case XmlPullParser.START_TAG: {
					final String name = Fb2Reader.localName(parser.getName());
					if ("body".equals(name) && parser.getDepth() == 2) {
						inBody = true;
						if (bodies++ > 0) {
							final String bodyName = Fb2Reader.attribute(parser, "name");
							builder.startModel(bodyName != null ? bodyName : "body" + bodies);
						}
						break;
					}
					if (!inBody) {
						break;
					}
					final String id = Fb2Reader.attribute(parser, "id");
					if (id != null) {
						builder.addLabel(id);
					}
					switch (name) {
						case "section":
							builder.endParagraph();
							++sectionDepth;
							break;
						case "title":
							builder.startParagraph(TextModel.KIND_TITLE);
							++titleDepth;
							if (builder.inMainModel() && sectionDepth > 0) {
								final ModelBuilder.TocEntry entry = new ModelBuilder.TocEntry();
								entry.paragraph = builder.nextParagraph();
								while (builder.tocStack.size() >= sectionDepth) {
									builder.tocStack.pop();
								}
								final ModelBuilder.TocEntry parent = builder.tocStack.isEmpty() ? builder.tocRoot : builder.tocStack.peek();
								parent.children.add(entry);
								builder.tocStack.push(entry);
							}
							builder.startStyle(ModelBuilder.STYLE_TITLE);
							break;
						case "p":
						case "v":
						case "text-author":
							builder.startParagraph(titleDepth > 0 ? TextModel.KIND_TITLE : TextModel.KIND_TEXT);
							break;
						case "subtitle":
							builder.startParagraph(TextModel.KIND_TEXT);
							builder.startStyle(ModelBuilder.STYLE_SUBTITLE);
							break;
						case "empty-line":
							builder.addEmptyLine();
							break;
						case "epigraph":
							builder.startStyle(ModelBuilder.STYLE_EPIGRAPH);
							break;
						case "poem":
							builder.startStyle(ModelBuilder.STYLE_POEM);
							break;
						case "cite":
							builder.startStyle(ModelBuilder.STYLE_CITE);
							break;
						case "emphasis":
							builder.startStyle(ModelBuilder.STYLE_EMPHASIS);
							break;
						case "strong":
							builder.startStyle(ModelBuilder.STYLE_STRONG);
							break;
						case "code":
							builder.startStyle(ModelBuilder.STYLE_CODE);
							break;
						case "a": {
							final String href = Fb2Reader.attribute(parser, "href");
							linkOpen = href != null;
							if (linkOpen) {
								builder.startLink(href.startsWith("#") ? href.substring(1) : href);
							}
							break;
						}
					}
					break;
				}
				case XmlPullParser.TEXT:
					if (inBody) {
						builder.addText(parser.getText());
						if (titleDepth > 0 && builder.inMainModel() && !builder.tocStack.isEmpty()) {
							builder.tocStack.peek().title.append(parser.getText());
						}
					}
					break;
				case XmlPullParser.END_TAG: {
					final String name = Fb2Reader.localName(parser.getName());
					if ("body".equals(name) && parser.getDepth() == 2) {
						inBody = false;
						builder.endSection();
						break;
					}
					if (!inBody) {
						break;
					}
					switch (name) {
						case "section":
							builder.endParagraph();
							if (--sectionDepth == 0 && builder.inMainModel()) {
								builder.endSection();
							}
							break;
						case "title":
							builder.endStyle(ModelBuilder.STYLE_TITLE);
							builder.endParagraph();
							--titleDepth;
							break;
						case "p":
						case "v":
						case "text-author":
							builder.endParagraph();
							if (titleDepth > 0 && builder.inMainModel() && !builder.tocStack.isEmpty()) {
								builder.tocStack.peek().title.append(' ');
							}
							break;
						case "subtitle":
							builder.endStyle(ModelBuilder.STYLE_SUBTITLE);
							builder.endParagraph();
							break;
						case "epigraph":
							builder.endStyle(ModelBuilder.STYLE_EPIGRAPH);
							break;
						case "poem":
							builder.endStyle(ModelBuilder.STYLE_POEM);
							break;
						case "cite":
							builder.endStyle(ModelBuilder.STYLE_CITE);
							break;
						case "emphasis":
							builder.endStyle(ModelBuilder.STYLE_EMPHASIS);
							break;
						case "strong":
							builder.endStyle(ModelBuilder.STYLE_STRONG);
							break;
						case "code":
							builder.endStyle(ModelBuilder.STYLE_CODE);
							break;
						case "a":
							if (linkOpen) {
								builder.endStyle(ModelBuilder.STYLE_LINK);
								linkOpen = false;
							}
							break;
					}
					break;
				}
			}
		}
	}
}
