/*
 * Reopens a book on the reader widget the task was built with, off the UI thread;
 * FBReaderTextActivity starts it when an updated book changes encoding.
 */
package org.zenvovel.app;

import tasks.WidgetTask;

import org.zenvovel.app.widget.TextWidgetExt;
import org.zenvovel.book.Book;

class ReopenBookWithEncodingTask extends WidgetTask
{
	final FBReaderTextActivity activity;
	final Book book;

	ReopenBookWithEncodingTask(FBReaderTextActivity activity, TextWidgetExt ext, Book book) {
		super(ext);
		this.activity = activity;
		this.book = book;
	}

	@Override
	protected Void runInBackground() {
		((TextWidgetExt) widget).widgetActions.openBookIfAlive(activity, book, null, true);
		return null;
	}
}
