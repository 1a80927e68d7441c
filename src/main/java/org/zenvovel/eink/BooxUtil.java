/*
 * Static helpers over the BOOX SDK for reading, capturing and setting the front-light level and
 * for switching e-ink refresh modes. The light methods try up to three interfaces in order: the
 * brightness provider fetched with id 7, then the warm/cold CTM lights, then the single FL light.
 * Each entry point calls ensureSdk before touching the SDK. Most failures are logged and reported
 * as null, -1 or false instead of being thrown.
 */
package org.zenvovel.eink;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;

import java.util.function.BooleanSupplier;

import com.onyx.android.sdk.api.device.FrontLightController;
import com.onyx.android.sdk.api.device.brightness.BaseBrightnessProvider;
import com.onyx.android.sdk.api.device.brightness.BrightnessController;
import com.onyx.android.sdk.api.device.epd.EpdController;
import com.onyx.android.sdk.api.device.epd.UpdateMode;
import com.onyx.android.sdk.device.Device;
import org.lsposed.hiddenapibypass.HiddenApiBypass;

public abstract class BooxUtil {
	/**
	 * Set before the exemption call, so a failed attempt is not retried.
	 */
	private static boolean initialized;

	/**
	 * Records the current light state and returns a closure that writes it back and reports
	 * whether the readback matches. It returns null when no interface gives readable values.
	 * Unlike readFrontLightLevel, an out-of-range provider value returns null without trying the
	 * other interfaces.
	 */
	static BooleanSupplier captureBrightness(Context context) {
		try {
			ensureSdk();
			BaseBrightnessProvider brightnessProvider =
				BrightnessController.getBrightnessProvider(context, 7);
			if (
				brightnessProvider != null
					&& brightnessProvider.getMaxValue() > 0
			) {
				Integer original = brightnessProvider.getValue();
				if (
					original == null || original < 0
						|| original > brightnessProvider.getMaxValue()
				) {
					return null;
				}
				var deviceInfo = Device.currentDevice();
				boolean originalWarmth = deviceInfo.isLightOn(
					context,
					brightnessProvider.getKey()
				);
				// Writes the count, turns the channel off only if it was off when captured, then
				// compares both the count and the on flag.
				return () -> {
					brightnessProvider.setValue(original);
					if (!originalWarmth) {
						deviceInfo.turnOff(
							brightnessProvider.getKey()
						);
					}
					return original.equals(brightnessProvider.getValue())
						&& deviceInfo.isLightOn(
							context,
							brightnessProvider.getKey()
						) == originalWarmth;
				};
			}
			// Captures the warm and cold levels and their on flags. The closure restores all four
			// and checks all four.
			if (FrontLightController.hasCTMBrightness(context)) {
				int originalWarmLevel =
					FrontLightController.getWarmLightConfigValue(context);
				int originalWhiteLevel =
					FrontLightController.getColdLightConfigValue(context);
				if (originalWarmLevel < 0 || originalWhiteLevel < 0) {
					return null;
				}
				boolean originalWarmOn =
					FrontLightController.isWarmLightOn(context);
				boolean originalWhiteOn =
					FrontLightController.isColdLightOn(context);
				return () -> {
					FrontLightController.setWarmLightDeviceValue(
						context,
						originalWarmLevel
					);
					FrontLightController.setColdLightDeviceValue(
						context,
						originalWhiteLevel
					);
					if (!originalWarmOn) {
						FrontLightController.closeWarmLight();
					}
					if (!originalWhiteOn) {
						FrontLightController.closeColdLight();
					}
					return FrontLightController.getWarmLightConfigValue(context)
						== originalWarmLevel
						&& FrontLightController.getColdLightConfigValue(context)
							== originalWhiteLevel
						&& FrontLightController.isWarmLightOn(context)
							== originalWarmOn
						&& FrontLightController.isColdLightOn(context)
							== originalWhiteOn;
				};
			}
			// Captures the single light's level and on flag and restores both.
			if (FrontLightController.hasFLBrightness(context)) {
				int originalLevel =
					FrontLightController.getBrightness(context);
				if (originalLevel < 0) {
					return null;
				}
				boolean originalOn =
					FrontLightController.isLightOn(context);
				return () -> {
					FrontLightController.setBrightness(
						context,
						originalLevel
					);
					if (!originalOn) {
						FrontLightController.turnOff(context);
					}
					return FrontLightController.getBrightness(context)
						== originalLevel
						&& FrontLightController.isLightOn(context)
						== originalOn;
				};
			}
			return null;
		} catch (RuntimeException | LinkageError e) {
			Log.w("FBReader.EInk", "Cannot capture BOOX brightness", e);
			return null;
		}
	}

