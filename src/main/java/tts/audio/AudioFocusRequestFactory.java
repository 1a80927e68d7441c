/*
 * Returns a new AudioFocusRequest.Builder for the given focus gain; requires API 26.
 */
package tts.audio;

import android.media.AudioFocusRequest;

public abstract class AudioFocusRequestFactory {
	public static AudioFocusRequest.Builder createFocusRequestBuilder(int focusGain) {
		return new AudioFocusRequest.Builder(focusGain);
	}
}
