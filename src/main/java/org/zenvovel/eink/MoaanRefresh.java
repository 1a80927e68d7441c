/*
 * Switches Moaan e-ink devices into mode "15" for animations and back again, using
 * android.os.EinkManager through reflection. The methods are looked up once when the class loads;
 * isAvailable is false if either is missing. beginAnimation reads the current mode from the "eink"
 * system service, switches modes when needed and returns the service and previous mode for
 * endAnimation to restore. Failures are logged and give null or no change.
 */
package org.zenvovel.eink;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

abstract class MoaanRefresh {
	private static final String TAG = "FBReader.EInk";

	private static final Method getModeMethod;
	private static final Method setModeMethod;

	static {
		// Any lookup failure leaves both methods null, which isAvailable reports as unavailable.
		Method getter = null;
		Method setter = null;
		try {
			final Class<?> einkManagerClass = Class.forName("android.os.EinkManager");
			getter = einkManagerClass.getMethod("getMode");
			setter = einkManagerClass.getMethod("setMode", String.class);
		} catch (Throwable ignore) {
		}
		getModeMethod = getter;
		setModeMethod = setter;
	}

	static final class RefreshState {
		final Object service;
		final String previousMode;

		RefreshState(Object service, String previousMode) {
			this.service = service;
			this.previousMode = previousMode;
		}
	}

	static boolean isAvailable() {
		return getModeMethod != null && setModeMethod != null;
	}

	static RefreshState beginAnimation(Context context) {
		if (!isAvailable()) {
			Log.w(TAG, "Moaan e-ink SDK is unavailable");
			return null;
		}

		try {
			final Object service = context.getSystemService("eink");
			if (service == null) {
				Log.w(TAG, "Moaan e-ink service is unavailable");
				return null;
			}
			final String previousMode = (String) getModeMethod.invoke(service);
			if (previousMode == null) {
				Log.w(TAG, "Moaan e-ink mode is unavailable");
				return null;
			}
			// When the device is already in "15" the call is skipped, and endAnimation then has
			// nothing to restore.
			if (!"15".equals(previousMode)) {
				// Mode "15" is the DU4 animation mode.
				setModeMethod.invoke(service, "15");
			}
			Log.d(TAG, "Using Moaan e-ink SDK: DU4 animation mode enabled (previous: " +
					previousMode + ")");
			return new RefreshState(service, previousMode);
		} catch (Throwable e) {
			Log.w(TAG, "Moaan e-ink SDK animation update is unavailable", e);
			return null;
		}
	}

	static void endAnimation(RefreshState state) {
		// A previous mode of "15" means beginAnimation changed nothing, so there is nothing to
		// undo.
		if (state.previousMode == null || "15".equals(state.previousMode)) {
			return;
		}
		try {
			setModeMethod.invoke(state.service, state.previousMode);
			Log.d(TAG, "Using Moaan e-ink SDK: restored mode " + state.previousMode);
		} catch (Throwable e) {
			Log.w(TAG, "Cannot finish Moaan e-ink SDK animation update", e);
		}
	}
}
