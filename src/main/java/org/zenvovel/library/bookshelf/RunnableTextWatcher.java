/*
 * Calls the given runnable synchronously on every onTextChanged, whatever changed; the before and
 * after callbacks do nothing.
 */
package org.zenvovel.library.bookshelf;

import android.text.Editable;
import android.text.TextWatcher;

class RunnableTextWatcher implements TextWatcher {
	final LibraryActivity activity;
	final Runnable runnable;
	RunnableTextWatcher(LibraryActivity activity, Runnable runnable) {
		this.activity = activity;
		this.runnable = runnable;
	}
	@Override
	public void beforeTextChanged(CharSequence text, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence text, int start, int before, int count) {
		runnable.run();
	}

	@Override
	public void afterTextChanged(Editable editable) {
	}
}
