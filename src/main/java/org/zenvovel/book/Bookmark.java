package org.zenvovel.book;

import position.TextPosition;

/**
 * A bookmark or highlight in a book: the range from start to end (end is null for a plain
 * bookmark), the text it holds, its highlighting style, and when it was made, changed and last
 * opened. Visible bookmarks are the user's; invisible ones are kept by the reader. The uid is the
 * same on every device; the version uid changes with each edit. An id of -1 means not stored yet.
 */
public final class Bookmark {
	/**
	 * The exact span a page book (DjVu, PDF) selected, kept beside the bookmark's own positions:
	 * start and end as saved-position JSON (app.position.PositionJson), and whether the bookmark's
	 * positions were turned into word indexes (true) or still hold the char offsets (false).
	 */
	public static final class Selection {
		private final String myStartJson;
		private final String myEndJson;
		private final boolean myWordAligned;

		public Selection(String startJson, String endJson, boolean wordAligned) {
			myStartJson = startJson;
			myEndJson = endJson;
			myWordAligned = wordAligned;
		}

		public String getStartJson() {
			return myStartJson;
		}

		public String getEndJson() {
			return myEndJson;
		}

		public boolean isWordAligned() {
			return myWordAligned;
		}

		@Override
		public String toString() {
			return "Selection[" + myStartJson + " - " + myEndJson + (myWordAligned ? "; words]" : "; chars]");
		}
	}

	private volatile long myId;
	public final String uid;
	private volatile String myVersionUid;
	public final long bookId;
	public final String bookTitle;
	private volatile String myText;
	private volatile String myOriginalText;
	public final long creationTime;
	private volatile Long myModificationTime;
	private volatile Long myAccessTime;
	public final String modelId;
	private volatile TextPosition myStart;
	private volatile TextPosition myEnd;
	private volatile int myStyleId;
	public final boolean visible;
	/**
	 * The position in its JSON form, when the reader gave one.
	 */
	private volatile String myData;
	/**
	 * How far into the book the bookmark is, as the reader reported it.
	 */
	private volatile String myProgress;
	/**
	 * The span a page book selected, null when none was recorded.
	 */
	private volatile Selection mySelection;

	public Bookmark(long id, String uid, String versionUid, long bookId, String bookTitle, String text, String originalText, long creationTime, Long modificationTime, Long accessTime, String modelId, TextPosition start, TextPosition end, int styleId, boolean visible, String data, String progress) {
		myId = id;
		this.uid = uid;
		myVersionUid = versionUid;
		this.bookId = bookId;
		this.bookTitle = bookTitle;
		myText = text;
		myOriginalText = originalText;
		this.creationTime = creationTime;
		myModificationTime = modificationTime;
		myAccessTime = accessTime;
		this.modelId = modelId;
		myStart = start;
		myEnd = end;
		myStyleId = styleId;
		this.visible = visible;
		myData = data;
		myProgress = progress;
	}

	/**
	 * A new, not yet stored bookmark over the snippet's range of the book's text model (modelId;
	 * null for the main text), holding the snippet's text.
	 */
	public Bookmark(AbstractBook book, String modelId, pages.PageBase snippet, int styleId, boolean visible) {
		this(-1, java.util.UUID.randomUUID().toString(), null, book.getId(), book.getTitle(), snippet.getText(), null,
			System.currentTimeMillis(), null, null, modelId, position(snippet.start), position(snippet.end), styleId, visible, null, null);
	}

	private static TextPosition position(text.PositionSource source) {
		return source != null ? new TextPosition(source.getParagraphIndex(), source.getElementIndex(), source.getCharIndex()) : null;
	}

	/**
	 * When the bookmark was last used: opened, else changed, else made.
	 */
	public long getTimestamp() {
		final Long access = myAccessTime;
		if (access != null) {
			return access;
		}
		final Long modification = myModificationTime;
		return modification != null ? modification : creationTime;
	}

	/**
	 * Orders bookmarks by place in the book, as SortComparator does.
	 */
	public int compareTo(Bookmark other) {
		return new SortComparator().compare(this, other);
	}

