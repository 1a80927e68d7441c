/*
 * Looks up a platform settings singleton and two int-taking methods by reflection once, in the
 * static initializer, and keeps whatever resolves. Each lookup failure is swallowed and leaves its
 * field null. applyLightMode needs the instance and the first method. isLightOn needs the instance
 * and either method, and reports false on any failure instead of throwing.
 */
package org.zenvovel.eink;

import java.lang.reflect.Method;

abstract class ViwoodsFrontLight {

	private static final Object settingInstance;

	private static final Method realEpdModeMethod;

	private static final Method pictureModeMethod;

	static {
		Object instance = null;
		Method realEpdMode = null;
		Method pictureMode = null;
		try {
			Class<?> settingClass = Class.forName("android.os.enote.ENoteSetting");
			Object candidate = settingClass.getMethod("getInstance").invoke(null);
			if (candidate != null) {
				instance = candidate;
				try {
					realEpdMode = settingClass.getMethod(
						"setCurrRealEpdMode", int.class);
				} catch (Throwable ignored) {
				}
				try {
					pictureMode = settingClass.getMethod(
						"setPictureMode", int.class);
				} catch (Throwable ignored) {
				}
			}
		} catch (Throwable ignored) {
		}
		settingInstance = instance;
		realEpdModeMethod = realEpdMode;
		pictureModeMethod = pictureMode;
	}

	static boolean applyLightMode() {
		if (!isSupported()) {
			return false;
		}
		try {
			realEpdModeMethod.invoke(settingInstance, 4);
			return true;
		} catch (Throwable ignored) {
			return false;
		}
	}

	static boolean isLightOn() {
		if (!isAvailable()) {
			return false;
		}
		try {
			Method modeMethod = pictureModeMethod != null ? pictureModeMethod : realEpdModeMethod;
			Object value = modeMethod.invoke(settingInstance, 17);
			// A result that is not a Boolean, including null from a void method, counts as on;
			// only Boolean false counts as off.
			return !(value instanceof Boolean) || (Boolean) value;
		} catch (Throwable ignored) {
			return false;
		}
	}

	static boolean isSupported() {
		return settingInstance != null && realEpdModeMethod != null;
	}

	static boolean isAvailable() {
		return settingInstance != null && (pictureModeMethod != null || realEpdModeMethod != null);
	}
}
