/*
 * Returns a new PlaybackParams with default settings on every call.
 */
package tts.audio;

import android.media.PlaybackParams;

public abstract class PlaybackParamsFactory {
	public static PlaybackParams createPlaybackParams() {
		return new PlaybackParams();
	}
}
