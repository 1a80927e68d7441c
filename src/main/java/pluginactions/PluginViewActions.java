package pluginactions;

import org.zenvovel.widget.PageView;

/**
 * Redraw steps for the page view of a PDF or DjVu book after it jumped to another place: reset
 * drops the page images drawn for the old place, repaint draws the page again.
 */
public final class PluginViewActions {
	private PluginViewActions() {
	}

	public static void reset(PageView view) {
		view.clearBitmapCache();
	}

	public static void repaint(PageView view) {
		view.invalidateView();
	}
}
