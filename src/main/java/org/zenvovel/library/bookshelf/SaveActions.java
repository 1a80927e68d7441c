package org.zenvovel.library.bookshelf;

/** Decides whether the save item of a catalog entry's menu saves the book or removes it. */
final class SaveActions {
	private SaveActions() {
	}

	/**
	 * The entry is saved when it offers the remove action, or when the catalog being browsed is the
	 * saved-books catalog the entry links to.
	 */
	static boolean isRemoveAction(boolean hasRemoveAction, String savedCatalog, String currentCatalogId) {
		return hasRemoveAction || (savedCatalog != null && savedCatalog.equals(currentCatalogId));
	}
}
