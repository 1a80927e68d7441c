/*
 * Opens the bookmark list for the book shown in the reader view, and is enabled only while a view
 * with a loaded book exists.
 */
package org.geometerplus.fbreader.plugin.base;

import app.actions.Action;

import org.zenvovel.book.Book;

class ShowBookmarksAction extends Action
{
	protected ShowBookmarksAction(BasePluginActivity activity)
	{
		super(activity);
	}

	@Override
	public boolean canRun()
	{
		PluginView view = ((BasePluginActivity) owner).getReaderView();
		return view != null && view.getBook() != null;
	}

	@Override
	protected void run(Object... params)
	{
		// Rechecks the view and book because they can change after canRun; the book is passed with
		// null as the second argument.
		final PluginView view = ((BasePluginActivity) owner).getReaderView();
		final Book book = view != null ? view.getBook() : null;

		if (book == null)
		{
			return;
		}

		((BasePluginActivity) owner).openBookmarks(book, null);
	}
}
