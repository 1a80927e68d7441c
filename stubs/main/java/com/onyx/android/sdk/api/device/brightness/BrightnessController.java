/*
 * Stand-in for the Onyx BOOX SDK class
 * com.onyx.android.sdk.api.device.brightness.BrightnessController (finds the light provider of a
 * light type), which is not published where the build can fetch it. Only the member that
 * org.zenvovel.eink.BooxUtil, BooxDisplayControl and BooxFrontLight call. Off a BOOX device no light
 * type has a provider, so it gives null.
 */
package com.onyx.android.sdk.api.device.brightness;

import android.content.Context;

public final class BrightnessController {
	private BrightnessController() {
	}

	public static BaseBrightnessProvider getBrightnessProvider(Context context, int type) {
		return null;
	}
}
