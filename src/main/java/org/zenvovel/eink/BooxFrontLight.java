/*
 * Controls a BOOX front light's two channels through the device SDK's brightness providers and
 * exposes them as percent levels to the FrontLightBackend caller. The first call to any
 * Context-taking method runs initialization once. It picks two providers by model, reads their
 * maxima and checks that their state can be read, and only then builds the LevelController that
 * later calls go through. Snapshots of raw counts and on/off flags act as that controller's
 * tokens: they are read, mapped through BrightnessMapper, applied with write-and-readback checks,
 * and written back on failure. If initialization fails, only brightness is handled, through
 * BooxUtil and a second controller built lazily.
 */
package org.zenvovel.eink;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.function.BooleanSupplier;

import com.onyx.android.sdk.api.device.brightness.BaseBrightnessProvider;
import com.onyx.android.sdk.api.device.brightness.BrightnessController;
import com.onyx.android.sdk.device.BaseDevice;
import com.onyx.android.sdk.device.Device;
import device.DeviceModel;

final class BooxFrontLight extends FrontLightBackend {
	/**
	 * Raw state built by readCurrentState. brightness holds the count read from warmthProvider and
	 * warmth the count read from brightnessProvider, and the two on flags are paired the same way.
	 * savedWarmth copies the field at capture time so that restore can bring it back.
	 */
	private record LightSnapshot(
		int brightness,
		int warmth,
		boolean brightnessOn,
		boolean warmthOn,
		double savedWarmth
	) {}

	/**
	 * Set after the first attempt whether it succeeded or not, so a failed initialization is never
	 * retried. Success is signalled by frontLightController being non-null.
	 */
	private boolean initialized;
	private boolean isNewModel;
	private BaseDevice deviceInfo;
	private Context appContext;
	private BaseBrightnessProvider warmthProvider;
	private BaseBrightnessProvider brightnessProvider;
	private int warmthMax;
	private int brightnessMax;
	private LevelController frontLightController;
	private LevelController fallbackController;
	/**
	 * The warmth of the last target that applyLight wrote in full. It is carried into each
	 * snapshot and passed to BrightnessMapper.fromCounts, and starts at 50.
	 */
	private double savedWarmth = 50;

	static FrontLightBackend create() {
		// Non-BOOX devices get no backend from this factory.
		return DeviceModel.get().isBoox() ? new BooxFrontLight() : null;
	}

	private synchronized boolean ensureInitialized(Context context) {
		if (!initialized) {
			try {
				// Any Throwable raised here, including linkage errors from absent SDK classes, is
				// logged below and leaves frontLightController null. That selects the BooxUtil
				// fallback in every public method.
				BooxUtil.ensureSdk();
				initialize(context);
			} catch (Throwable e) {
				Log.i("FBReader.FrontLight", "BOOX warmth control is unavailable", e);
			}
			initialized = true;
		}
		return frontLightController != null;
	}

	private BrightnessMapper currentTarget() {
		var state = readCurrentState();
		// Null when the providers cannot be read.
		return state != null ? toTarget(state) : null;
	}

	/**
	 * A channel whose light is off is passed as a zero count. On new models the warmth count is
	 * passed even when its flag is off. Each count is paired with the maximum of the provider it
	 * was read from: brightness with warmthMax, warmth with brightnessMax.
	 */
	private BrightnessMapper toTarget(LightSnapshot state) {
		return BrightnessMapper.fromCounts(
			isNewModel,
			state.brightnessOn ? state.brightness : 0,
			warmthMax,
			isNewModel || state.warmthOn ? state.warmth : 0,
			brightnessMax,
			state.savedWarmth
		);
	}

	private void initialize(Context context) {
		appContext = context.getApplicationContext();
		deviceInfo = Device.currentDevice();
		isNewModel = deviceInfo.isNewModel();
		// The provider ids depend on the model. The provider stored in warmthProvider supplies the
		// snapshot's brightness count, and the one in brightnessProvider supplies its warmth
		// count.
		warmthProvider = BrightnessController.getBrightnessProvider(appContext, isNewModel ? 7 : 3);
		brightnessProvider = BrightnessController.getBrightnessProvider(appContext, isNewModel ? 6 : 2);
		if (warmthProvider == null || brightnessProvider == null) {
			throw new IllegalStateException("No BOOX warmth provider");
		}
		warmthMax = warmthProvider.getMaxValue();
		brightnessMax = brightnessProvider.getMaxValue();
		// Throwing here leaves frontLightController null, so a device whose range or state cannot
		// be read falls back instead of getting a controller that would fail on every call.
		if (warmthMax <= 0 || brightnessMax <= 0 || readCurrentState() == null) {
			throw new IllegalStateException("No readable BOOX light range/state");
		}
		// Snapshots serve as the controller's opaque tokens. read captures one. isCurrent writes
		// it back and reports whether the readback matched. tryApply builds a target from it, with
		// the requested levels overriding its values.
		frontLightController = new LevelController(new LevelController.LevelHost() {
			@Override
			public Object read() {
				return readCurrentState();
			}

			@Override
			public boolean isCurrent(Object token) {
				return restore((LightSnapshot) token);
			}

			@Override
			public boolean tryApply(Object token, int brightnessLevel, int warmthLevel) {
				LightSnapshot base = (LightSnapshot) token;
				return applyLight(toTarget(base).withOverrides(brightnessLevel, warmthLevel));
			}

			@Override
			public void notifyChanged() {
				LightSync.sync(this);
			}
		});
	}

