package org.zenvovel.book;

/**
 * A book's description: its text and the MIME type of that text ("text/html", "text/plain").
 */
public final class BookAnnotation {
	private final String myText;
	private final String myMimeType;

	public BookAnnotation(String text, String mimeType) {
		myText = text;
		myMimeType = mimeType;
	}

	public String getText() {
		return myText;
	}

	public String getMimeType() {
		return myMimeType;
	}
}
