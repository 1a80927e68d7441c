package org.zenvovel.encoding;

/**
 * A text encoding the user can choose: Name is the charset name stored with the book,
 * DisplayName the label shown for it.
 */
public final class Encoding {
	public final String Name;
	public final String DisplayName;

	public Encoding(String name, String displayName) {
		Name = name;
		DisplayName = displayName;
	}

	@Override
	public String toString() {
		return Name;
	}
}
