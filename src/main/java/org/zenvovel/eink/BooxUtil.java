package org.zenvovel.eink;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;

import java.util.function.BooleanSupplier;

import booxapi.AnimationUpdateApi;
import booxapi.FrontLightApi;
import booxdevice.LightDevices;
import booxepd.RefreshMode;
import booxepd.ScreenRefresh;
import booxlight.LightProvider;
import booxlight.LightProviders;
import org.lsposed.hiddenapibypass.HiddenApiBypass;

/**
 * Static BOOX SDK helpers. Each entry point calls ensureSdk first and turns failures into a logged
 * false, -1 or null.
 */
public abstract class BooxUtil {
	private static boolean initialized;

	/**
	 * Sources are tried in this order: light provider, then warm and white lights, then a single
	 * light. Returns a closure that restores the captured state and reports whether the readback
	 * matches, or null when nothing is readable.
	 */
	static BooleanSupplier captureBrightness(Context context) {
		try {
			ensureSdk();
			LightProvider brightnessProvider =
				LightProviders.find(context, 7);
			if (
				brightnessProvider != null
					&& brightnessProvider.getMax() > 0
			) {
				Integer original = brightnessProvider.getValue();
				if (
					original == null || original < 0
						|| original > brightnessProvider.getMax()
				) {
					// An out-of-range reading gives null instead of falling through to the other
					// APIs.
					return null;
				}
				var deviceInfo = LightDevices.get();
				boolean originalWarmth = deviceInfo.isLightOn(
					context,
					brightnessProvider.getKey()
				);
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
			if (FrontLightApi.hasWarmAndWhiteLights(context)) {
				int originalWarmLevel =
					FrontLightApi.getWarmLevel(context);
				int originalWhiteLevel =
					FrontLightApi.getWhiteLevel(context);
				// Negative levels count as unreadable.
				if (originalWarmLevel < 0 || originalWhiteLevel < 0) {
					return null;
				}
				boolean originalWarmOn =
					FrontLightApi.isWarmOn(context);
				boolean originalWhiteOn =
					FrontLightApi.isWhiteOn(context);
				return () -> {
					FrontLightApi.setWarmLevel(
						context,
						originalWarmLevel
					);
					FrontLightApi.setWhiteLevel(
						context,
						originalWhiteLevel
					);
					if (!originalWarmOn) {
						FrontLightApi.turnWarmOff();
					}
					if (!originalWhiteOn) {
						FrontLightApi.turnWhiteOff();
					}
					return FrontLightApi.getWarmLevel(context)
						== originalWarmLevel
						&& FrontLightApi.getWhiteLevel(context)
							== originalWhiteLevel
						&& FrontLightApi.isWarmOn(context)
							== originalWarmOn
						&& FrontLightApi.isWhiteOn(context)
							== originalWhiteOn;
				};
			}
			if (FrontLightApi.hasSingleLight(context)) {
				int originalLevel =
					FrontLightApi.getLevel(context);
				if (originalLevel < 0) {
					return null;
				}
				boolean originalOn =
					FrontLightApi.isOn(context);
				return () -> {
					FrontLightApi.setLevel(
						context,
						originalLevel
					);
					if (!originalOn) {
						FrontLightApi.turnOff(context);
					}
					return FrontLightApi.getLevel(context)
						== originalLevel
						&& FrontLightApi.isOn(context)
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
	 * Runs once per process. A failed exemption is logged and never retried.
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

	static boolean enableAnimationUpdate() {
		try {
			ensureSdk();
			// Returns true only when this call switched animation update on; an already active
			// fast mode is left untouched.
			if (ScreenRefresh.isFastModeActive()) {
				Log.d("FBReader.EInk", "Using BOOX SDK: existing fast update mode left unchanged");
				return false;
			}
			AnimationUpdateApi.enable(true);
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
			AnimationUpdateApi.disable(true);
			Log.d("FBReader.EInk", "Using BOOX SDK: animation update disabled");
		} catch (Throwable e) {
			Log.w("FBReader.EInk", "Cannot disable BOOX SDK animation update", e);
		}
	}

	/**
	 * Maps the level onto 0..100 between the first and last range entries, clamping it first. For
	 * example, range 10..30 and level 25 give round(100 * 15 / 20) = 75.
	 */
	private static Integer getLevelPercent(
		Context context,
		boolean whiteLevel
	) {
		Integer[] range =
			whiteLevel
				? FrontLightApi.getWhiteRange(context)
				: FrontLightApi.getWarmRange(context);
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
		// An empty span would divide by zero, so it gives null.
		if (max <= min) {
			return null;
		}
		int current = whiteLevel
			? FrontLightApi.getWhiteLevel(context)
			: FrontLightApi.getWarmLevel(context);
		current = Math.min(max, Math.max(min, current));
		return (int) Math.round(100.0 * (current - min) / (max - min));
	}

	/**
	 * Returns 0..100, or -1 when no source is readable. With warm and white lights the higher
	 * percentage is reported.
	 */
	public static int readFrontLightLevel(Context context) {
		try {
			ensureSdk();
			LightProvider brightnessProvider =
				LightProviders.find(context, 7);
			if (brightnessProvider != null) {
				Integer current = brightnessProvider.getValue();
				int maximum = brightnessProvider.getMax();
				if (current != null && maximum > 0) {
					current = Math.min(
						maximum,
						Math.max(0, current)
					);
					// For example, 128 of a maximum of 255 gives round(50.2) = 50.
					return (int) Math.round(100.0 * current / maximum);
				}
			}
			if (FrontLightApi.hasWarmAndWhiteLights(context)) {
				Integer warm = getLevelPercent(context, false);
				Integer white = getLevelPercent(context, true);
				if (warm != null && white != null) {
					return Math.max(warm, white);
				}
			}
			if (FrontLightApi.hasSingleLight(context)) {
				int min = FrontLightApi.getMinLevel(context);
				int max = FrontLightApi.getMaxLevel(context);
				if (max > min) {
					int current = FrontLightApi.getLevel(context);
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
	 * Requests a GC refresh of the whole window through the root view. Returns false for a null
	 * view or any SDK failure.
	 */
	static boolean requestFullRefresh(View view) {
		if (view == null) {
			return false;
		}
		try {
			ensureSdk();
			ScreenRefresh.refresh(
				view.getRootView(),
				RefreshMode.GC
			);
			Log.d("FBReader.EInk", "Using BOOX SDK: full refresh requested");
			return true;
		} catch (Throwable e) {
			Log.w("FBReader.EInk", "BOOX SDK full refresh is unavailable", e);
			return false;
		}
	}

	/**
	 * Maps the percent into the range. Here max == min is allowed and writes min. For example,
	 * range 0..255 at 40% gives 102.
	 */
	private static boolean writeLevel(
		Context context,
		int percent,
		boolean whiteLevel
	) {
		Integer[] range =
			whiteLevel
				? FrontLightApi.getWhiteRange(context)
				: FrontLightApi.getWarmRange(context);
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
			? FrontLightApi.setWhiteLevel(context, value)
			: FrontLightApi.setWarmLevel(context, value);
	}

	/**
	 * The percent is clamped to 0..100. Warm and white are scaled together so the higher one
	 * reaches the percent and their ratio is kept: warm 30 and white 60 at 80% become 40 and 80.
	 */
	public static boolean setFrontLightLevel(Context context, int percent) {
		percent = Math.min(100, Math.max(0, percent));
		try {
			ensureSdk();
			LightProvider brightnessProvider =
				LightProviders.find(context, 7);
			if (brightnessProvider != null) {
				int maximum = brightnessProvider.getMax();
				if (maximum > 0) {
					return brightnessProvider.setValue(
						(int) Math.round(
							percent / 100.0 * maximum
						)
					);
				}
			}
			if (FrontLightApi.hasWarmAndWhiteLights(context)) {
				Integer warm = getLevelPercent(context, false);
				Integer white = getLevelPercent(context, true);
				if (warm != null && white != null) {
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
						// With both channels at 0 there is no ratio to keep, so both get the
						// percent.
						warm = percent;
						white = percent;
					}
					// The non-short-circuit & makes sure the white write runs even when the warm
					// write fails.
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
			if (FrontLightApi.hasSingleLight(context)) {
				int min = FrontLightApi.getMinLevel(context);
				int max = FrontLightApi.getMaxLevel(context);
				if (max >= min) {
					return FrontLightApi.setLevel(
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
