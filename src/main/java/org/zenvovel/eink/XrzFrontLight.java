/*
 * Drives the front light by writing cold and warm hardware levels through a DualDriverFrontLight
 * and mirroring them into system settings. Once a native write fails, every operation goes to the
 * fallback backend. A lazily built LevelController reaches this class through its host hooks: read
 * goes to captureState, tryApply to applyNativeLevels, isCurrent to restoreLevels, and
 * notifyChanged to init. lastApplied and synced cache the levels last written, so currentLevels
 * need not re-read settings. failed is never reset, so the fallback stays in charge for the
 * object's lifetime.
 */
package org.zenvovel.eink;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Method;

import device.DeviceModel;

final class XrzFrontLight extends FrontLightBackend {
	/**
	 * Snapshot of system front-light settings: levels rebuilt from the stored indices, plus the
	 * raw mode and user values that are written back unchanged on restore.
	 */
	private static final class XrzFrontLightState {

		final FrontLightLevels levels;

		final int mode;

		final int brightness;

		final int colorTemp;

		XrzFrontLightState(FrontLightLevels levels, int mode, int brightness,
												int colorTemp) {
			this.levels = levels;
			this.mode = mode;
			this.brightness = brightness;
			this.colorTemp = colorTemp;
		}
	}

	private static final Uri settingsUri = Uri.parse("content://android.xrz.SettingProvider");

	private final DualDriverFrontLight nativeDriver;

	private final FrontLightBackend fallback;

	private final int[] levelTable;

	/**
	 * Levels last written natively or last read from settings; currentLevels reuses them while
	 * synced is true.
	 */
	private FrontLightLevels lastApplied;

	/**
	 * True after a native write whose values have not yet been copied into system settings;
	 * currentLevels then trusts lastApplied instead of re-reading settings.
	 */
	private boolean synced;

	/**
	 * Set on the first native write failure and never cleared.
	 */
	private boolean failed;

	private LevelController adjuster;

	private XrzFrontLight(DualDriverFrontLight nativeDriver, FrontLightBackend fallback) {
		this.nativeDriver = nativeDriver;
		this.fallback = fallback;
		// The table is chosen once per instance from a system property.
		levelTable = hasXrzScreenType()
			? FrontLightLevels.coldTable
			: FrontLightLevels.warmTable;
	}

	private LevelController getAdjuster(Context context) {
		if (adjuster == null) {
			final Context appContext = context.getApplicationContext();
			// Built once and reused; the hooks capture the application context rather than the
			// caller's context.
			adjuster = new LevelController(new LevelController.LevelHost() {
				@Override
				public boolean isCurrent(Object state) {
					return restoreLevels(appContext, (XrzFrontLightState) state);
				}

				@Override
				public void notifyChanged() {
					XrzFrontLight.this.init(appContext);
				}

				@Override
				public boolean tryApply(Object state, int brightness, int warmth) {
					XrzFrontLightState current = (XrzFrontLightState) state;
					FrontLightLevels levels;
					boolean ok;
					// A negative argument keeps the captured percent, e.g. brightness -1 with
					// warmth 40 keeps the current brightness and sets warmth to 40.
					levels = new FrontLightLevels(
						levelTable,
						brightness >= 0 ? brightness : current.levels.coldPercent,
						warmth >= 0 ? warmth : current.levels.warmPercent);
					// Once failed is set, no native write is attempted and the hook reports
					// failure.
					ok = !failed
						&& applyNativeLevels(appContext, levels);
					return ok;
				}

				@Override
				public Object read() {
					return captureState(appContext);
				}
			});
		}
		return adjuster;
	}

	private static int getSystemInt(Context context, String key, int def) {
		return Settings.System.getInt(context.getContentResolver(), key, def);
	}

	/**
	 * Copies the hardware levels, their indices as user values and a fixed mode into system
	 * settings, then clears synced so currentLevels re-reads settings. A failed write is only
	 * logged and leaves synced set, so a later init tries again.
	 */
	private void syncSettings(Context context, FrontLightLevels levels) {
		try {
			writeLevels(context, levels);
			writeSetting(context, "LightUser_Brightness", levels.coldIndex());
			writeSetting(context, "LightUser_ColorTemp", levels.warmIndex());
			writeSetting(context, "LightMode", 4);
			synced = false;
		} catch (RuntimeException exception) {
			Log.w("FBReader.FrontLight", "Cannot synchronize the system front-light panel", exception);
		}
	}

