package media;

import android.widget.MediaController;

/**
 * The video player's playback controls: their bar gets the app's monochrome styling.
 */
public abstract class MediaControls {
	public static void attachControls(MediaController controller) {
		display.MediaControls.applyMonochromeToTree(controller);
	}
}
