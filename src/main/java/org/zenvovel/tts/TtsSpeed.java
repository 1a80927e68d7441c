/*
 * Converts a speed setting, created with 0, 400 and 100 under audio/speed, to a playback rate that
 * doubles every 75 steps: 100 gives 1.0, 175 gives 2.0 and 25 gives 0.5.
 */
package org.zenvovel.tts;

import settings.ClampedIntSetting;
import settings.ContentConfigStore;

import android.content.Context;

abstract class TtsSpeed {
	static float toPlaybackRate(float speed) {
		return (float) Math.pow(2.0D, (speed - 100.0D) / 75.0D);
	}

	static ClampedIntSetting getSpeedPreference(Context context) {
		return ContentConfigStore.getInstance(context)
				.newClampedIntSetting("audio", "speed", 0, 400, 100);
	}
}
