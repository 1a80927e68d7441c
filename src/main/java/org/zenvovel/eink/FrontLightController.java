/*
 * Defines the controller API. create returns a WakeLockSleepGuard only for one DeviceModel value
 * and only when the guard allows itself; otherwise it returns null.
 */
package org.zenvovel.eink;

import device.DeviceModel;

import android.content.Context;

@SuppressWarnings("SpellCheckingInspection")
public abstract class FrontLightController {
	public abstract void setEnabled(boolean enabled);
	public abstract void setForeground(boolean foreground);
	public abstract void release();

	public static FrontLightController create(Context context, Runnable onWake) {
		return DeviceModel.current() == DeviceModel.BIGME_OTHER
			? WakeLockSleepGuard.createIfAllowed(context, onWake) : null;
	}
}
