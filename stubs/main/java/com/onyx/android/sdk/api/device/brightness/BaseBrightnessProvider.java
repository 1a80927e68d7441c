/*
 * Stand-in for the Onyx BOOX SDK class
 * com.onyx.android.sdk.api.device.brightness.BaseBrightnessProvider (one light channel: its
 * level, range and light type), which is not published where the build can fetch it. Only the
 * members that org.zenvovel.eink.BooxUtil, BooxDisplayControl and BooxFrontLight call. Off a BOOX
 * device BrightnessController gives no provider, so nothing here is ever created.
 */
package com.onyx.android.sdk.api.device.brightness;

public abstract class BaseBrightnessProvider {
	/** The light type this provider drives, as BaseDevice.isLightOn and turnOff take it. */
	public abstract int getKey();

	/** The current level, or null when it cannot be read. */
	public abstract Integer getValue();

	public abstract int getMaxValue();

	/** Gives whether the level was written. */
	public abstract boolean setValue(int value);
}
