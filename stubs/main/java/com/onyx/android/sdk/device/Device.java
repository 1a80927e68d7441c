/*
 * Stand-in for the Onyx BOOX SDK class com.onyx.android.sdk.device.Device (gives the current BOOX
 * device object), which is not published where the build can fetch it. Only the member that
 * org.zenvovel.eink.BooxUtil and BooxFrontLight call. Off a BOOX device there is no device object:
 * currentDevice throws UnsupportedOperationException, which the callers treat as the SDK being
 * unavailable.
 */
package com.onyx.android.sdk.device;

public final class Device {
	private Device() {
	}

	public static BaseDevice currentDevice() {
		throw new UnsupportedOperationException("Not a BOOX device");
	}
}
