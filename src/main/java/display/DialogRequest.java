package display;

import android.content.pm.ActivityInfo;

/**
 * The screen orientations the reader can be set to; id is the value passed to
 * Activity.setRequestedOrientation.
 */
public enum DialogRequest {
	system(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED),
	sensor(ActivityInfo.SCREEN_ORIENTATION_SENSOR),
	portrait(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
	landscape(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE),
	reversePortrait(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT),
	reverseLandscape(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);

	public final int id;

	DialogRequest(int id) {
		this.id = id;
	}
}
