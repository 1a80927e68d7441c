/*
 * Static lifecycle hooks that take a Bookshelf.Listener and do nothing with it. onBackPressed
 * returns false, so the back press is never reported as handled.
 */
package org.zenvovel.library.bookshelf;

// Default (no-op) implementations of the Bookshelf.Listener callbacks.
public abstract class BookshelfActions {
	public static void onCreated(Bookshelf.Listener listener) {
	}

	public static void onStarted(Bookshelf.Listener listener) {
	}

	public static void onResumed(Bookshelf.Listener listener) {
	}

	public static void onPaused(Bookshelf.Listener listener) {
	}

	public static boolean onBackPressed(Bookshelf.Listener listener) {
		return false;
	}

	public static void onStopped(Bookshelf.Listener listener) {
	}

	public static void onDestroyed(Bookshelf.Listener listener) {
	}
}
