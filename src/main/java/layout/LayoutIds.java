package layout;

import app.zalnemex.R;

/**
 * View ids of the reader activity's layout that panels are placed against.
 */
public final class LayoutIds {
	public static int bottomBar = R.id.bottom_area;
}
