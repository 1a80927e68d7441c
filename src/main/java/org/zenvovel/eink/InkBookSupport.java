/*
 * Drives e-ink refresh modes and the front light through a vendor SDK, with a reflective path for
 * the colour model's two-LED light. beginAnimation records the current refresh mode and switches
 * to the fastest mode the SDK accepts. The InkBookAnimation it returns lets endAnimation restore
 * the old mode and ask for a quality redraw. Front-light methods convert between percent and
 * device levels; on the colour model they go through a SolarisLight that is probed once and cached
 * in static fields. Most failures are caught, logged and reported as null, false or -1.
 */
package org.zenvovel.eink;

import inkbook.InkBookSdk;
import inkbook.RefreshMode;
import device.DeviceModel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class InkBookSupport {
	/**
	 * The cached reflective handle stays null if the probe failed, and solarisProbed prevents a
	 * retry.
	 */
	private static SolarisLight solarisLight;
	private static boolean solarisProbed;

	/**
	 * Pairs the activity with the refresh mode in force before the animation, so endAnimation
	 * restores that mode on the same activity.
	 */
	static final class InkBookAnimation {
		final Activity activity;
		final RefreshMode previousMode;

		InkBookAnimation(Activity activity, RefreshMode previousMode) {
			this.activity = activity;
			this.previousMode = previousMode;
		}
	}

	// Front-light controls of the inkBOOK colour reader, reached through reflection
	private static final class SolarisLight {
		final Object device;
		final Method ledABrightness;
		final Method ledAMax;
		final Method ledBBrightness;
		final Method ledBMax;
		final Method setLedABrightness;
		final Method setLedBBrightness;

		/**
		 * Any missing class, constructor or method throws here, so a SolarisLight exists only when
		 * the class, its constructor and all six methods were found.
		 */
		SolarisLight(Context context)
			throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
			final Class<?> sysUtil = Class.forName("android.yitoa.rk3566.SysUtil");
			device = sysUtil.getConstructor(Context.class).newInstance(context);
			ledABrightness = sysUtil.getMethod("getBackLightLedaBrightness");
			ledAMax = sysUtil.getMethod("getBackLightLedaMaxBrightness");
			ledBBrightness = sysUtil.getMethod("getBackLightLedbBrightness");
			ledBMax = sysUtil.getMethod("getBackLightLedbMaxBrightness");
			setLedABrightness = sysUtil.getMethod("setBackLightLedaBrightness", int.class);
			setLedBBrightness = sysUtil.getMethod("setBackLightLedbBrightness", int.class);
		}

		/**
		 * The cast and unboxing throw if the reflective call returns null or a non-Integer, and
		 * every caller catches Throwable.
		 */
		int readLevel(Method method) throws IllegalAccessException, InvocationTargetException {
			return (Integer) method.invoke(device);
		}

		boolean writeLevel(Method method, int value) throws IllegalAccessException, InvocationTargetException {
			// Boolean.TRUE.equals treats a null or non-Boolean result as a failed write.
			return Boolean.TRUE.equals(method.invoke(device, value));
		}
	}

	static InkBookAnimation beginAnimation(Activity activity) {
		// PART is assumed when the mode cannot be read or reads as null, so endAnimation then
		// restores through setDefaultMode.
		RefreshMode previousMode = RefreshMode.PART;
		try {
			final RefreshMode currentMode = InkBookSdk.api.getRefreshMode(activity);
			if (currentMode != null) {
				previousMode = currentMode;
			}
		} catch (Throwable error) {
			Log.w("FBReader.EInk", "Cannot read the current inkBOOK refresh mode; assuming PART", error);
		}

		try {
			final InkBookSdk.Api sdk = InkBookSdk.api;
			final RefreshMode mode;
			// RAPID is tried first, and A2 only if RAPID is refused. The chosen mode is only
			// logged; the animation stores the previous mode.
			if (sdk.setRapidMode(activity)) {
				mode = RefreshMode.RAPID;
			} else if (sdk.setA2Mode(activity)) {
				mode = RefreshMode.A2;
			} else {
				Log.w("FBReader.EInk", "inkBOOK SDK has no usable animation refresh mode");
				return null;
			}
			Log.d("FBReader.EInk", "Using inkBOOK SDK: " + mode + " animation mode enabled (previous: " + previousMode + ")");
			return new InkBookAnimation(activity, previousMode);
		} catch (Throwable error) {
			Log.w("FBReader.EInk", "inkBOOK SDK animation update is unavailable", error);
			return null;
		}
	}

	static void endAnimation(View view, InkBookAnimation animation) {
		try {
			final boolean restored;
			// Only RAPID and A2 are restored by name; PART and any other mode go through
			// setDefaultMode.
			switch (animation.previousMode) {
			case RAPID:
				restored = InkBookSdk.api.setRapidMode(animation.activity);
				break;
			case A2:
				restored = InkBookSdk.api.setA2Mode(animation.activity);
				break;
			default:
				restored = InkBookSdk.api.setDefaultMode(animation.activity);
				break;
			}
			// A failed restore is only logged, and the quality refresh below is still attempted.
			if (!restored) {
				Log.w("FBReader.EInk", "inkBOOK SDK could not restore " + animation.previousMode + " mode");
			}

			final InkBookSdk.Api sdk = InkBookSdk.api;
			final boolean quality;
			// A refresh of just the view is tried first; the whole-activity refresh is the
			// fallback when the SDK refuses it.
			if (sdk.requestViewRefresh(view)) {
				quality = true;
			} else {
				quality = sdk.requestFullRefresh(animation.activity);
			}
			Log.d("FBReader.EInk", "Using inkBOOK SDK: restored " + animation.previousMode + " mode; quality refresh " + (quality ? "requested" : "unavailable"));
		} catch (Throwable error) {
			Log.w("FBReader.EInk", "Cannot finish inkBOOK SDK animation update", error);
		}
	}

	public static boolean hasFrontLight(Activity activity) {
		if (DeviceModel.current() == DeviceModel.INKBOOK_COLOR_EREADER) {
			final SolarisLight light = getSolarisLight(activity);
			if (light == null) {
				return false;
			}
			try {
				// Both LED channels must report a positive maximum for the light to count as
				// present.
				return light.readLevel(light.ledAMax) > 0 && light.readLevel(light.ledBMax) > 0;
			} catch (Throwable error) {
				Log.w("FBReader.EInk", "Cannot inspect Solaris front light", error);
				return false;
			}
		}
		return InkBookSdk.api.hasFrontLight(activity);
	}

	public static int getFrontLightPercent(Activity activity) {
		if (DeviceModel.current() == DeviceModel.INKBOOK_COLOR_EREADER) {
			final SolarisLight light = getSolarisLight(activity);
			if (light == null) {
				return -1;
			}
			try {
				final int maxA = light.readLevel(light.ledAMax);
				final int maxB = light.readLevel(light.ledBMax);
				if (maxA <= 0 || maxB <= 0) {
					return -1;
				}

				// Readings are clamped into 0..max before being converted to percent.
				final int brightnessA = Math.min(maxA, Math.max(0, light.readLevel(light.ledABrightness)));
				final int brightnessB = Math.min(maxB, Math.max(0, light.readLevel(light.ledBBrightness)));
				final double ratioA = brightnessA * 100d / maxA;
				final double ratioB = brightnessB * 100d / maxB;
				// The brighter channel decides: A at 30 of 60 and B at 10 of 100 give max(50, 10)
				// = 50 percent.
				return (int) Math.round(Math.max(ratioA, ratioB));
			} catch (Throwable error) {
				Log.w("FBReader.EInk", "Cannot read Solaris front-light level", error);
				return -1;
			}
		}

		// This path treats SDK brightness as 0–255, so 128 maps to round(50.196) = 50 percent.
		final int brightness = Math.min(255, Math.max(0, InkBookSdk.api.getFrontLight(activity)));
		return (int) Math.round(brightness * 100d / 255d);
	}

	static boolean requestFullRefresh(Activity activity) {
		try {
			final boolean refreshed = InkBookSdk.api.requestFullRefresh(activity);
			if (!refreshed) {
				Log.w("FBReader.EInk", "inkBOOK SDK could not request a full refresh");
			}
			return refreshed;
		} catch (Throwable error) {
			Log.w("FBReader.EInk", "inkBOOK SDK full refresh is unavailable", error);
			return false;
		}
	}

	public static boolean setFrontLightPercent(int percent, Activity activity) {
		// Requests outside 0–100 are clamped; for example, 150 becomes 100.
		final int requestedPercent = Math.min(100, Math.max(0, percent));
		if (DeviceModel.current() == DeviceModel.INKBOOK_COLOR_EREADER) {
			final SolarisLight light = getSolarisLight(activity);
			if (light == null) {
				return false;
			}
			try {
				final int maxA = light.readLevel(light.ledAMax);
				final int maxB = light.readLevel(light.ledBMax);
				if (maxA <= 0 || maxB <= 0) {
					return false;
				}

				final int currentA = Math.min(maxA, Math.max(0, light.readLevel(light.ledABrightness)));
				final int currentB = Math.min(maxB, Math.max(0, light.readLevel(light.ledBBrightness)));
				final double currentRatio = Math.max(currentA / (double) maxA, currentB / (double) maxB);
				// The broadcast is sent only when the light switches between off and on, and it
				// carries the new on state.
				if (requestedPercent > 0 != currentRatio > 0) {
					activity.sendBroadcast(new Intent("com.android.systemui.statusbar.action.light_change").putExtra("state", requestedPercent > 0));
				}

				// Keep the ratio between both LEDs when the light is already on
				final int targetA;
				final int targetB;
				// Scaling both channels by one factor keeps their ratio. With A at 30/60 and B at
				// 10/100 the current level is 50%, so a request for 25 gives scale 0.5 and targets
				// 15 and 5.
				if (currentRatio > 0) {
					final double scale = requestedPercent / (currentRatio * 100d);
					targetA = Math.min(maxA, Math.max(0, (int) Math.round(currentA * scale)));
					targetB = Math.min(maxB, Math.max(0, (int) Math.round(currentB * scale)));
				} else {
					// From off, each channel is set to the requested percentage of its own
					// maximum.
					targetA = (int) Math.round(maxA * requestedPercent / 100d);
					targetB = (int) Math.round(maxB * requestedPercent / 100d);
				}

				// The non-short-circuit & performs both writes even if the first fails; the result
				// is true only when both succeed.
				return light.writeLevel(light.setLedABrightness, targetA) & light.writeLevel(light.setLedBBrightness, targetB);
			} catch (Throwable error) {
				Log.w("FBReader.EInk", "Cannot set Solaris front-light level", error);
				return false;
			}
		}

		// Percent maps back to 0–255, so 50 becomes round(127.5) = 128. This path returns true
		// whenever the SDK call does not throw.
		InkBookSdk.api.setFrontLight(activity, (int) Math.round(requestedPercent * 255d / 100d));
		return true;
	}

	/**
	 * Synchronized, so concurrent callers trigger at most one probe. The cached object is built
	 * from the application context, not the activity.
	 */
	private static synchronized SolarisLight getSolarisLight(Activity activity) {
		if (!solarisProbed) {
			// The flag is set before the attempt, so a failed probe is not repeated and null is
			// returned from then on.
			solarisProbed = true;
			try {
				solarisLight = new SolarisLight(activity.getApplicationContext());
			} catch (Throwable error) {
				Log.w("FBReader.EInk", "Solaris front-light API is unavailable", error);
			}
		}
		return solarisLight;
	}
}
