package app.navpanel;

import app.zalnemex.R;

/**
 * String resource ids of the tap-zone action names (ui.tapzone.TapAction).
 */
public final class StringIds {
	public static int actionNone = R.string.action_none;
	public static int actionToggleBars = R.string.action_toggle_bars;
	public static int actionNextPage = R.string.action_next_page;
	public static int actionPreviousPage = R.string.action_previous_page;

	private StringIds() {
	}
}