	private boolean applyNativeLevels(Context context, FrontLightLevels levels) {
		// The old levels let the driver skip unchanged channels and give the values to write back
		// if the write fails.
		final FrontLightLevels oldLevels = currentLevels(context);
		try {
			nativeDriver.writeLevels(
				levels.coldValue(),
				levels.warmValue(),
				oldLevels.coldValue(),
				oldLevels.warmValue());
			lastApplied = levels;
			synced = true;
			return true;
		} catch (IOException | RuntimeException exception) {
			// After marking failure, the previous levels are written back and the fallback is
			// applied with the controller's last brightness and warmth; a write-back error is
			// attached to the original exception.
			failed = true;
			try {
				nativeDriver.writeBoth(oldLevels.coldValue(), oldLevels.warmValue());
			} catch (IOException | RuntimeException rollbackFailed) {
				exception.addSuppressed(rollbackFailed);
			}
			Log.w("FBReader.FrontLight", "Cannot adjust native front light", exception);
			fallback.apply(context, true, adjuster.getLastBrightness(), adjuster.getLastWarmth());
			return false;
		}
	}

	/**
	 * Returns null when either stored index is missing or outside the table, or when settings
	 * cannot be read; the user values default to the stored indices.
	 */
	private XrzFrontLightState captureState(Context context) {
		try {
			int index = getSystemInt(context, "ColdValue", -1);
			int warmIndex = getSystemInt(context, "WarmValue", -1);
			if (index < 0 || index >= levelTable.length
				|| warmIndex < 0 || warmIndex >= levelTable.length) {
				return null;
			}

			return new XrzFrontLightState(
				FrontLightLevels.fromIndices(
					levelTable, levelTable[index], levelTable[warmIndex], 0),
				getSystemInt(context, "LightMode", 4),
				getSystemInt(context, "LightUser_Brightness", index),
				getSystemInt(context, "LightUser_ColorTemp", warmIndex));
		} catch (RuntimeException exception) {
			Log.w("FBReader.FrontLight", "Cannot save system front-light levels", exception);
			return null;
		}
	}

	private static boolean hasXrzScreenType() {
		try {
			Method getInt = Class.forName("android.os.SystemProperties")
				.getMethod("getInt", String.class, int.class);
			// Any positive property value selects coldTable; zero, absence or a failed lookup
			// selects warmTable.
			return ((Integer) getInt.invoke(null, "ro.vendor.xrz.screen_type", 0))
				> 0;
		} catch (ReflectiveOperationException | RuntimeException ignored) {
			return false;
		}
	}

	/**
	 * The native driver is opened here, with a secondary factory only for one device model; null
	 * otherwise. Returns null if no driver can be opened.
	 */
	static XrzFrontLight create(FrontLightBackend fallback) {
		try {
			DualDriverFrontLight driver = new DualDriverFrontLight(
				DualDriverFrontLight::openXrzebook,
				DeviceModel.current() == DeviceModel.BIGME_OTHER
					? () -> new BigmeLightDriver()::write
					: null);
			return new XrzFrontLight(driver, fallback);
		} catch (IOException | LinkageError | RuntimeException error) {
			return null;
		}
	}

