/*
 * Controls the front light through a vendor utility class reached by reflection, which is bound
 * once on first use and has two LED channels, ledb and leda, each with its own maximum. Brightness
 * and warmth are derived from each channel's level as a ratio of its maximum, through
 * BrightnessMapper. Requests go to a LevelController, which calls back through the LevelHost
 * methods into setLevel or adjustLevel; both end in applyLevels, which reads the current levels
 * first. adjustLevel caches the settings it wrote, and computeSettings returns them while the
 * hardware still holds the matching levels, so values that were set are reported as set rather
 * than recomputed.
 */
package org.zenvovel.eink;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import device.DeviceModel;
import org.zenvovel.book.ObjectPrinter;
import util.HashCodes;

final class InkBookFrontLight2 extends FrontLightBackend implements LevelController.LevelHost {
	/**
	 * Reflective instance of the vendor class; null when binding failed, which is what
	 * ensureLoaded reports.
	 */
	private Object device;
	private Context context;
	private Method ledbGetter;
	private Method ledaGetter;
	private Method ledbSetter;
	private Method ledaSetter;
	private int ledbMax;
	private int ledaMax;
	/**
	 * Written by adjustLevel after a successful write and cleared by setLevel; null means the
	 * reading must be recomputed from the hardware.
	 */
	private BrightnessMapper lastSettings;
	/**
	 * Set after the first binding attempt whether or not it worked, so a missing or broken API is
	 * probed only once.
	 */
	private boolean initialized;
	private final LevelController fadeController = new LevelController(this);

	/**
	 * Immutable pair of raw channel levels with value equality, so computeSettings can compare a
	 * hardware reading with cached settings.
	 */
	static final class Levels {
		private final int ledbLevel;
		private final int ledaLevel;

		Levels(int ledb, int leda) {
			ledbLevel = ledb;
			ledaLevel = leda;
		}

		/**
		 * Lit when either channel is nonzero: (0,0) is off, (0,5) is lit.
		 */
		boolean isLit() {
			return ledbLevel != 0 || ledaLevel != 0;
		}

		private boolean matches(Object o) {
			if (o instanceof Levels) {
				final Levels other = (Levels) o;
				return ledbLevel == other.ledbLevel && ledaLevel == other.ledaLevel;
			}
			return false;
		}

		private Object[] toArray() {
			return new Object[]{ledbLevel, ledaLevel};
		}

		@Override
		public final boolean equals(Object o) {
			return matches(o);
		}

		@Override
		public final int hashCode() {
			return HashCodes.combine(ledbLevel, ledaLevel);
		}

		@Override
		public final String toString() {
			return ObjectPrinter.format(toArray(), Levels.class, "a;b");
		}

		static int getLedbLevel(Levels k) {
			int brightness = k.ledbLevel;
			return brightness;
		}
		static int getLedaLevel(Levels k) {
			int brightness = k.ledaLevel;
			return brightness;
		}
	}

