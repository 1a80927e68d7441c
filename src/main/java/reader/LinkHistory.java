package reader;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * The links of the open book that the reader has followed; the text view draws them in the
 * visited-link colour.
 */
public final class LinkHistory {
	private final Set<String> myLinks = new HashSet<String>();

	public LinkHistory(Collection<String> links) {
		if (links != null) {
			myLinks.addAll(links);
		}
	}

	public synchronized boolean isVisited(String link) {
		return link != null && myLinks.contains(link);
	}
}