	/**
	 * On API 23 and later without write permission, the value goes through a call to the provider
	 * URI instead of Settings.System. Every key except the two raw level keys is read back and
	 * must match, otherwise IllegalStateException is thrown.
	 */
	private static void writeSetting(Context context, String key, int value) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
			&& !Settings.System.canWrite(context)) {
			Bundle input = new Bundle();
			input.putString("key", key);
			input.putInt("type", 1);
			input.putInt("value", value);
			context.getContentResolver().call(settingsUri, "put_system_data", null, input);
		} else if (!Settings.System.putInt(context.getContentResolver(), key, value)) {
			throw new IllegalStateException("Cannot save " + key);
		}
		if (key.equals("screen_brightness_cold")
			|| key.equals("screen_brightness_warm")) {
			return;
		}
		if (getSystemInt(context, key, -1) != value) {
			throw new IllegalStateException("Cannot save " + key);
		}
	}

	/**
	 * While not synced, levels are rebuilt from the stored indices, clamped into the table with
	 * defaults 30 and 0; the previous warmth is the default when both levels are zero. E.g. a
	 * stored cold index of 50 clamps to 36 in a 37-entry table.
	 */
	private FrontLightLevels currentLevels(Context context) {
		if (!synced) {
			int coldIndex = Math.max(0, Math.min(levelTable.length - 1,
				getSystemInt(context, "ColdValue", 30)));
			int warmIndex = Math.max(0, Math.min(levelTable.length - 1,
				getSystemInt(context, "WarmValue", 0)));
			lastApplied = FrontLightLevels.fromIndices(
				levelTable,
				levelTable[coldIndex], levelTable[warmIndex],
				lastApplied != null ? lastApplied.warmPercent : 0);
		}
		return lastApplied;
	}

	/**
	 * Writes the captured levels to hardware first and then to settings, clearing synced at the
	 * end so later reads come from settings. A failure is logged and returns false without
	 * switching to the fallback.
	 */
	private boolean restoreLevels(Context context, XrzFrontLightState state) {
		try {
			nativeDriver.writeBoth(state.levels.coldValue(), state.levels.warmValue());
			lastApplied = state.levels;
			synced = true;
			writeLevels(context, state.levels);
			writeSetting(context, "LightUser_Brightness", state.brightness);
			writeSetting(context, "LightUser_ColorTemp", state.colorTemp);
			writeSetting(context, "LightMode", state.mode);
			synced = false;
			return true;
		} catch (IOException | RuntimeException exception) {
			Log.w("FBReader.FrontLight", "Cannot restore system front-light levels", exception);
			return false;
		}
	}

	private void writeLevels(Context context, FrontLightLevels levels) {
		writeSetting(context, "screen_brightness_cold", levels.coldValue());
		writeSetting(context, "screen_brightness_warm", levels.warmValue());
		writeSetting(context, "ColdValue", levels.coldIndex());
		writeSetting(context, "WarmValue", levels.warmIndex());
	}

	@Override
	void init(Context context) {
		// A pending native change is copied into system settings; after a failure the fallback
		// initialises instead.
		if (!failed && synced) {
			syncSettings(context, lastApplied);
		}
		if (failed) {
			fallback.init(context);
		}
	}

	@Override
	int getBrightness(Context context) {
		if (failed) {
			return fallback.getBrightness(context);
		}
		// Percent rounded from the cached or freshly read levels.
		return (int) Math.round(currentLevels(context).coldPercent);
	}

	@Override
	int getWarmth(Context context) {
		if (failed) {
			return fallback.getWarmth(context);
		}
		return (int) Math.round(currentLevels(context).warmPercent);
	}

	@Override
	boolean hasBrightness() {
		return !failed || fallback.hasBrightness();
	}

	@Override
	boolean hasWarmth(Context context) {
		return !failed || fallback.hasWarmth(context);
	}

	@Override
	String getPrefKey() {
		return "xrz_front_light";
	}

	@Override
	void apply(Context context, boolean enabled, int brightness, int warmth) {
		// When enabled, the fallback is applied with -1 for both values before the controller
		// takes the requested ones.
		if (enabled && !failed) {
			fallback.apply(context, true, -1, -1);
			getAdjuster(context).update(true, brightness, warmth);
		}
		// When disabled or failed, the fallback gets the real values; disabling also passes -1 for
		// both levels to an existing controller.
		if (!enabled || failed) {
			fallback.apply(context, enabled, brightness, warmth);
			if (!enabled) {
				if (adjuster != null) {
					adjuster.update(false, -1, -1);
				}
			}
		}
	}

	@Override
	boolean setBrightnessPercent(Context context, int brightness) {
		// Before a failure, percent changes go through the controller, which writes via tryApply;
		// afterwards they go straight to the fallback.
		return failed
			? fallback.setBrightnessPercent(context, brightness)
			: getAdjuster(context).setBrightness(brightness);
	}

	@Override
	boolean setWarmthPercent(Context context, int warmth) {
		return failed
			? fallback.setWarmthPercent(context, warmth)
			: getAdjuster(context).setWarmth(warmth);
	}
}
