/*
 * Abstract wake-lock control whose factory returns an implementation for one device model only,
 * and null otherwise, including when that implementation cannot be created.
 */
package org.zenvovel.eink;

import android.content.Context;

import device.DeviceModel;

public abstract class SleepPreventer {

	public abstract void release();

	public abstract void setEnabled(boolean enabled);

	public abstract void setForeground(boolean foreground);

	public static SleepPreventer create(Context context, Runnable safeCallback) {
		if (DeviceModel.current() == DeviceModel.BIGME_OTHER) {
			return BigmeSleepPreventer.create2(context, safeCallback);
		}
		return null;
	}
}
