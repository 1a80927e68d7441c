/*
 * Pairs a label name with a UUID string. Both are required, and building a label with either one
 * null throws IllegalArgumentException.
 */
package org.zenvovel.book;

import java.util.UUID;

public class BookLabel {
	public final String uuid;
	public final String name;

	public BookLabel(String uuid, String name) {
		if (uuid == null || name == null) {
			throw new IllegalArgumentException("Label(" + uuid + "," + name + ")");
		}
		this.uuid = uuid;
		this.name = name;
	}

	@Override
	public boolean equals(Object o) {
		// Identity is the name alone: two labels with the same name and different UUIDs are equal
		// and hash alike.
		if (!(o instanceof BookLabel)) {
			return false;
		}
		return name.equals(((BookLabel) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name + "[" + uuid + "]";
	}

	/**
	 * Package-private shortcut that assigns a fresh random UUID.
	 */
	BookLabel(String name) {
		this(UUID.randomUUID().toString(), name);
	}
}
