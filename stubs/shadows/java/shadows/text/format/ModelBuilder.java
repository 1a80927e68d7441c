/*
 * Stand-in code (Robolectric host only): part of the Java replacement of the native engine's
 * model reading, used by ShadowTextFormatPlugin.readModelNative. The format readers beside this
 * file hand it paragraphs, style marks, labels and table-of-contents entries; it fills the book's
 * text models (book.BookWrapper, textmodel.TextModel, elements.ElementSequence), with embedded
 * videos as sources elements, and writes the table of contents in the form toc.TextModel reads.
 */
package shadows.text.format;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import book.BookWrapper;
import elements.ElementSequence;
import org.json.simple.JSONValue;
import org.zenvovel.text.TextDatabase;
import textmodel.BookmarkPoint;
import textmodel.TextModel;

final class ModelBuilder {
	/**
	 * Style kinds of the start and end control elements the readers set around text.
	 */
	static final byte STYLE_TITLE = 1;
	static final byte STYLE_SUBTITLE = 2;
	static final byte STYLE_EMPHASIS = 3;
	static final byte STYLE_STRONG = 4;
	static final byte STYLE_LINK = 5;
	static final byte STYLE_EPIGRAPH = 6;
	static final byte STYLE_POEM = 7;
	static final byte STYLE_CITE = 8;
	static final byte STYLE_CODE = 9;

	/**
	 * One table-of-contents entry: its title and where it points, a label or a paragraph of the
	 * main model.
	 */
	static final class TocEntry {
		final StringBuilder title = new StringBuilder();
		String label;
		Integer paragraph;
		final List<TocEntry> children = new ArrayList<>();
	}

	private final BookWrapper myBook;
	private final String myLanguage;
	private TextModel myModel;
	private ElementSequence myParagraph;
	private boolean myParagraphHasImage;
	private byte myKind;
	/**
	 * Set after white space, so that the next text starts with one space.
	 */
	private boolean myPendingSpace;
	/**
	 * Style kinds open in the current paragraph; a paragraph break closes and reopens them.
	 */
	private final List<Byte> myOpenStyles = new ArrayList<>();
	private final List<String> myPendingLabels = new ArrayList<>();
	final TocEntry tocRoot = new TocEntry();

	ModelBuilder(BookWrapper book, String language) {
		myBook = book;
		myLanguage = language;
		myModel = book.createModel(null, language);
	}

	/**
	 * The following paragraphs go to another model of the book (a body of notes).
	 */
	void startModel(String name) {
		endParagraph();
		myModel = myBook.createModel(name, myLanguage);
	}

	boolean inMainModel() {
		return myModel == myBook.getMainModel();
	}

	/**
	 * The index the next paragraph of the current model gets.
	 */
	int nextParagraph() {
		return myModel.getParagraphCount() + (myParagraph != null && myParagraph.size() > 0 ? 1 : 0);
	}

	/**
	 * Ends the current paragraph and starts one of the kind; text added before the next break
	 * goes to it.
	 */
	void startParagraph(byte kind) {
		endParagraph();
		myKind = kind;
	}

	/**
	 * A paragraph without content is dropped.
	 */
	void endParagraph() {
		if (myParagraph != null && (myParagraph.getTextLength() > 0 || myParagraphHasImage)) {
			for (int i = myOpenStyles.size() - 1; i >= 0; --i) {
				myParagraph.addElement(ElementSequence.CONTROL, new TextDatabase.ControlElement(myOpenStyles.get(i), false));
			}
			addParagraph(myKind, myParagraph);
		}
		myParagraph = null;
		myParagraphHasImage = false;
		myPendingSpace = false;
		myKind = TextModel.KIND_TEXT;
	}

	void addEmptyLine() {
		endParagraph();
		addParagraph(TextModel.KIND_EMPTY_LINE, new ElementSequence());
	}

	/**
	 * Closes a section: the page view starts a new one after it.
	 */
	void endSection() {
		endParagraph();
		final int count = myModel.getParagraphCount();
		if (count > 0 && myModel.getKinds()[count - 1] != TextModel.KIND_END_OF_SECTION) {
			addParagraph(TextModel.KIND_END_OF_SECTION, new ElementSequence());
		}
	}

	private void addParagraph(byte kind, ElementSequence paragraph) {
		for (String label : myPendingLabels) {
			myBook.addLabel(label, myModel, myModel.getParagraphCount());
		}
		myPendingLabels.clear();
		myModel.addParagraph(kind, paragraph);
	}

	/**
	 * A paragraph of its own holding one page image (a comic's page); image is the JSON of its
	 * file (org.zenvovel.image.FileImage), number its index in the book.
	 */
	void addPageImage(String image, short number) {
		endParagraph();
		final ElementSequence paragraph = new ElementSequence();
		paragraph.addElement(ElementSequence.IMAGE, new TextDatabase.ImageElement(image, number, TextDatabase.ImageElement.ImageKind.page));
		addParagraph(TextModel.KIND_TEXT, paragraph);
	}

