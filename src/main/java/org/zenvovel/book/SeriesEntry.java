package org.zenvovel.book;

import java.math.BigDecimal;

/**
 * The place of a book in a series: the series and the book's number in it (null when the number
 * is not known).
 */
public final class SeriesEntry implements Comparable<SeriesEntry> {
	public final Series series;
	public final BigDecimal index;

	public SeriesEntry(Series series, BigDecimal index) {
		this.series = series;
		this.index = index;
	}

	/**
	 * A blank title gives null. The number is read from the text ("3", "2.5"); text that is no
	 * number leaves the number unknown.
	 */
	public static SeriesEntry create(String title, String indexText) {
		if (title == null || title.trim().length() == 0) {
			return null;
		}
		BigDecimal index = null;
		if (indexText != null && indexText.trim().length() != 0) {
			try {
				index = new BigDecimal(indexText.trim()).stripTrailingZeros();
			} catch (NumberFormatException e) {
				index = null;
			}
		}
		return new SeriesEntry(new Series(title.trim()), index);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SeriesEntry)) {
			return false;
		}
		final SeriesEntry other = (SeriesEntry) o;
		if (!series.equals(other.series)) {
			return false;
		}
		return index == null ? other.index == null : other.index != null && index.compareTo(other.index) == 0;
	}

	/** Order within a series: by number; an unknown number comes first. */
	@Override
	public int compareTo(SeriesEntry other) {
		if (index == null) {
			return other.index == null ? 0 : -1;
		}
		return other.index == null ? 1 : index.compareTo(other.index);
	}

	@Override
	public int hashCode() {
		return series.hashCode();
	}

	@Override
	public String toString() {
		return index == null ? series.getTitle() : series.getTitle() + " #" + index.toPlainString();
	}
}
