package resources;

import app.zalnemex.R;

/**
 * View ids of the text reader's layout.
 */
public final class ReaderIds {
	public static int readAloudPanel = R.id.read_aloud_panel;
}
