package org.zenvovel.book;

/**
 * A library book as the library's clients see it: a copy read from the library provider. Changes
 * made to it are stored by handing it back to the library, which takes the fields flagged in
 * changedInfo().
 */
public final class Book extends AbstractBook implements Comparable<Book> {
	public Book(long id, String title, String language, String encoding) {
		super(id, title, language, encoding);
	}

	/** A copy of the book with the same changed-field flags, for work that must not see later changes. */
	public Book(Book source) {
		super(source.getId(), source.getTitle(), source.getLanguage(), source.getEncoding());
		updateFrom(source);
		myChangedInfo = source.changedInfo();
	}

	/**
	 * The authors' names in their order, joined with the separator; "" when there is no author.
	 */
	public String authorsString(String separator) {
		final StringBuilder buffer = new StringBuilder();
		for (Author author : authors()) {
			if (buffer.length() > 0) {
				buffer.append(separator);
			}
			buffer.append(author.name);
		}
		return buffer.toString();
	}

	/** The tags' names in their order, joined with the separator; "" when there is no tag. */
	public String tagsString(String separator) {
		final StringBuilder buffer = new StringBuilder();
		for (Tag tag : tags()) {
			if (buffer.length() > 0) {
				buffer.append(separator);
			}
			buffer.append(tag.fullName);
		}
		return buffer.toString();
	}

	/** Title order: by sort key, then by id, the order the library lists books in. */
	@Override
	public int compareTo(Book other) {
		final int c = getSortKey().compareTo(other.getSortKey());
		return c != 0 ? c : Long.compare(getId(), other.getId());
	}

	/** Takes the fields of a newer copy of this book; returns the flags of the fields that changed. */
	public int updateFrom(Book source) {
		return super.updateFrom(source);
	}

	/** The book's place in the given series; null when it is not in it. */
	public SeriesEntry seriesInfo(Series series) {
		for (SeriesEntry entry : series()) {
			if (entry.series.equals(series)) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Adds a URI of the book's file and flags the URIs as changed, for the library to store when
	 * the book is saved. Null and already present URIs are ignored.
	 */
	public void addUri(android.net.Uri uri) {
		synchronized (_uris) {
			if (uri != null && !_uris.contains(uri)) {
				_uris.add(uri);
				myChangedInfo |= URIS;
			}
		}
	}
}
