package tracking;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.reader.ui.BookmarkStore;
import app.reader.ui.ReaderView;
import app.ui.popup.PopupHelper;
import app.zalnemex.R;

/**
 * Follows the reader's place in the book: after a page turn the new position is handed to the
 * book's store, and while no selection is shown its popup is kept hidden. Task runs a text search
 * of the open book off the UI thread and reports on the UI thread whether anything was found.
 */
public final class Tracking {
	private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	private Tracking() {
	}

	public static void start(ReaderView view) {
		final BookmarkStore store = view.getOpenedBookState();
		if (store != null) {
			store.selectRange(view.getSlotPosition(ReaderView.PageSlot.main));
		}
	}

	public static void stop(ReaderView view) {
		PopupHelper.hidePopup(view);
	}

	/**
	 * Searches the open book for a pattern. The result is a Boolean: whether any match was found.
	 */
	public abstract static class Task {
		protected final ReaderView view;
		protected final String pattern;

		protected Task(ReaderView view, String pattern) {
			this.view = view;
			this.pattern = pattern;
		}

		public final void execute() {
			EXECUTOR.execute(() -> {
				final Object result = doInBackground();
				MAIN.post(() -> onPostExecute(result));
			});
		}

		protected Object doInBackground() {
			return pattern != null && view.findTextPosition(pattern) > 0;
		}

		protected void onPostExecute(Object result) {
			finish((Boolean) result);
		}

		/**
		 * Shows the matches from the first one at or after the page's start, or a message when
		 * there are none.
		 */
		protected void finish(Boolean found) {
			if (found != null && found) {
				if (view.activeView.gotoSearchResultFromPageStart()) {
					start(view);
				}
				view.invalidateView();
			} else {
				view.showMessage(view.getContext().getString(R.string.text_not_found));
			}
		}
	}
}
