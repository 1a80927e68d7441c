package org.zenvovel.sync;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A book of the cloud library that has no file on this device: its title, the hashes of its
 * files (which identify it across devices) and its cover URL, or null when it has none.
 */
final class MissingBookInfo {
	final String title;
	final List<String> hashes;
	final String coverUrl;

	MissingBookInfo(String title, List<String> hashes, String coverUrl) {
		this.title = title != null ? title : "";
		this.hashes = Collections.unmodifiableList(new ArrayList<>(hashes != null ? hashes : Collections.<String>emptyList()));
		this.coverUrl = coverUrl;
	}
}
