/*
 * Wraps one network entry (a book, a catalogue or a web link) as a shelf loader node, branching on
 * the entry's runtime type. Books have no link, no refresh and zero items. Catalogues and web
 * links expose icon URLs and titles, and start loading through the delegate. close() closes the
 * wrapped entry.
 */
package org.zenvovel.library.bookshelf;

import android.content.Context;
import android.text.TextUtils;

import org.zenvovel.nativelib.network.BookEntry;
import org.zenvovel.nativelib.network.Catalog;
import org.zenvovel.nativelib.network.CatalogEntry;
import org.zenvovel.nativelib.network.NetworkEntry;
import org.zenvovel.nativelib.network.WebLinkEntry;

final class NetworkItemNode extends BookshelfLoader {
	final NetworkEntry item;
	final CatalogEntryGroup parent;
	private final String key;

	NetworkItemNode(NetworkEntry item, CatalogEntryGroup parent) {
		this.item = item;
		this.parent = parent;
		key = item.getTitle();
	}

	static String buildKey(NetworkEntry item) {
		if (item instanceof BookEntry) {
			BookEntry book = (BookEntry) item;
			String fullEntryUrl = book.getFullEntryUrl();
			if (TextUtils.isEmpty(fullEntryUrl)) {
				// Without a full entry URL, a book is keyed by title and cover URL, so two entries
				// sharing both get the same key.
				fullEntryUrl = book.getTitle() + "\n" + book.getCoverUrl();
			}
			return "book\n" + fullEntryUrl;
		} else if (item instanceof CatalogEntry) {
			// The catalog is closed once its identifier is read; entry types not listed return
			// null.
			try (Catalog catalog = ((CatalogEntry) item).getCatalog()) {
				return "catalog\n" + catalog.getIdentifier();
			}
		} else if (item instanceof WebLinkEntry) {
			return "web\n" + ((WebLinkEntry) item).getUrl();
		}
		return null;
	}

	String getLink() {
		if (item instanceof CatalogEntry) {
			return ((CatalogEntry) item).getIconUrl();
		} else if (item instanceof WebLinkEntry) {
			return ((WebLinkEntry) item).getIconUrl();
		}
		return null;
	}

	String getTitle(Context androidContext) {
		if (item instanceof CatalogEntry) {
			return ((CatalogEntry) item).getSummary();
		} else if (item instanceof WebLinkEntry) {
			return ((WebLinkEntry) item).getUrl();
		}
		return null;
	}

	String getKey() {
		return key;
	}

	@Override
	boolean canRefresh() {
		return !(item instanceof BookEntry);
	}

	@Override
	public void close() {
		item.close();
	}

	@Override
	boolean canLoadMore() {
		// A top-level node can always load more; a child node only while its parent group is
		// expanded.
		return parent == null || parent.expanded;
	}

	@Override
	void startLoading(CatalogShelfAdapter.Host delegate) {
		if (item instanceof CatalogEntry) {
			// Unlike buildKey, this passes the catalog on without closing it.
			delegate.setCatalog(((CatalogEntry) item).getCatalog());
		} else if (item instanceof WebLinkEntry) {
			delegate.setStatusText(((WebLinkEntry) item).getUrl());
		}
	}

	@Override
	int getItemCount() {
		return item instanceof BookEntry ? 0 : 2;
	}
}
