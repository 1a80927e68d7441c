package reader;

import textwidget.BaseWidget;

/**
 * Touch rules of the text widget.
 */
public final class TouchUtils {
	private TouchUtils() {
	}

	/**
	 * A long press selects text only over an open book and while no panel covers the page.
	 */
	public static boolean isLongPressEnabled(BaseWidget widget) {
		return widget.getBook() != null && !widget.isPanelOpen();
	}
}
