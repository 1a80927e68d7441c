package org.zenvovel.library.bookshelf;

/**
 * The library screen as its parts see it: each part can follow the screen's lifecycle through a
 * Listener, whose hooks do nothing unless the part overrides them (see BookshelfActions).
 */
public final class Bookshelf {
	private Bookshelf() {
	}

	public interface Listener {
		default void onCreated() {
			BookshelfActions.onCreated(this);
		}

		default void onStarted() {
			BookshelfActions.onStarted(this);
		}

		default void onResumed() {
			BookshelfActions.onResumed(this);
		}

		default void onPaused() {
			BookshelfActions.onPaused(this);
		}

		/** True when the part consumed the back press. */
		default boolean onBackPressed() {
			return BookshelfActions.onBackPressed(this);
		}

		default void onStopped() {
			BookshelfActions.onStopped(this);
		}

		default void onDestroyed() {
			BookshelfActions.onDestroyed(this);
		}
	}
}
