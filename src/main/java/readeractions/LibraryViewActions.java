package readeractions;

import org.zenvovel.widget.PageView;

/**
 * Redraw steps for the text reader view after it jumped to another place: reset drops the page
 * images drawn for the old place, repaint draws the page again.
 */
public final class LibraryViewActions {
	private LibraryViewActions() {
	}

	public static void reset(PageView view) {
		view.clearBitmapCache();
	}

	public static void repaint(PageView view) {
		view.invalidateView();
	}
}
