/*
 * Keeps the app's front-light brightness and warmth, writes them through a FrontLightWriter and
 * mirrors them into system settings. Static entry points use a lazily built singleton.
 * setBrightness and setWarmth derive new LightLevels and pass them to a StateGate. Its callbacks
 * save and restore system levels, apply targets to the driver and sync the system panel.
 * appliedLevels caches the last known levels, and systemLevelsApplied says whether that cache is
 * current. After a driver failure, writes and enabling are refused.
 */
package org.zenvovel.eink;

import device.DeviceModel;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;

@SuppressWarnings("ALL")
final class FrontLightManager {
	/**
	 * Content provider that putSystemSetting uses when the app lacks write-settings permission.
	 */
	private static final Uri settingsUri = Uri.parse("content://android.xrz.SettingProvider");
	private final FrontLightWriter driver;
	/**
	 * Maps a 0-based step index to a raw driver level; chosen once from the vendor screen-type
	 * property.
	 */
	private final int[] levelTable;
	private StateGate scheduler;
	private LightLevels appliedLevels;
	/**
	 * True while appliedLevels reflects what was last written, so computeLevels returns it without
	 * reading settings.
	 */
	private boolean systemLevelsApplied;
	private boolean driverFailed;

	private static boolean initAttempted;
	private static FrontLightManager instance;

	private FrontLightManager() throws IOException {
		this(new FrontLightWriter(
			FrontLightWriter::openXrzebookDriver,
			DeviceModel.current() == DeviceModel.BIGME_OTHER
				? BigmeLightDriver::new : null
		));
	}

	FrontLightManager(FrontLightWriter driver) {
		this.driver = driver;
		levelTable = hasXrzScreenType()
			? LightLevels.vendorTable
			: LightLevels.defaultTable;
	}

	private boolean applyToDriver(Context context, LightLevels target) {
		// Read before writing so the current levels serve as the old values, and writeChanged
		// writes only the channels that differ.
		final LightLevels levels = computeLevels(context);
		try {
			driver.writeChanged(target.coldLevel(), target.warmLevel(),
				levels.coldLevel(), levels.warmLevel());
			// Later computeLevels calls return this target, because the settings were not updated
			// here.
			appliedLevels = target;
			systemLevelsApplied = true;
			return true;
		} catch (IOException | RuntimeException error) {
			// From here on, isAvailable is false and the apply callback refuses further writes.
			driverFailed = true;
			try {
				// Best-effort write of the levels the light had before this attempt.
				driver.writeBoth(levels.coldLevel(), levels.warmLevel());
			} catch (IOException | RuntimeException restoreError) {
				error.addSuppressed(restoreError);
			}
			Log.w("FBReader.FrontLight", "Cannot adjust native front light", error); // NON-NLS
			return false;
		}
	}

	private SavedState readSystemLevels(Context context) {
		try {
			final int coldIndex = getSystemSetting(context, "ColdValue", -1); // NON-NLS
			final int warmIndex = getSystemSetting(context, "WarmValue", -1); // NON-NLS
			// Missing settings read as -1 and are rejected here, as are indices beyond the table,
			// so nothing is saved.
			if (coldIndex < 0 || coldIndex >= levelTable.length
				|| warmIndex < 0 || warmIndex >= levelTable.length) {
				return null;
			}
			final LightLevels levels = LightLevels.fromIndices(
				levelTable, levelTable[coldIndex], levelTable[warmIndex],
				getPreferences(context).getInt("warmth", 0)
			);
			// Mode defaults to 4. User brightness and color temperature default to the step
			// indices when those settings are absent.
			return new SavedState(levels,
				getSystemSetting(context, "LightMode", 4), // NON-NLS
				getSystemSetting(context, "LightUser_Brightness", coldIndex), // NON-NLS
				getSystemSetting(context, "LightUser_ColorTemp", warmIndex) // NON-NLS
			);
		} catch (RuntimeException error) {
			Log.w("FBReader.FrontLight", "Cannot save system front-light levels", error); // NON-NLS
			return null;
		}
	}

