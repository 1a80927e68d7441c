/*
 * Resolves, once and by reflection, a settings singleton and its two int setters, then offers
 * calls through them that report failure as false instead of throwing. Any missing class, method
 * or instance leaves its field null, and the has* checks test for that before each call.
 */
package org.zenvovel.eink;

import java.lang.reflect.Method;

@SuppressWarnings("ALL")
abstract class EnoteSettingBridge {
	private static final Object settingInstance;
	private static final Method realEpdModeMethod;
	private static final Method pictureModeMethod;

	static {
		Object instance = null;
		Method realEpdMethod = null;
		Method pictureMethod = null;
		try {
			final Class<?> settingClass = Class.forName("android.os.enote.ENoteSetting");
			instance = settingClass.getMethod("getInstance").invoke(null);
			if (instance != null) {
				try {
					realEpdMethod = settingClass.getMethod("setCurrRealEpdMode", int.class);
				} catch (Throwable ignored) {
				}
				try {
					pictureMethod = settingClass.getMethod("setPictureMode", int.class);
				} catch (Throwable ignored) {
				}
			}
		} catch (Throwable ignored) {
		}
		settingInstance = instance;
		realEpdModeMethod = realEpdMethod;
		pictureModeMethod = pictureMethod;
	}

	static boolean enableFastMode() {
		if (!hasFastModeMethod()) {
			return false;
		}
		try {
			// Returns true whenever the call did not throw; the return value is ignored.
			realEpdModeMethod.invoke(settingInstance, 4);
			return true;
		} catch (Throwable ignored) {
			return false;
		}
	}

	static boolean queryStatus() {
		if (!hasAnyModeMethod()) {
			return false;
		}
		try {
			// Prefers the picture-mode method. A void method returns null through reflection,
			// which counts as true below, as does Boolean true.
			final Method query = pictureModeMethod != null ? pictureModeMethod : realEpdModeMethod;
			final Object status = query.invoke(settingInstance, 17);
			return !(status instanceof Boolean) || (Boolean) status;
		} catch (Throwable ignored) {
			return false;
		}
	}

	static boolean hasFastModeMethod() {
		return settingInstance != null && realEpdModeMethod != null;
	}

	static boolean hasAnyModeMethod() {
		return settingInstance != null && (pictureModeMethod != null || realEpdModeMethod != null);
	}
}
