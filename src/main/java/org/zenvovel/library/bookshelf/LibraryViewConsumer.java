/*
 * BiConsumer that casts its two arguments to a View and a LibraryActivity.ViewState and passes
 * them to the activity's static binder.
 */
package org.zenvovel.library.bookshelf;

import android.view.View;

import java.util.function.BiConsumer;

public final class LibraryViewConsumer implements BiConsumer {
	public final LibraryActivity activity;

	public LibraryViewConsumer(LibraryActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void accept(Object view, Object state) {
		LibraryActivity.bindViewStateStatic(activity, (View) view, (LibraryActivity.ViewState) state);
	}

}
