/*
 * Base for shelf loaders that start loading into a host, report an item count and release
 * resources on close; refresh and load-more are allowed by default.
 */
package org.zenvovel.library.bookshelf;

abstract class BookshelfLoader implements AutoCloseable {

	abstract void startLoading(CatalogShelfAdapter.Host host);

	abstract int getItemCount();

	boolean canRefresh() {
		return true;
	}

	boolean canLoadMore() {
		return true;
	}

	@Override
	public abstract void close();
}
