package tts.audio;

import app.zalnemex.R;

public abstract class LayoutResIds {
	/**
	 * The field is static and not final, so it can be reassigned at runtime.
	 */
	public static int layoutId = 2130903061;
	/** Compact notification of the reading aloud on e-ink themes below API 24. */
	public static int compactNotification = R.layout.tts_notification_compact;
	/** Expanded form of the same notification. */
	public static int expandedNotification = R.layout.tts_notification_expanded;
}