	/**
	 * Restores savedWarmth and both counts, then turns off any channel that was off. It returns
	 * true only if the counts and flags read back afterwards all match. Any exception yields false
	 * rather than propagating, because applyLight calls this from its catch block.
	 */
	private boolean restore(LightSnapshot state) {
		try {
			savedWarmth = state.savedWarmth;
			// Each count goes back to the provider it was read from, mirroring the pairing in
			// readCurrentState.
			writeAndVerify(brightnessProvider, state.warmth);
			writeAndVerify(warmthProvider, state.brightness);
			if (!state.warmthOn) {
				deviceInfo.turnOff(brightnessProvider.getKey());
			}
			if (!state.brightnessOn) {
				deviceInfo.turnOff(warmthProvider.getKey());
			}
			// The loop waits only for the on/off flags, polling every 5 ms for up to 100 ms,
			// because writeAndVerify has already confirmed the counts. If the deadline passes, the
			// comparison below still decides the result.
			long deadline = SystemClock.uptimeMillis() + 100;
			var current = readCurrentState();
			while (current != null
				&& (
					current.brightnessOn != state.brightnessOn
						|| current.warmthOn != state.warmthOn
				)
				&& SystemClock.uptimeMillis() < deadline) {
				SystemClock.sleep(5);
				current = readCurrentState();
			}
			return current != null
				&& current.brightness == state.brightness
				&& current.warmth == state.warmth
				&& current.brightnessOn == state.brightnessOn
				&& current.warmthOn == state.warmthOn;
		} catch (Throwable e) {
			Log.w("FBReader.FrontLight", "Cannot restore BOOX front light", e);
			return false;
		}
	}

	/**
	 * Returns null when either provider gives null, a negative value or one above its maximum, or
	 * when any call throws. That null makes initialize reject the device and makes applyLight stop
	 * before writing anything.
	 */
	private LightSnapshot readCurrentState() {
		try {
			Integer warmth = warmthProvider.getValue();
			Integer brightness = brightnessProvider.getValue();
			if (warmth == null || brightness == null
					|| warmth < 0 || brightness < 0
					|| warmth > warmthMax || brightness > brightnessMax) {
				return null;
			}
			return new LightSnapshot(
				warmth,
				brightness,
				deviceInfo.isLightOn(
					appContext,
					warmthProvider.getKey()
				),
				deviceInfo.isLightOn(
					appContext,
					brightnessProvider.getKey()
				),
				savedWarmth
			);
		} catch (Throwable e) {
			Log.w("FBReader.FrontLight", "Cannot read BOOX light levels", e);
			return null;
		}
	}

	/**
	 * Reads the live state as a baseline and converts the target into raw counts. It writes only
	 * the channels whose count or on/off state would change, treating a channel as on when its
	 * final count is above zero. Example: a base count of 40 that is on and a final count of 40
	 * means no write for that channel.
	 */
	private boolean applyLight(BrightnessMapper target) {
		var base = readCurrentState();
		if (base == null) {
			return false;
		}
		try {
			int finalBrightness = target.brightnessOrRaw(
				isNewModel,
				warmthMax
			);
			int finalWarmth = target.warmthOrRaw(
				isNewModel,
				brightnessMax
			);
			boolean changeBrightness =
				finalBrightness != base.brightness
				|| base.brightnessOn != finalBrightness > 0;
			boolean changeWarmth =
				finalWarmth != base.warmth
				|| base.warmthOn != finalWarmth > 0;
			// A lower brightness is written before the warmth, a higher one after it
			boolean brightnessFirst = finalBrightness < base.brightness;
			// Example: going from 120 to 60 writes brightness first and then warmth. Going from 60
			// to 120 writes warmth first and brightness last.
			if (changeBrightness && brightnessFirst) {
				writeAndVerify(warmthProvider, finalBrightness);
			}
			if (changeWarmth) {
				writeAndVerify(brightnessProvider, finalWarmth);
			}
			if (changeBrightness && !brightnessFirst) {
				writeAndVerify(warmthProvider, finalBrightness);
			}
			// Updated only after every write has been verified. On failure, restore resets
			// savedWarmth from the baseline instead.
			savedWarmth = target.warmth;
			return true;
		} catch (Throwable e) {
			// The baseline is written back before logging. The result of restore is ignored and
			// false is returned either way.
			restore(base);
			Log.w(
				"FBReader.FrontLight",
				"Cannot adjust BOOX front light",
				e
			);
			return false;
		}
	}