	private boolean restoreSystemLevels(Context context, SavedState state) {
		try {
			// The hardware is written first. If a later settings write throws, systemLevelsApplied
			// stays true with the saved levels cached, and false is returned.
			driver.writeBoth(state.levels.coldLevel(), state.levels.warmLevel());
			appliedLevels = state.levels;
			systemLevelsApplied = true;
			writeSystemLevels(context, state.levels);
			putSystemSetting(context, "LightUser_Brightness", state.brightness); // NON-NLS
			putSystemSetting(context, "LightUser_ColorTemp", state.colorTemp); // NON-NLS
			putSystemSetting(context, "LightMode", state.mode); // NON-NLS
			// The settings now hold the saved levels, so later reads may come from settings again.
			systemLevelsApplied = false;
			return true;
		} catch (IOException | RuntimeException error) {
			Log.w("FBReader.FrontLight", "Cannot restore system front-light levels", error); // NON-NLS
			return false;
		}
	}

	private void syncSystemPanel(Context context, LightLevels levels) {
		// Preferences are written even if the settings writes below fail. The acquire callback
		// reads app_brightness and app_warmth back from here.
		getPreferences(context).edit()
			.putFloat("app_brightness", (float) levels.brightness) // NON-NLS
			.putFloat("app_warmth", (float) levels.warmth) // NON-NLS
			.putInt("warmth", (int) Math.round(levels.warmth)) // NON-NLS
			.apply();
		try {
			writeSystemLevels(context, levels);
			putSystemSetting(context, "LightUser_Brightness", levels.coldIndex()); // NON-NLS
			putSystemSetting(context, "LightUser_ColorTemp", levels.warmIndex()); // NON-NLS
			putSystemSetting(context, "LightMode", 4); // NON-NLS
			// Later reads take the levels from the system settings again.
			systemLevelsApplied = false;
		} catch (RuntimeException error) {
			Log.w("FBReader.FrontLight", "Cannot synchronize the system front-light panel", error); // NON-NLS
		}
	}

	private void writeSystemLevels(Context context, LightLevels levels) {
		putSystemSetting(context, "screen_brightness_cold", levels.coldLevel()); // NON-NLS
		putSystemSetting(context, "screen_brightness_warm", levels.warmLevel()); // NON-NLS
		putSystemSetting(context, "ColdValue", levels.coldIndex()); // NON-NLS
		putSystemSetting(context, "WarmValue", levels.warmIndex()); // NON-NLS
	}

	private static boolean hasXrzScreenType() {
		try {
			// Reaches the hidden SystemProperties class by reflection. Any failure, or a value of
			// 0 or below, selects the default table.
			return ((Integer) Class.forName("android.os.SystemProperties")
				.getMethod("getInt", String.class, int.class)
				.invoke(null, "ro.vendor.xrz.screen_type", 0)) > 0; // NON-NLS
		} catch (ReflectiveOperationException | RuntimeException unavailable) {
			return false;
		}
	}

	private static synchronized FrontLightManager getInstance() {
		// Construction is tried only once. If it fails, instance stays null and every static entry
		// point treats the front light as unavailable.
		if (!initAttempted) {
			initAttempted = true;
			try {
				instance = new FrontLightManager();
			} catch (IOException | LinkageError | RuntimeException unsupported) {
				// Front-light control stays unavailable.
			}
		}
		return instance;
	}

	static void flushScheduler(Context context) {
		final FrontLightManager manager = getInstance();
		if (manager != null && manager.scheduler != null) {
			manager.scheduler.release();
		}
	}

	static int getColdLevel(Context context) {
		final FrontLightManager manager = getInstance();
		return isAvailable() ? (int) Math.round(manager.computeLevels(context).brightness) : -1;
	}

	static int getWarmLevel(Context context) {
		final FrontLightManager manager = getInstance();
		return isAvailable() ? (int) Math.round(manager.computeLevels(context).warmth) : -1;
	}

	static boolean isAvailable() {
		final FrontLightManager manager = getInstance();
		return manager != null && !manager.driverFailed;
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("xrz_front_light", Context.MODE_PRIVATE); // NON-NLS
	}