	/**
	 * An image in the running text (an img of a markup document); image is the JSON of its file.
	 */
	void addImage(String image) {
		paragraph().addElement(ElementSequence.IMAGE, new TextDatabase.ImageElement(image, (short) 0, TextDatabase.ImageElement.ImageKind.normal));
		myParagraphHasImage = true;
		myPendingSpace = false;
	}

	/**
	 * Turns an entry name of the book's archive into the URI the app opens that entry by; null
	 * for a book that is no archive, whose embedded media are then left out.
	 */
	Function<String, String> mediaUri;

	/**
	 * A paragraph of its own holding embedded media (a video): its sources, URI to MIME type.
	 */
	void addSources(Map<String, String> sources) {
		endParagraph();
		final ElementSequence paragraph = new ElementSequence();
		paragraph.addElement(ElementSequence.SOURCES, new TextDatabase.Sources(new LinkedHashMap<>(sources)));
		addParagraph(TextModel.KIND_TEXT, paragraph);
	}

	/**
	 * The label points at the paragraph that holds the next text.
	 */
	void addLabel(String label) {
		if (label != null && !label.isEmpty()) {
			myPendingLabels.add(label);
		}
	}

	/**
	 * Text of a markup document: runs of white space become one space, and none starts a
	 * paragraph.
	 */
	void addText(String text) {
		final StringBuilder run = new StringBuilder();
		for (int i = 0; i < text.length(); ++i) {
			final char c = text.charAt(i);
			if (Character.isWhitespace(c)) {
				myPendingSpace = true;
			} else {
				if (myPendingSpace && (run.length() > 0 || myParagraph != null && myParagraph.getTextLength() > 0)) {
					run.append(' ');
				}
				myPendingSpace = false;
				run.append(c);
			}
		}
		if (run.length() > 0) {
			paragraph().addText(run);
		}
	}

	/**
	 * Text kept as it is, such as a line of a plain text file.
	 */
	void addRawText(String text) {
		paragraph().addText(text);
	}

	void addLineBreak() {
		paragraph().addElement(ElementSequence.LINE_BREAK, TextDatabase.ParagraphElement.LINE_BREAK);
		myPendingSpace = false;
	}

	void startStyle(byte kind) {
		myOpenStyles.add(kind);
		if (myParagraph != null) {
			myParagraph.addElement(ElementSequence.CONTROL, new TextDatabase.ControlElement(kind, true));
		}
	}

	void endStyle(byte kind) {
		final int index = myOpenStyles.lastIndexOf(kind);
		if (index >= 0) {
			myOpenStyles.remove(index);
			if (myParagraph != null) {
				myParagraph.addElement(ElementSequence.CONTROL, new TextDatabase.ControlElement(kind, false));
			}
		}
	}

	/**
	 * Opens a link to the label: a map element {"href": label} and a link style.
	 */
	void startLink(String label) {
		final Map<String, Object> properties = new LinkedHashMap<>();
		properties.put("href", label);
		paragraph().addElement(ElementSequence.MAP, new TextDatabase.MapElement(properties));
		startStyle(STYLE_LINK);
	}

	private ElementSequence paragraph() {
		if (myParagraph == null) {
			myParagraph = new ElementSequence();
			for (byte kind : myOpenStyles) {
				myParagraph.addElement(ElementSequence.CONTROL, new TextDatabase.ControlElement(kind, true));
			}
		}
		return myParagraph;
	}

	/**
	 * Ends the last paragraph, resolves the labels of the table of contents and writes it to
	 * tocPath.
	 */
	void finish(String tocPath) throws IOException {
		endParagraph();
		if (!myPendingLabels.isEmpty()) {
			final int count = myModel.getParagraphCount();
			for (String label : myPendingLabels) {
				myBook.addLabel(label, myModel, Math.max(0, count - 1));
			}
			myPendingLabels.clear();
		}
		if (tocPath != null) {
			try (Writer writer = new OutputStreamWriter(new FileOutputStream(tocPath), StandardCharsets.UTF_8)) {
				writer.write(JSONValue.toJSONString(toJson(tocRoot)));
			}
		}
	}

	private Map<String, Object> toJson(TocEntry entry) {
		final Map<String, Object> json = new LinkedHashMap<>();
		Integer paragraph = entry.paragraph;
		if (paragraph == null && entry.label != null) {
			final BookmarkPoint point = myBook.getBookmark(entry.label);
			if (point != null && point.model == null) {
				paragraph = point.paragraph;
			}
		}
		json.put("title", entry == tocRoot ? null : BookDescription.clean(entry.title));
		json.put("paragraph", paragraph);
		final List<Object> children = new ArrayList<>();
		for (TocEntry child : entry.children) {
			children.add(toJson(child));
		}
		json.put("children", children);
		return json;
	}

	/**
	 * A stack of open entries for readers that meet the table of contents as they read.
	 */
	final Deque<TocEntry> tocStack = new ArrayDeque<>();
}