	/**
	 * Polls the readback every 5 ms for up to 100 ms and throws IllegalStateException if it still
	 * differs. A null readback counts as a mismatch. Callers rely on the throw to abort and
	 * restore.
	 */
	private void writeAndVerify(BaseBrightnessProvider provider, int value) {
		provider.setValue(value);
		long deadline = SystemClock.uptimeMillis() + 100;
		Integer actual = provider.getValue();
		while (
			!Integer.valueOf(value).equals(actual)
				&& SystemClock.uptimeMillis() < deadline
		) {
			SystemClock.sleep(5);
			actual = provider.getValue();
		}
		if (!Integer.valueOf(value).equals(actual)) {
			throw new IllegalStateException(
				"BOOX light write/readback failed: "
					+ provider.getKey()
					+ ", expected "
					+ value
					+ ", got "
					+ actual
			);
		}
	}

	@Override
	int getBrightness(Context context) {
		if (!ensureInitialized(context)) {
			// The fallback reports a 0 to 100 percent or -1, which matches the -1 used below when
			// the state is unreadable.
			return BooxUtil.readFrontLightLevel(context);
		}
		var target = currentTarget();
		return target != null ? (int) Math.round(target.brightness) : -1;
	}

	@Override
	boolean hasBrightness() {
		// Brightness is always offered, through BooxUtil when the SDK path is unavailable.
		return true;
	}

	@Override
	boolean hasWarmth(Context context) {
		// Warmth is offered only when SDK initialization succeeded.
		return ensureInitialized(context);
	}

	@Override
	int getWarmth(Context context) {
		var target = ensureInitialized(context) ? currentTarget() : null;
		return target != null ? (int) Math.round(target.warmth) : -1;
	}

	@Override
	String getPrefKey() {
		return "onyx_front_light";
	}

	@Override
	void apply(Context context, boolean changed, int brightness, int warmth) {
		if (ensureInitialized(context)) {
			frontLightController.update(changed, brightness, warmth);
		} else {
			// Built once with the application context and reused by later calls.
			if (fallbackController == null) {
				var app = context.getApplicationContext();
				fallbackController = new LevelController(
					new LevelController.LevelHost() {
						@Override
						public Object read() {
							// The token is the restore closure from captureBrightness, or null
							// when nothing could be captured. A null token makes the call below
							// throw NullPointerException, which is caught, so isCurrent reports
							// false.
							return BooxUtil.captureBrightness(app);
						}

						@Override
						public boolean isCurrent(Object token) {
							try {
								return ((BooleanSupplier) token).getAsBoolean();
							} catch (RuntimeException | LinkageError e) {
								Log.w(
									"FBReader.FrontLight",
									"Cannot restore BOOX brightness",
									e
								);
								return false;
							}
						}

						@Override
						public boolean tryApply(
							Object token,
							int brightnessLevel,
							int warmthLevel
						) {
							// Only the brightness level is written on this path. warmthLevel is
							// ignored.
							return BooxUtil.setFrontLightLevel(
								app,
								brightnessLevel
							);
						}

						@Override
						public void notifyChanged() {
							LightSync.sync(this);
						}
					}
				);
			}
			// Warmth is passed as -1 because this host never writes warmth.
			fallbackController.update(changed, brightness, -1);
		}
	}

	@Override
	boolean setBrightnessPercent(Context context, int percent) {
		// On the fallback path this returns false until apply has created fallbackController.
		return ensureInitialized(context)
			? frontLightController.setBrightness(percent)
			: fallbackController != null
				&& fallbackController.setBrightness(percent);
	}

	@Override
	boolean setWarmthPercent(Context context, int percent) {
		// Always false when the SDK controller could not be built.
		return ensureInitialized(context)
			&& frontLightController.setWarmth(percent);
	}
}
