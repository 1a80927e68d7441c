/*
 * Stand-in for the Onyx BOOX SDK class com.onyx.android.sdk.api.device.epd.EpdController (e-paper
 * refresh and animation update), which is not published where the build can fetch it. Only the
 * members that org.zenvovel.eink.BooxUtil and BooxDisplayControl call; member names follow the SDK
 * as far as known (unverified). Off a BOOX device there is no e-paper controller: no fast mode is
 * active, and the calls that would drive the panel throw UnsupportedOperationException, which the
 * callers report as "unavailable".
 */
package com.onyx.android.sdk.api.device.epd;

import android.view.View;

public final class EpdController {
	private EpdController() {
	}

	public static boolean inSystemFastMode() {
		return false;
	}

	public static void enterAnimationUpdate(boolean clear) {
		throw new UnsupportedOperationException("No BOOX e-paper controller on this device");
	}

	public static void exitAnimationUpdate(boolean clear) {
		throw new UnsupportedOperationException("No BOOX e-paper controller on this device");
	}

	public static void invalidate(View view, UpdateMode mode) {
		throw new UnsupportedOperationException("No BOOX e-paper controller on this device");
	}
}
