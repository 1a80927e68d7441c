/*
 * On a headset unplug (state extra 0), if pause-on-disconnect is enabled, broadcasts control code
 * 3 so the service pauses playback.
 */
package org.zenvovel.tts;

import settings.TtsSettings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HeadsetPlugReceiver extends BroadcastReceiver {

	private boolean skipFirstEvent = true;

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		if (!action.equals(Intent.ACTION_HEADSET_PLUG)) {
			return;
		}
		// ACTION_HEADSET_PLUG is sticky, so registering replays the current plug state at once.
		// Dropping each instance's first event avoids acting on that replay.
		if (skipFirstEvent) {
			skipFirstEvent = false;
			return;
		}

		int state = intent.getIntExtra("state", 0);

		if (state != 0) {
			return;
		}
		if (!TtsSettings.get(context).pauseOnDisconnect.get()) {
			return;
		}
		Intent controlIntent = new Intent("serviceControlAction");
		// 3: pause playback
		controlIntent.putExtra("serviceControlCode", 3);
		context.sendBroadcast(controlIntent);
	}
}
