package org.geometerplus.fbreader.plugin.base;

import android.content.Intent;

import org.zenvovel.book.Book;
import org.zenvovel.book.BookIntents;

import app.actions.Action;
import routes.ActivityRoute;

/**
 * Opens the book information screen for the current book. Does nothing without a view or book.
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
		final Intent intent = ActivityRoute.BOOK_INFO.createIntent(owner);
		BookIntents.putBookInIntent(intent, book);
		intent.putExtra("fbreader.from.reading.mode", true);
		owner.startActivity(intent);
	}
}
