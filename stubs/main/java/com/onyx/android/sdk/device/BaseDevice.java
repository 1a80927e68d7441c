/*
 * Stand-in for the Onyx BOOX SDK class com.onyx.android.sdk.device.BaseDevice (the device object
 * that Device.currentDevice gives), which is not published where the build can fetch it. Only the
 * members that org.zenvovel.eink.BooxUtil and BooxFrontLight call. Off a BOOX device
 * Device.currentDevice gives none, so nothing here is ever created.
 */
package com.onyx.android.sdk.device;

import android.content.Context;

public abstract class BaseDevice {
	/** Whether the device uses the newer light provider types. */
	public abstract boolean isNewModel();

	public abstract boolean isLightOn(Context context, int lightType);

	public abstract void turnOff(int lightType);
}
