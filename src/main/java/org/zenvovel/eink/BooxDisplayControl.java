/*
 * Wraps the Onyx BOOX SDK for e-ink animation updates, full-screen refresh and front-light
 * control, converting device brightness scales to and from 0–100 percent. Each entry point except
 * the private helpers first calls ensureSdkReady and catches Throwable, so a missing or failing
 * SDK gives false or -1 plus a log line instead of a crash. Front-light reads and writes try three
 * back ends in order: the provider from BrightnessController, the cold/warm channel pair when
 * hasCTMBrightness is true, then the single brightness range when hasFLBrightness is true. The
 * first back end that reports a usable range wins.
 */
package org.zenvovel.eink;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.onyx.android.sdk.api.device.FrontLightController;
import com.onyx.android.sdk.api.device.brightness.BaseBrightnessProvider;
import com.onyx.android.sdk.api.device.brightness.BrightnessController;
import com.onyx.android.sdk.api.device.epd.EpdController;
import com.onyx.android.sdk.api.device.epd.UpdateMode;
import org.lsposed.hiddenapibypass.HiddenApiBypass;

public abstract class BooxDisplayControl {

	/**
	 * The flag is set before the attempt, so the exemption is requested at most once per process
	 * even if it fails. Synchronization keeps two threads from both running it.
	 */
	static synchronized void ensureSdkReady() {
		if (sdkInitializationAttempted) {
			return;
		}
		sdkInitializationAttempted = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			try {
				// Lift hidden API restrictions so the BOOX system classes can be reached.
				HiddenApiBypass.addHiddenApiExemptions("");
			} catch (Throwable failure) {
				Log.w(TAG, "Cannot enable access to BOOX device APIs", failure);
			}
		}
	}

	/**
	 * Returns true only when this call switched animation update on. If the system is already in
	 * fast mode, that mode is left as it is and false is returned.
	 */
	static boolean enableAnimationUpdate() {
		try {
			ensureSdkReady();
			if (EpdController.inSystemFastMode()) {
				Log.d(TAG, "Using BOOX SDK: existing fast update mode left unchanged");
				return false;
			}
			EpdController.enterAnimationUpdate(true);
			Log.d(TAG, "Using BOOX SDK: animation update enabled");
			return true;
		} catch (Throwable failure) {
			Log.w(TAG, "BOOX SDK animation update is unavailable", failure);
			return false;
		}
	}

	static void disableAnimationUpdate() {
		try {
			ensureSdkReady();
			EpdController.exitAnimationUpdate(true);
			Log.d(TAG, "Using BOOX SDK: animation update disabled");
		} catch (Throwable failure) {
			Log.w(TAG, "Cannot disable BOOX SDK animation update", failure);
		}
	}

	/**
	 * Uses the first and last array elements as the range bounds and returns null for a missing or
	 * empty range. Example: range 0..255 and a config value of 128 give round(100 * 128 / 255) =
	 * 50.
	 */
	private static Integer readBrightnessPercent(Context context,boolean warmChannel) {
		final Integer[] range = warmChannel
			? FrontLightController.getWarmLightValues(context)
			: FrontLightController.getColdLightValues(context);
		if (range == null || range.length < 2 || range[0] == null
			|| range[range.length - 1] == null) {
			return null;
		}
		final int minimum = range[0];
		final int maximum = range[range.length - 1];
		if (maximum <= minimum) {
			return null;
		}
		final int current = Math.max(minimum,
			warmChannel ? FrontLightController.getWarmLightConfigValue(context) : FrontLightController.getColdLightConfigValue(context));
		final int clampedCurrent = Math.min(maximum, current);
		return (int)Math.round(100.0 * (clampedCurrent - minimum) / (maximum - minimum));
	}

	public static int getFrontLightLevel(Context context) {
		try {
			ensureSdkReady();
			// A provider with a positive maximum takes precedence. Example: value 60 with maximum
			// 120 gives 50.
			BaseBrightnessProvider el27 = BrightnessController.getBrightnessProvider(context, 7);
			if (el27 != null) {
				Integer current = el27.getValue();
				int maximum = el27.getMaxValue();
				if (current != null && maximum > 0) {
					int clamped = Math.min(maximum, Math.max(0, current));
					return (int)Math.round(100.0 * clamped / maximum);
				}
			}
			// With two channels, the reported level is the brighter channel's percent.
			if (FrontLightController.hasCTMBrightness(context)) {
				Integer cool = readBrightnessPercent(context, false);
				Integer warm = readBrightnessPercent(context, true);
				if (cool != null && warm != null) {
					return Math.max(cool, warm);
				}
			}
			if (FrontLightController.hasFLBrightness(context)) {
				int minimum = FrontLightController.getBrightnessMinimum(context);
				int maximum = FrontLightController.getBrightnessMaximum(context);
				if (maximum > minimum) {
					int clamped = Math.min(maximum,
						Math.max(minimum, FrontLightController.getBrightness(context)));
					return (int)Math.round(100.0 * (clamped - minimum) / (maximum - minimum));
				}
			}
		} catch (Throwable failure) {
			Log.w(TAG, "Cannot read BOOX front-light level", failure);
		}
		// -1 means no back end gave a usable reading.
		return -1;
	}

	static boolean requestFullRefresh(View view) {
		if (view == null) {
			return false;
		}
		try {
			ensureSdkReady();
			// GC mode is applied to the whole root view, not only the given view.
			EpdController.invalidate(view.getRootView(), UpdateMode.GC);
			Log.d(TAG, "Using BOOX SDK: full refresh requested");
			return true;
		} catch (Throwable failure) {
			Log.w(TAG, "BOOX SDK full refresh is unavailable", failure);
			return false;
		}
	}

	/**
	 * Unlike the read path, this accepts maximum equal to minimum, in which case every percent
	 * maps to the minimum. Example: range 0..255 at 50% gives 0 + round(127.5) = 128.
	 */
	private static boolean setLightLevelInRange(Context context,int percent,boolean warmChannel) {
		final Integer[] range = warmChannel
			? FrontLightController.getWarmLightValues(context)
			: FrontLightController.getColdLightValues(context);
		if (range == null || range.length < 2 || range[0] == null
			|| range[range.length - 1] == null) {
			return false;
		}
		final int minimum = range[0];
		final int maximum = range[range.length - 1];
		if (maximum < minimum) {
			return false;
		}
		final int clampedPercent = Math.min(100, Math.max(0, percent));
		final int targetLevel = minimum + (int)Math.round(
			clampedPercent / 100.0 * (maximum - minimum));
		return warmChannel
			? FrontLightController.setWarmLightDeviceValue(context, targetLevel)
			: FrontLightController.setColdLightDeviceValue(context, targetLevel);
	}

	public static boolean setFrontLightLevel(Context context,int percent) {
		final int clampedPercent = Math.min(100, Math.max(0, percent));
		try {
			ensureSdkReady();
			BaseBrightnessProvider el27 = BrightnessController.getBrightnessProvider(context, 7);
			if (el27 != null) {
				int maximum = el27.getMaxValue();
				if (maximum > 0) {
					return el27.setValue((int)Math.round(clampedPercent / 100.0 * maximum));
				}
			}
			if (FrontLightController.hasCTMBrightness(context)) {
				Integer cool = readBrightnessPercent(context, false);
				Integer warm = readBrightnessPercent(context, true);
				if (cool != null && warm != null) {
					// Scales both channels so their ratio is kept and the brighter one lands on
					// the requested percent. Example: cool 80, warm 40, request 50 gives cool 50
					// and warm 25. When both are 0, each channel gets the requested percent.
					int reference = Math.max(cool, warm);
					int coolPercent = clampedPercent;
					int warmPercent = clampedPercent;
					if (reference > 0) {
						coolPercent = (int)Math.round(
							cool * (double)clampedPercent / reference);
						warmPercent = (int)Math.round(
							warm * (double)clampedPercent / reference);
					}
					boolean coolApplied =
						setLightLevelInRange(context, coolPercent, false);
					boolean warmApplied =
						setLightLevelInRange(context, warmPercent, true);
					// Both channels have already been written; the result is true only if both
					// writes succeeded.
					return coolApplied & warmApplied;
				}
			}
			if (FrontLightController.hasFLBrightness(context)) {
				int minimum = FrontLightController.getBrightnessMinimum(context);
				int maximum = FrontLightController.getBrightnessMaximum(context);
				if (maximum >= minimum) {
					// Example: range 10..110 at 30% sets 10 + 30 = 40.
					return FrontLightController.setBrightness(context, minimum
						+ (int)Math.round(clampedPercent / 100.0
						* (maximum - minimum)));
				}
			}
		} catch (Throwable failure) {
			Log.w(TAG, "Cannot set BOOX front-light level", failure);
		}
		return false;
	}

	private static final String TAG = "FBReader.EInk";

	private static boolean sdkInitializationAttempted;
}