	private StateGate getScheduler(Context context) {
		if (scheduler == null) {
			// The application context is captured so the callbacks do not keep an activity alive.
			final Context appContext = context.getApplicationContext();
			scheduler = new StateGate(new StateGate.Callback() {
				@Override public SavedState create() { return readSystemLevels(appContext); }
				@Override public LightLevels acquire() {
					final SharedPreferences preferences = getPreferences(appContext);
					return preferences.contains("app_brightness") && preferences.contains("app_warmth")
						? new LightLevels(levelTable, preferences.getFloat("app_brightness", 0), // NON-NLS
						preferences.getFloat("app_warmth", 0)) : null; // NON-NLS
				}
				@Override public boolean apply(Object target) {
					return !driverFailed && applyToDriver(appContext, (LightLevels) target);
				}
				@Override public boolean canRelease(Object systemState) {
					return restoreSystemLevels(appContext, (SavedState) systemState);
				}
				@Override public void releaseResource(Object target) {
					syncSystemPanel(appContext, (LightLevels) target);
				}
			});
		}
		return scheduler;
	}

	static void setAutoEnabled(Context context, boolean enabled) {
		final FrontLightManager manager = getInstance();
		// Disabling is passed on even after a driver failure; enabling is not.
		if (manager != null && !(enabled && manager.driverFailed)) {
			manager.getScheduler(context).setEnabled(enabled);
		}
	}

	static boolean setBrightness(Context context, int percent) {
		final FrontLightManager manager = getInstance();
		if (!isAvailable()) {
			return false;
		}
		// withBrightness clamps percent to 0..100. The result is whatever the scheduler's tryApply
		// returns.
		return manager.getScheduler(context).tryApply(manager.computeLevels(context).withBrightness(percent));
	}

	static boolean setWarmth(Context context, int percent) {
		final FrontLightManager manager = getInstance();
		if (!isAvailable()) {
			return false;
		}
		return manager.getScheduler(context).tryApply(manager.computeLevels(context).withWarmth(percent));
	}

	private LightLevels computeLevels(Context context) {
		if (!systemLevelsApplied) {
			// Defaults of 30 and 0 apply when the settings are absent. Indices are clamped into
			// the table, so 40 becomes step 36: level 210 in the default table or 222 in the
			// vendor table.
			final int coldIndex = getSystemSetting(context, "ColdValue", 30); // NON-NLS
			final int warmIndex = getSystemSetting(context, "WarmValue", 0); // NON-NLS
			final int cold = levelTable[Math.max(
				0, Math.min(levelTable.length - 1, coldIndex))];
			final int warm = levelTable[Math.max(
				0, Math.min(levelTable.length - 1, warmIndex))];
			// This warmth matters only when both levels are 0, where fromIndices cannot derive
			// warmth. In that case the last known warmth, or the saved integer, is kept.
			final double currentWarmth = appliedLevels != null
				? appliedLevels.warmth
				: getPreferences(context).getInt("warmth", 0); // NON-NLS
			appliedLevels = LightLevels.fromIndices(levelTable, cold, warm, currentWarmth);
		}
		return appliedLevels;
	}

	private static int getSystemSetting(Context context, String name, int defaultValue) {
		return Settings.System.getInt(context.getContentResolver(), name, defaultValue);
	}

	private static void putSystemSetting(Context context, String name, int value) {
		// Settings.System.canWrite exists from API 23. Without that permission the value goes
		// through the provider call, and the read-back below checks whether it took effect.
		if (Build.VERSION.SDK_INT >= 23 && !Settings.System.canWrite(context)) {
			final Bundle extras = new Bundle();
			extras.putString("key", name); // NON-NLS
			extras.putInt("type", 1); // NON-NLS
			extras.putInt("value", value); // NON-NLS
			context.getContentResolver().call(settingsUri, "put_system_data", null, extras); // NON-NLS
		} else if (!Settings.System.putInt(context.getContentResolver(), name, value)) {
			throw new IllegalStateException("Cannot save " + name); // NON-NLS
		}
		// Every key except the two screen_brightness ones is read back, and a mismatch throws, so
		// callers learn of writes that did not stick.
		if (!name.equals("screen_brightness_cold") // NON-NLS
			&& !name.equals("screen_brightness_warm") // NON-NLS
			&& getSystemSetting(context, name, -1) != value) {
			throw new IllegalStateException("Cannot save " + name); // NON-NLS
		}
	}

	private static final class SavedState {
		final LightLevels levels;
		final int mode;
		final int brightness;
		final int colorTemp;

		SavedState(LightLevels levels, int mode, int brightness, int colorTemp) {
			this.levels = levels;
			this.mode = mode;
			this.brightness = brightness;
			this.colorTemp = colorTemp;
		}
	}
}
