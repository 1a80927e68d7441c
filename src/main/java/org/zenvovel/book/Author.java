package org.zenvovel.book;

/**
 * An author of a book: the name as shown and the key the author is sorted by (the last name in
 * lower case for "First Last" names). Authors are equal when both parts are equal.
 */
public final class Author implements Comparable<Author> {
	/**
	 * Stands for "no author": a matcher with it matches the books that have no authors.
	 */
	public static final Author NO_AUTHOR = new Author("", "");

	public final String name;
	public final String sortKey;

	/** An author of this name; a null sort key is made from the name. */
	public static Author create(String name, String sortKey) {
		return new Author(name, sortKey != null ? sortKey : sortKeyOf(name != null ? name : ""));
	}

	public Author(String name, String sortKey) {
		this.name = name != null ? name : "";
		this.sortKey = sortKey != null ? sortKey : "";
	}

	/**
	 * The sort key of a name: its last word in lower case, followed by the rest, so "Herman
	 * Melville" sorts as "melville herman".
	 */
	static String sortKeyOf(String name) {
		final String trimmed = name.trim();
		final int space = trimmed.lastIndexOf(' ');
		if (space < 0) {
			return trimmed.toLowerCase();
		}
		return (trimmed.substring(space + 1) + " " + trimmed.substring(0, space).trim()).toLowerCase();
	}

	/**
	 * By sort key, then by name.
	 */
	@Override
	public int compareTo(Author other) {
		final int bySortKey = sortKey.compareTo(other.sortKey);
		return bySortKey != 0 ? bySortKey : name.compareTo(other.name);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Author)) {
			return false;
		}
		final Author other = (Author) o;
		return name.equals(other.name) && sortKey.equals(other.sortKey);
	}

	@Override
	public int hashCode() {
		return name.hashCode() * 31 + sortKey.hashCode();
	}

	@Override
	public String toString() {
		return name + " (" + sortKey + ")";
	}
}
