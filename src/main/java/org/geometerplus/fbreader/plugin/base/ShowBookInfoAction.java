package org.geometerplus.fbreader.plugin.base;

import org.zenvovel.book.Book;

import navpanel.ReaderAction;

/**
 * Opens the bookmarks screen for the current book, passing null as the second argument. Does
 * nothing without a view or book.
 */
class ShowBookInfoAction extends ReaderAction {
	protected ShowBookInfoAction(PluginActivity baseActivity) {
		super(baseActivity);
	}

	@Override
	public boolean isEnabled() {
		final PluginView pluginView = ((PluginActivity) activity).getReaderView();
		return pluginView != null && pluginView.getBook() != null;
	}

	@Override
	protected void perform(Object... params) {
		final PluginView pluginView = ((PluginActivity) activity).getReaderView();
		final Book book = pluginView != null ? pluginView.getBook() : null;
		if (book == null) {
			return;
		}
		((PluginActivity) activity).openBookmarks(book, null);
	}
}
