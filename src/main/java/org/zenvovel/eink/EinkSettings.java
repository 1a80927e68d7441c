/*
 * Provides one process-wide set of persisted boolean e-ink options, created on the first
 * getInstance call. The constructor guesses whether the screen is e-ink from the device model,
 * then from a display refresh rate below 20, then from a system feature flag. That guess is used
 * only as the default of the eInkScreen setting.
 */
package org.zenvovel.eink;

import android.content.Context;
import android.view.WindowManager;

import settings.BooleanSetting;
import settings.ContentConfigStore;
import device.DeviceModel;

public class EinkSettings {

	private static volatile EinkSettings instance;

	public final BooleanSetting eInkScreen;
	public final BooleanSetting grayscaleImages;
	public final BooleanSetting textClarity;
	/** Whether the system status bar stays shown over the reader. */
	public final BooleanSetting statusBarShown;
	private EinkSettings(Context context) {
		ContentConfigStore config = ContentConfigStore.getInstance(context);
		DeviceModel.ScreenType screenType = DeviceModel.current().screenType();
		boolean screenIsEInk =
			screenType == DeviceModel.ScreenType.EINK || screenType == DeviceModel.ScreenType.EINK_COLOR;

		// Each probe runs only if the earlier ones found no e-ink; any failure is ignored and
		// leaves the guess unchanged.
		if (!screenIsEInk) {
			try {
				WindowManager cachedManager = (WindowManager) context.getApplicationContext()
					.getSystemService(Context.WINDOW_SERVICE);
				if (cachedManager.getDefaultDisplay().getRefreshRate() < 20) {
					screenIsEInk = true;
				}
			} catch (Throwable ignored) {
			}
		}
		if (!screenIsEInk) {
			try {
				screenIsEInk = context.getPackageManager()
					.hasSystemFeature("android.software.eink");
			} catch (Throwable ignored) {
			}
		}

		// Defaults to whether the screen was detected as e-ink.
		eInkScreen = config.newBooleanSetting(
			"EInk",
			"screenIsEInk",
			screenIsEInk);

		grayscaleImages = config.newBooleanSetting(
			"EInk",
			"grayscaleImages",
			false);

		textClarity = config.newBooleanSetting(
			"EInk",
			"muditaTextClarity",
			false);

		statusBarShown = config.newBooleanSetting(
			"EInk",
			"statusBarShown",
			false);
	}

	/**
	 * The first caller's context builds the instance; contexts passed later are ignored.
	 */
	public static EinkSettings getInstance(Context context) {
		if (instance == null) {
			instance = new EinkSettings(context);
		}
		return instance;
	}

	public boolean isEInkReady() {
		return eInkScreen.isEnabled() && grayscaleImages.isEnabled();
	}
}
