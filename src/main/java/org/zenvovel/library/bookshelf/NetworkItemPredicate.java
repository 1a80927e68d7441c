/*
 * Wraps NetworkLibraries.NetworkLibraryHolder.NetworkLibraryFilter.accepts as a Predicate of
 * NetworkEntry, so each test returns that filter's verdict.
 */
package org.zenvovel.library.bookshelf;

import java.util.function.Predicate;

import org.zenvovel.nativelib.network.NetworkEntry;

public final class NetworkItemPredicate implements Predicate<NetworkEntry> {
	@Override
	public boolean test(NetworkEntry entry) {
		return NetworkLibraries.NetworkLibraryHolder.NetworkLibraryFilter.accepts(entry);
	}
}