	/**
	 * Synchronized so that concurrent first calls request the exemption only once.
	 */
	static synchronized void ensureSdk() {
		if (initialized) {
			return;
		}
		initialized = true;
		if (Build.VERSION.SDK_INT >= 30) {
			try {
				HiddenApiBypass.addHiddenApiExemptions("");
			} catch (Throwable e) {
				Log.w("FBReader.EInk", "Cannot enable access to BOOX device APIs", e);
			}
		}
	}

	/**
	 * Returns true only when this call entered animation update. It returns false when a system
	 * fast mode is already active, which is left unchanged, or on any error.
	 */
	static boolean enableAnimationUpdate() {
		try {
			ensureSdk();
			if (EpdController.inSystemFastMode()) {
				Log.d("FBReader.EInk", "Using BOOX SDK: existing fast update mode left unchanged");
				return false;
			}
			EpdController.enterAnimationUpdate(true);
			Log.d("FBReader.EInk", "Using BOOX SDK: animation update enabled");
			return true;
		} catch (Throwable e) {
			Log.w("FBReader.EInk", "BOOX SDK animation update is unavailable", e);
			return false;
		}
	}

	static void disableAnimationUpdate() {
		try {
			ensureSdk();
			// Called unconditionally. Failures are logged only.
			EpdController.exitAnimationUpdate(true);
			Log.d("FBReader.EInk", "Using BOOX SDK: animation update disabled");
		} catch (Throwable e) {
			Log.w("FBReader.EInk", "Cannot disable BOOX SDK animation update", e);
		}
	}

	/**
	 * Uses the first and last entries of the value array as the range, clamps the configured level
	 * into it and converts it to a percent. Example: range 0 to 255 and a level of 128 give
	 * round(50.2) = 50. Null when the array is missing, shorter than two or has null ends, or when
	 * max <= min, which avoids dividing by zero.
	 */
	private static Integer getLevelPercent(
		Context context,
		boolean whiteLevel
	) {
		Integer[] range =
			whiteLevel
				? FrontLightController.getColdLightValues(context)
				: FrontLightController.getWarmLightValues(context);
		if (
			range == null
				|| range.length < 2
				|| range[0] == null
				|| range[range.length - 1] == null
		) {
			return null;
		}
		int min = range[0];
		int max = range[range.length - 1];
		if (max <= min) {
			return null;
		}
		int current = whiteLevel
			? FrontLightController.getColdLightConfigValue(context)
			: FrontLightController.getWarmLightConfigValue(context);
		current = Math.min(max, Math.max(min, current));
		return (int) Math.round(100.0 * (current - min) / (max - min));
	}

	/**
	 * Returns 0 to 100, or -1 when no interface gives a usable reading. On the provider path the
	 * value is clamped to [0, max]. Example: 160 of 255 gives round(62.7) = 63. A provider that
	 * returns null falls through to the other interfaces.
	 */
	public static int readFrontLightLevel(Context context) {
		try {
			ensureSdk();
			BaseBrightnessProvider brightnessProvider =
				BrightnessController.getBrightnessProvider(context, 7);
			if (brightnessProvider != null) {
				Integer current = brightnessProvider.getValue();
				int maximum = brightnessProvider.getMaxValue();
				if (current != null && maximum > 0) {
					current = Math.min(
						maximum,
						Math.max(0, current)
					);
					return (int) Math.round(100.0 * current / maximum);
				}
			}
			if (FrontLightController.hasCTMBrightness(context)) {
				Integer warm = getLevelPercent(context, false);
				Integer white = getLevelPercent(context, true);
				if (warm != null && white != null) {
					// Reports the brighter channel. Example: warm 30 and white 70 give 70.
					return Math.max(warm, white);
				}
			}
			if (FrontLightController.hasFLBrightness(context)) {
				int min = FrontLightController.getBrightnessMinimum(context);
				int max = FrontLightController.getBrightnessMaximum(context);
				// max > min is required here to avoid dividing by zero.
				if (max > min) {
					int current = FrontLightController.getBrightness(context);
					current = Math.min(max, Math.max(min, current));
					return (int) Math.round(100.0 * (current - min) / (max - min));
				}
			}
		} catch (Throwable e) {
			Log.w("FBReader.EInk", "Cannot read BOOX front-light level", e);
		}
		return -1;
	}