	/**
	 * Orders bookmarks by getTimestamp, the most recent first.
	 */
	public static final class ByTimestampComparator implements java.util.Comparator<Bookmark> {
		@Override
		public int compare(Bookmark a, Bookmark b) {
			return Long.compare(b.getTimestamp(), a.getTimestamp());
		}
	}

	public long getId() {
		return myId;
	}

	public void setId(long id) {
		myId = id;
	}

	public String getVersionUid() {
		return myVersionUid;
	}

	public String getText() {
		return myText;
	}

	public String getOriginalText() {
		return myOriginalText;
	}

	/**
	 * The text as the user left it (edited), or as the book holds it: the original text, kept
	 * when the user changed the text, else the text itself.
	 */
	public String getText(boolean edited) {
		return edited || myOriginalText == null ? myText : myOriginalText;
	}

	/**
	 * How many characters the bookmark covers in the book: the length of the book's text of it.
	 */
	public int getLength() {
		final String text = getText(false);
		return text != null ? text.length() : 0;
	}

	public Long getModificationTime() {
		return myModificationTime;
	}

	public Long getAccessTime() {
		return myAccessTime;
	}

	/**
	 * The paragraph of the bookmark's start (for page books the page), 0 when it has no start.
	 */
	public int getPositionIndex() {
		final TextPosition start = myStart;
		return start != null ? start.getParagraphIndex() : 0;
	}

	/**
	 * Orders bookmarks by where they start in the book, those without a start last; at the same
	 * place the older one comes first.
	 */
	public static final class SortComparator implements java.util.Comparator<Bookmark> {
		@Override
		public int compare(Bookmark a, Bookmark b) {
			final TextPosition startA = a.getStart();
			final TextPosition startB = b.getStart();
			if (startA == null || startB == null) {
				if (startA != startB) {
					return startA == null ? 1 : -1;
				}
			} else {
				final int byPosition = startA.compareTo(startB);
				if (byPosition != 0) {
					return byPosition;
				}
			}
			return Long.compare(a.creationTime, b.creationTime);
		}
	}

	/**
	 * Records that the user went to the bookmark now.
	 */
	public void touch() {
		myAccessTime = System.currentTimeMillis();
	}

	public TextPosition getStart() {
		return myStart;
	}

	public TextPosition getEnd() {
		return myEnd;
	}

	/**
	 * The user's text for the bookmark. The book's own text is kept as the original on the first
	 * change; the change is stamped as a modification.
	 */
	public void setText(String text) {
		if (text == null || text.equals(myText)) {
			return;
		}
		if (myOriginalText == null) {
			myOriginalText = myText;
		}
		myText = text;
		myModificationTime = System.currentTimeMillis();
	}

	public void setStyleId(int styleId) {
		if (styleId != myStyleId) {
			myStyleId = styleId;
			myModificationTime = System.currentTimeMillis();
		}
	}

	public int getStyleId() {
		return myStyleId;
	}

	public String getData() {
		return myData;
	}

	public void setData(String data) {
		myData = data;
	}

	public String getProgress() {
		return myProgress;
	}

	public Selection getSelection() {
		return mySelection;
	}

	public void setSelection(Selection selection) {
		mySelection = selection;
	}

	/**
	 * Takes every changeable field from the other bookmark (the stored copy of this one).
	 */
	public void update(Bookmark other) {
		if (other == null) {
			return;
		}
		myId = other.myId;
		myVersionUid = other.myVersionUid;
		myText = other.myText;
		myOriginalText = other.myOriginalText;
		myModificationTime = other.myModificationTime;
		myAccessTime = other.myAccessTime;
		myStart = other.myStart;
		myEnd = other.myEnd;
		myStyleId = other.myStyleId;
		myData = other.myData;
		myProgress = other.myProgress;
		mySelection = other.mySelection;
	}

	@Override
	public String toString() {
		return "Bookmark[" + myId + "; " + uid + "; book " + bookId + "; " + myStart + " - " + myEnd + "]";
	}
}
