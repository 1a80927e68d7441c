/*
 * Wraps a catalog group as a shelf tree node that collects child items and shows a plural
 * child-count subtitle. When the group reports more content, it hands the full catalog to a shelf
 * visitor. isCatalog gates both load and getKey; if fetching the full catalog throws
 * IllegalArgumentException, load reports an error and getKey falls back to a title-based key.
 * attach flips the visible flag that child NetworkTreeItems read in isReady.
 */
package org.zenvovel.library.bookshelf;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.zenvovel.nativelib.network.BookEntry;
import org.zenvovel.nativelib.network.Catalog;
import org.zenvovel.nativelib.network.CatalogGroup;

final class CatalogTreeItem extends ResourceHandle {
	private final CatalogGroup source;
	private final List children = new ArrayList();
	/**
	 * Kept in step with children by addChild and used as the plural quantity in getSubtitle.
	 */
	private int childCount;
	boolean visible = true;

	CatalogTreeItem(CatalogGroup source) {
		this.source = source;
	}

	void addChild(NetworkTreeItem item) {
		children.add(item);
		childCount++;
	}

	/**
	 * Builds a new list each call holding only children whose entry is a BookEntry, in insertion
	 * order; the cast holds because addChild only accepts NetworkTreeItem.
	 */
	List getBookChildren() {
		final List books = new ArrayList();
		for (Object child : children) {
			final NetworkTreeItem treeItem = (NetworkTreeItem) child;
			if (treeItem.item instanceof BookEntry) {
				books.add(treeItem);
			}
		}
		return books;
	}

	boolean isCatalog() {
		return source.hasMoreContent();
	}

	void load(Shelf.ShelfVisitor visitor) {
		if (isCatalog()) {
			try {
				visitor.visitCatalog(source.getFullCatalog());
			} catch (IllegalArgumentException e) {
				visitor.showError(StringIds.stringUpperN1);
			}
		}
	}

	String getKey() {
		if (isCatalog()) {
			// try-with-resources closes the fetched catalog once its identifier has been read.
			try (Catalog catalog = source.getFullCatalog()) {
				return "catalog:" + catalog.getIdentifier();
			} catch (IllegalArgumentException ignored) {
				// falls back to the title key
			}
		}
		return "title:" + getTitle();
	}

	@Override
	public void close() {
		source.close();
	}

	String getSubtitle(Context context) {
		// childCount is both the quantity that picks the plural form and the format argument, so 3
		// children select the form for 3 and print 3.
		return context.getResources().getQuantityString(
			ResIds.pluralLowerC,
			childCount,
			Integer.valueOf(childCount)
		);
	}

	String getTitle() {
		return source.getTitle();
	}

	@Override
	void attach(Shelf.ShelfVisitor visitor) {
		// Toggles on every call, so two attaches in a row restore the previous visibility of the
		// children.
		visible = !visible;
		visitor.visitGroup();
	}

	@Override
	int count() {
		return 3;
	}
}
