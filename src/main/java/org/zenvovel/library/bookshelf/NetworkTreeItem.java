/*
 * Wraps a network entry (book, catalog or web link) as a shelf tree node, optionally under a
 * CatalogTreeItem parent. Every method dispatches on the entry's runtime type. Book entries have
 * no icon URL or link, count zero, are not available, and do nothing on attach. Readiness follows
 * the parent's visible flag, so each attach on the parent shows or hides its children; close
 * releases the wrapped entry.
 */
package org.zenvovel.library.bookshelf;

import android.content.Context;
import android.text.TextUtils;

import org.zenvovel.nativelib.network.BookEntry;
import org.zenvovel.nativelib.network.Catalog;
import org.zenvovel.nativelib.network.CatalogEntry;
import org.zenvovel.nativelib.network.Entry;
import org.zenvovel.nativelib.network.WebLinkEntry;

final class NetworkTreeItem extends ResourceHandle {
	final Entry item;
	final CatalogTreeItem parent;
	private final String cacheKey;

	NetworkTreeItem(Entry item, CatalogTreeItem parent) {
		this.item = item;
		this.parent = parent;
		// The cache key is fixed from the title at construction time.
		this.cacheKey = item.getTitle();
	}

	/**
	 * Produces newline-separated text: the kind, then an identifier. A book without a full entry
	 * URL uses its title and cover URL instead, giving "book\nTitle\ncoverUrl". The catalog is
	 * closed after its identifier is read. Any other entry type returns null.
	 */
	static String describeItem(Entry item) {
		if (item instanceof BookEntry) {
			BookEntry bookEntry = (BookEntry) item;
			String url = bookEntry.getFullEntryUrl();
			if (TextUtils.isEmpty(url)) {
				url = bookEntry.getTitle() + "\n" + bookEntry.getCoverUrl();
			}
			return "book\n" + url;
		} else if (item instanceof CatalogEntry) {
			try (Catalog catalog = ((CatalogEntry) item).getCatalog()) {
				return "catalog\n" + catalog.getIdentifier();
			}
		} else if (item instanceof WebLinkEntry) {
			return "web\n" + ((WebLinkEntry) item).getUrl();
		}
		return null;
	}

	String getUrl() {
		if (item instanceof CatalogEntry) {
			return ((CatalogEntry) item).getIconUrl();
		} else if (item instanceof WebLinkEntry) {
			return ((WebLinkEntry) item).getIconUrl();
		}
		return null;
	}

	String getLink(Context context) {
		if (item instanceof CatalogEntry) {
			// For catalogs the link text is the summary; for web links it is the URL itself.
			return ((CatalogEntry) item).getSummary();
		} else if (item instanceof WebLinkEntry) {
			return ((WebLinkEntry) item).getUrl();
		}
		return null;
	}

	String getCacheKey() {
		return cacheKey;
	}

	@Override
	boolean isAvailable() {
		return !(item instanceof BookEntry);
	}

	@Override
	public void close() {
		item.close();
	}

	@Override
	boolean isReady() {
		// Items with no parent are always ready; children depend on their parent's current visible
		// flag.
		return parent == null || parent.visible;
	}

	@Override
	void attach(Shelf.ShelfVisitor visitor) {
		if (item instanceof CatalogEntry) {
			visitor.visitCatalog(((CatalogEntry) item).getCatalog());
		} else if (item instanceof WebLinkEntry) {
			visitor.visitWeb(((WebLinkEntry) item).getUrl());
		}
	}

	@Override
	int count() {
		// Book entries report zero; catalogs and web links report two.
		return (item instanceof BookEntry) ? 0 : 2;
	}
}
