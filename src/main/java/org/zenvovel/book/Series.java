package org.zenvovel.book;

/**
 * A book series, known by its title. Series with the same title are equal.
 */
public final class Series {
	private final String myTitle;

	public Series(String title) {
		myTitle = title != null ? title : "";
	}

	/** The key series are sorted by: the title without case. */
	public String getSortKey() {
		return myTitle.trim().toLowerCase(java.util.Locale.ROOT);
	}

	public String getTitle() {
		return myTitle;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Series && myTitle.equals(((Series) o).myTitle);
	}

	@Override
	public int hashCode() {
		return myTitle.hashCode();
	}

	@Override
	public String toString() {
		return myTitle;
	}
}