	private synchronized boolean ensureLoaded(Context context) {
		if (!initialized) {
			// Class.forName and reflective linking can throw LinkageError, so it is caught with
			// the reflective failures.
			try {
				bindDevice(context.getApplicationContext());
			} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
				// Discards a device built before a later step failed, so partly bound state never
				// counts as available.
				device = null;
				Log.w("FBReader.EInk", "inkBOOK RK3566 front-light API is unavailable", e);
			}
			initialized = true;
		}
		return device != null;
	}

	@Override
	synchronized int getBrightness(Context context) {
		BrightnessMapper settings = ensureLoaded(context) ? computeSettings() : null;
		// -1 means the API is unavailable or the levels could not be read.
		return settings != null ? (int) Math.round(settings.brightness) : -1;
	}

	@Override
	synchronized int getWarmth(Context context) {
		BrightnessMapper settings = ensureLoaded(context) ? computeSettings() : null;
		return settings != null ? (int) Math.round(settings.warmth) : -1;
	}

	@Override
	boolean hasBrightness() {
		return true;
	}

	@Override
	synchronized boolean hasWarmth(Context context) {
		// Warmth is reported only when both channels can actually be read.
		return ensureLoaded(context) && read() != null;
	}

	@Override
	String getPrefKey() {
		return "solaris_front_light";
	}

	@Override
	synchronized void apply(Context context, boolean useFrontLight, int brightness, int warmth) {
		if (!ensureLoaded(context)) {
			return;
		}
		fadeController.update(useFrontLight, brightness, warmth);
	}

	@Override
	synchronized boolean setBrightnessPercent(Context context, int percent) {
		if (!ensureLoaded(context)) {
			return false;
		}
		return fadeController.setBrightness(percent);
	}

	@Override
	synchronized boolean setWarmthPercent(Context context, int percent) {
		return fadeController.setWarmth(percent);
	}

	static FrontLightBackend create() {
		final DeviceModel model = DeviceModel.getInstance();
		// Null on any other model, so the caller gets no backend.
		return model.isInkBookRk3566() ? new InkBookFrontLight2() : null;
	}

	@Override
	public boolean isCurrent(Object k) {
		// The controller's opaque target is assumed to be a Levels; any other type throws
		// ClassCastException.
		return setLevel((Levels) k);
	}

	@Override
	public void notifyChanged() {
		LightSync.sync(this);
	}

	@Override
	public boolean tryApply(Object k, int brightnessDelta, int warmthDelta) {
		return adjustLevel((Levels) k, brightnessDelta, warmthDelta);
	}

	private int readLevel(Method getter, int maximum)
		throws IllegalAccessException, InvocationTargetException {
		int level = (Integer) getter.invoke(device);
		// Out-of-range readings throw IllegalStateException, which read() catches and turns into
		// null.
		if (level < 0 || level > maximum) {
			throw new IllegalStateException("Invalid inkBOOK LED level: " + level);
		}
		return level;
	}

	private void bindDevice(Context appContext)
		throws ClassNotFoundException, IllegalAccessException, InstantiationException,
			   NoSuchMethodException, InvocationTargetException {
		// The context is stored first because applyLevels later uses it to send broadcasts.
		context = appContext;
		final Class<?> utilClass = Class.forName("android.yitoa.rk3566.SysUtil");
		device = utilClass.getConstructor(Context.class).newInstance(context);
		ledbGetter = utilClass.getMethod("getBackLightLedbBrightness");
		ledaGetter = utilClass.getMethod("getBackLightLedaBrightness");
		ledbSetter = utilClass.getMethod("setBackLightLedbBrightness", int.class);
		ledaSetter = utilClass.getMethod("setBackLightLedaBrightness", int.class);
		ledbMax = (Integer) utilClass.getMethod("getBackLightLedbMaxBrightness").invoke(device);
		ledaMax = (Integer) utilClass.getMethod("getBackLightLedaMaxBrightness").invoke(device);

		// Both maximums must be positive; otherwise binding fails and ensureLoaded leaves the
		// device unavailable.
		if (ledbMax <= 0 || ledaMax <= 0) {
			throw new IllegalStateException("Invalid inkBOOK LED ranges");
		}
	}

	private BrightnessMapper computeSettings() {
		final Levels current = read();
		if (current == null) {
			return null;
		}
		// Reuses the cached settings only if converting them back to levels gives exactly what the
		// hardware holds now.
		if (lastSettings != null && current.equals(levelsOf(lastSettings))) {
			return lastSettings;
		}
		// For example, maximums 100 and 200 with reading (50,100) give fromRatios(50, 100, 100,
		// 200, 50.0).
		return BrightnessMapper.fromRatios(Levels.getLedbLevel(current), ledbMax, Levels.getLedaLevel(current), ledaMax, 50.0);
	}

	private Levels levelsOf(BrightnessMapper settings) {
		return new Levels(
				settings.brightnessFor(ledbMax),
				settings.warmthFor(ledaMax)
		);
	}

	public boolean adjustLevel(Levels base, int brightnessDelta, int warmthDelta) {
		// Starts from the given base levels, not the cached settings, and applies the deltas
		// through withOverrides.
		final BrightnessMapper settings = BrightnessMapper.fromRatios(
				Levels.getLedbLevel(base),
				ledbMax,
				Levels.getLedaLevel(base),
				ledaMax,
				50.0
		).withOverrides(brightnessDelta, warmthDelta);
		if (!applyLevels(levelsOf(settings))) {
			return false;
		}
		// Cached only after the write succeeded, so a failed write never shows up in later
		// readings.
		lastSettings = settings;
		return true;
	}

	@Override
	public Levels read() {
		try {
			// Any reflective or range failure on either channel yields null, which callers treat
			// as unavailable.
			return new Levels(
					readLevel(ledbGetter, ledbMax),
					readLevel(ledaGetter, ledaMax)
			);
		} catch (ReflectiveOperationException | RuntimeException e) {
			Log.w("FBReader.EInk", "Cannot read inkBOOK RK3566 front light", e);
			return null;
		}
	}

	public boolean setLevel(Levels target) {
		if (!applyLevels(target)) {
			return false;
		}
		// Raw levels carry no mapped settings, so the cache is dropped and the next reading is
		// recomputed.
		lastSettings = null;
		return true;
	}

	// Broadcasts a light state change before writing the LED levels; on failure
	// tries to restore the previous state and levels.
	private boolean applyLevels(Levels target) {
		final Levels current = read();
		if (current == null) {
			return false;
		}
		// The state changes only when lit-ness flips, e.g. (0,0) to (10,0).
		final boolean stateChanging = current.isLit() != target.isLit();
		try {
			if (stateChanging) {
				context.sendBroadcast(new Intent("com.android.systemui.statusbar.action.light_change")
						.putExtra("state", target.isLit()));
			}
			// Unchanged channels are skipped, but on a state change both are rewritten even if
			// equal.
			if (Levels.getLedbLevel(current) != Levels.getLedbLevel(target) || stateChanging) {
				invokeSetter(ledbSetter, Levels.getLedbLevel(target));
			}
			if (Levels.getLedaLevel(current) != Levels.getLedaLevel(target) || stateChanging) {
				invokeSetter(ledaSetter, Levels.getLedaLevel(target));
			}
			return true;
		} catch (ReflectiveOperationException | RuntimeException e) {
			try {
				if (stateChanging) {
					context.sendBroadcast(new Intent("com.android.systemui.statusbar.action.light_change")
							.putExtra("state", current.isLit()));
				}
				// The finally block restores leda even when restoring ledb throws.
				try {
					invokeSetter(ledbSetter, Levels.getLedbLevel(current));
				} finally {
					invokeSetter(ledaSetter, Levels.getLedaLevel(current));
				}
			} catch (ReflectiveOperationException | RuntimeException rollbackError) {
				// Rollback failures are attached to the original error, so the logged error
				// carries both.
				e.addSuppressed(rollbackError);
			}
			Log.w("FBReader.EInk", "Cannot set inkBOOK RK3566 front light", e);
			return false;
		}
	}

	private void invokeSetter(Method setter, int level)
		throws IllegalAccessException, InvocationTargetException {
		Object result = setter.invoke(device, level);
		// Only Boolean.TRUE counts as success; false or null becomes an exception, which sends
		// applyLevels into its rollback.
		if (!Boolean.TRUE.equals(result)) {
			throw new IllegalStateException("inkBOOK rejected " + setter.getName());
		}
	}
}
