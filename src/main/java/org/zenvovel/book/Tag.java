package org.zenvovel.book;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A tag of a book. Tags form a tree: "Fiction/Sea stories" is the tag "Sea stories" under
 * "Fiction". There is one instance per path, so tags compare by identity.
 */
public final class Tag {
	private static final Map<String, Tag> ourTags = new HashMap<>();

	/**
	 * Stands for "no tag": a matcher with it matches the books that have no tags.
	 */
	public static final Tag NO_TAG = new Tag(null, "");

	public final Tag parent;
	public final String name;
	/**
	 * The names from the root down to this tag, joined with "/".
	 */
	public final String fullName;

	private Tag(Tag parent, String name) {
		this.parent = parent;
		this.name = name;
		this.fullName = parent == null ? name : parent.fullName + "/" + name;
	}

	/**
	 * The tag at the end of a path of names, the first name being the root. Empty names are
	 * skipped; a path with no names gives null.
	 */
	public static Tag of(String[] path) {
		Tag tag = null;
		synchronized (ourTags) {
			for (String name : path) {
				if (name == null || name.trim().length() == 0) {
					continue;
				}
				final String key = (tag == null ? "" : tag.fullName) + "\u0000" + name.trim();
				Tag child = ourTags.get(key);
				if (child == null) {
					child = new Tag(tag, name.trim());
					ourTags.put(key, child);
				}
				tag = child;
			}
		}
		return tag;
	}

	/**
	 * The names from the root down to this tag.
	 */
	public List<String> path() {
		final ArrayList<String> names = new ArrayList<>();
		for (Tag tag = this; tag != null; tag = tag.parent) {
			names.add(0, tag.name);
		}
		return names;
	}

	/**
	 * The path's names joined with the separator; NO_TAG gives "".
	 */
	public String join(String separator) {
		return String.join(separator, path());
	}

	@Override
	public String toString() {
		return fullName;
	}
}
