/*
 * Stand-in code (Robolectric host only): part of the Java replacement of the native engine's
 * readers of book descriptions, used by ShadowTextFormatPlugin. It holds what a reader found in
 * a file and writes it into the book the way the engine's metainfo reading does.
 */
package shadows.text.format;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.zenvovel.book.AbstractBook;
import org.zenvovel.filesystem.UriFile;

final class BookDescription {
	String title;
	final List<String> authors = new ArrayList<>();
	String language;
	String encoding;
	/**
	 * The file names its encoding, so it replaces one chosen before; a guessed encoding does not.
	 */
	boolean encodingDeclared;
	String seriesName;
	String seriesIndex;
	final List<String> tags = new ArrayList<>();
	String annotation;
	/**
	 * Where the cover is stored: an entry name (ePub) or a binary id (FictionBook).
	 */
	String coverReference;
	byte[] cover;

	/**
	 * A file without a title gets its file name without the extension.
	 */
	void applyTo(AbstractBook book, UriFile file) {
		final String bookTitle = isEmpty(title) ? titleFromFileName(file) : title;
		if (!isEmpty(bookTitle)) {
			book.setTitle(bookTitle);
		}
		for (String author : authors) {
			book.addAuthor(author);
		}
		if (!isEmpty(language)) {
			book.setLanguage(language);
		}
		applyEncoding(book);
		if (!isEmpty(seriesName)) {
			book.addSeriesInfo(seriesName, normalizedIndex(seriesIndex));
		}
		for (String tag : tags) {
			book.addTag(tag);
		}
	}

	void applyEncoding(AbstractBook book) {
		if (!isEmpty(encoding) && (encodingDeclared || isEmpty(book.getEncoding()))) {
			book.setEncoding(encoding);
		}
	}

	/**
	 * "3.0" becomes "3"; text that is no number gives null.
	 */
	static String normalizedIndex(String index) {
		if (isEmpty(index)) {
			return null;
		}
		try {
			return new BigDecimal(index.trim().replace(',', '.')).stripTrailingZeros().toPlainString();
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * "books/Moby Dick.txt" gives "Moby Dick"; a name starting with its only dot is kept whole.
	 */
	static String titleFromFileName(UriFile file) {
		String name = file.getShortName();
		if (name == null) {
			return null;
		}
		while (name.endsWith("/")) {
			name = name.substring(0, name.length() - 1);
		}
		name = name.substring(name.lastIndexOf('/') + 1);
		final int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	static boolean isEmpty(String text) {
		return text == null || text.trim().isEmpty();
	}

	/**
	 * Joins the words with single spaces; null for blank text.
	 */
	static String clean(CharSequence text) {
		if (text == null) {
			return null;
		}
		final String cleaned = text.toString().replaceAll("[\\s\\u00A0]+", " ").trim();
		return cleaned.isEmpty() ? null : cleaned;
	}

	static String escapeHtml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
