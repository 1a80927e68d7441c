package org.geometerplus.fbreader.plugin.base;

import org.zenvovel.book.Book;

import app.actions.Action;

/**
 * Opens the book information screen for the current book through the registered "bookInfo"
 * action. Does nothing without a view or book.
 */
class ShowBookInfoAction extends Action {
	protected ShowBookInfoAction(BasePluginActivity baseActivity) {
		super(baseActivity);
	}

	@Override
	public boolean isEnabled() {
		final PluginView pluginView = ((BasePluginActivity) owner).getReaderView();
		return pluginView != null && pluginView.getBook() != null;
	}

	@Override
	protected void run(Object... params) {
		final PluginView pluginView = ((BasePluginActivity) owner).getReaderView();
		final Book book = pluginView != null ? pluginView.getBook() : null;
		if (book == null) {
			return;
		}
		owner.actionRegistry.run("bookInfo");
	}
}