	/**
	 * Requests a GC-mode update of the whole root view. Returns false for a null view or on any
	 * error.
	 */
	static boolean requestFullRefresh(View view) {
		if (view == null) {
			return false;
		}
		try {
			ensureSdk();
			EpdController.invalidate(
				view.getRootView(),
				UpdateMode.GC
			);
			Log.d("FBReader.EInk", "Using BOOX SDK: full refresh requested");
			return true;
		} catch (Throwable e) {
			Log.w("FBReader.EInk", "BOOX SDK full refresh is unavailable", e);
			return false;
		}
	}

	/**
	 * Maps a percent onto the channel's range. Example: range 0 to 255 at 50 gives 0 +
	 * round(127.5) = 128. Unlike getLevelPercent, max == min is accepted here and always writes
	 * min.
	 */
	private static boolean writeLevel(
		Context context,
		int percent,
		boolean whiteLevel
	) {
		Integer[] range =
			whiteLevel
				? FrontLightController.getColdLightValues(context)
				: FrontLightController.getWarmLightValues(context);
		if (
			range == null
				|| range.length < 2
				|| range[0] == null
				|| range[range.length - 1] == null
		) {
			return false;
		}
		int min = range[0];
		int max = range[range.length - 1];
		if (max < min) {
			return false;
		}
		int clamped = Math.min(100, Math.max(0, percent));
		int value = min
			+ (int) Math.round(clamped / 100.0 * (max - min));
		return whiteLevel
			? FrontLightController.setColdLightDeviceValue(context, value)
			: FrontLightController.setWarmLightDeviceValue(context, value);
	}

	public static boolean setFrontLightLevel(Context context, int percent) {
		// Percent is clamped to 0 to 100 first. Example: 150 becomes 100.
		percent = Math.min(100, Math.max(0, percent));
		try {
			ensureSdk();
			BaseBrightnessProvider brightnessProvider =
				BrightnessController.getBrightnessProvider(context, 7);
			if (brightnessProvider != null) {
				int maximum = brightnessProvider.getMaxValue();
				if (maximum > 0) {
					// The provider path returns the result of setValue without trying the other
					// interfaces. Example: 40% of 255 writes round(102.0) = 102.
					return brightnessProvider.setValue(
						(int) Math.round(
							percent / 100.0 * maximum
						)
					);
				}
			}
			if (FrontLightController.hasCTMBrightness(context)) {
				Integer warm = getLevelPercent(context, false);
				Integer white = getLevelPercent(context, true);
				if (warm != null && white != null) {
					// Keeps the warm to white ratio and scales the brighter channel to the
					// requested percent. Example: warm 30, white 60 and percent 80 give 40 and 80.
					// When both channels are at 0, both are set to percent.
					int referenceMax = Math.max(
						warm,
						white
					);
					if (referenceMax > 0) {
						warm = (int) Math.round(
							warm * percent
								/ (double) referenceMax
						);
						white = (int) Math.round(
							white * percent
								/ (double) referenceMax
						);
					} else {
						warm = percent;
						white = percent;
					}
					// The non-short-circuit & writes the white channel even if the warm write
					// fails, and the result is true only when both writes succeed.
					return writeLevel(
						context,
						warm,
						false
					) & writeLevel(
						context,
						white,
						true
					);
				}
			}
			if (FrontLightController.hasFLBrightness(context)) {
				int min = FrontLightController.getBrightnessMinimum(context);
				int max = FrontLightController.getBrightnessMaximum(context);
				// When max equals min this always writes min.
				if (max >= min) {
					return FrontLightController.setBrightness(
						context,
						min + (int) Math.round(
							percent / 100.0
								* (max - min)
						)
					);
				}
			}
		} catch (Throwable e) {
			Log.w("FBReader.EInk", "Cannot set BOOX front-light level", e);
		}
		return false;
	}
}
