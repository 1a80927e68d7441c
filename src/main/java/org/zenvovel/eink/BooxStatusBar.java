/*
 * Makes the system bars dark on BOOX devices while the feature is enabled, by switching the app's
 * e-ink configuration and recolouring each attached activity's window. SdkBridge reaches hidden
 * Onyx and framework classes through reflection, and it builds a local copy of the app config
 * whose paint settings have fill contrast 0 and fill EAC off. BooxConfigSwitcher is built on that
 * bridge. All state is static. setEnabled initializes once, attach registers one pre-draw listener
 * per activity, and any error disables the feature permanently, restores the original config and
 * repaints every tracked window.
 */
package org.zenvovel.eink;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsetsController;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import device.DeviceModel;

public abstract class BooxStatusBar {

	/**
	 * Every lookup runs in the constructor. A missing class or method therefore fails construction
	 * with ClassNotFoundException or NoSuchMethodException instead of failing later during
	 * drawing.
	 */
	private static final class SdkBridge implements BooxConfigSwitcher.ConfigAccessor {
		final Method readAppConfigMethod;
		final Method updateAppConfigMethod;
		final Constructor appConfigConstructor;
		final Constructor activityConfigConstructor;
		final Constructor paintConfigConstructor;
		final Method getGlobalActivityConfigMethod;
		final Method getActivityConfigMapMethod;
		final Method setGlobalActivityConfigMethod;
		final Method setActivityConfigMapMethod;
		final Method getPaintConfigMethod;
		final Method setPaintConfigMethod;
		final Method setFillContrastMethod;
		final Method setFillEacMethod;
		final Method getViewRootImplMethod;
		final Method dispatchFullRedrawMethod;

		SdkBridge() throws ClassNotFoundException, NoSuchMethodException {
			var eInkHelper =
				Class.forName("android.onyx.optimization.EInkHelper");
			var appConfig = Class.forName(
				"android.onyx.optimization.data.v2.EACAppConfig"
			);
			var activityConfig = Class.forName(
				"android.onyx.optimization.data.v2.EACActivityConfig"
			);
			var paintConfig = Class.forName(
				"android.onyx.optimization.data.v2.EACPaintConfig"
			);
			readAppConfigMethod = eInkHelper.getDeclaredMethod(
				"getReadOnlyAppConfig"
			);
			// Fetched with getDeclaredMethod and made accessible so that it can be invoked even if
			// it is not public.
			readAppConfigMethod.setAccessible(true);
			updateAppConfigMethod = eInkHelper.getMethod(
				"updateAppConfig",
				appConfig
			);
			// These constructors take an instance of their own class. They are used to copy
			// configs rather than edit the objects the system returns.
			appConfigConstructor = appConfig.getConstructor(appConfig);
			activityConfigConstructor = activityConfig.getConstructor(
				activityConfig
			);
			paintConfigConstructor = paintConfig.getConstructor(paintConfig);
			getGlobalActivityConfigMethod = appConfig.getMethod(
				"getGlobalActivityConfig"
			);
			getActivityConfigMapMethod = appConfig.getMethod(
				"getActivityConfigMap"
			);
			setGlobalActivityConfigMethod = appConfig.getMethod(
				"setGlobalActivityConfig",
				activityConfig
			);
			setActivityConfigMapMethod = appConfig.getMethod(
				"setActivityConfigMap",
				Map.class
			);
			getPaintConfigMethod = activityConfig.getMethod("getPaintConfig");
			setPaintConfigMethod = activityConfig.getMethod(
				"setPaintConfig",
				paintConfig
			);
			setFillContrastMethod = paintConfig.getMethod(
				"setFillContrast",
				int.class
			);
			setFillEacMethod = paintConfig.getMethod(
				"setFillEAC",
				boolean.class
			);
			// These framework methods are looked up only after setEnabled has called
			// BooxUtil.ensureSdk.
			getViewRootImplMethod = View.class.getMethod("getViewRootImpl");
			dispatchFullRedrawMethod = Class.forName(
				"android.view.ViewRootImpl"
			).getMethod("dispatchFullRedraw");
		}

		/**
		 * Copies an activity config and its paint config, sets fill contrast 0 and fill EAC off on
		 * the paint copy, and attaches that copy to the activity copy. The setters act only on the
		 * copies.
		 */
		private Object copyPaintConfig(Object source)
			throws IllegalAccessException, InstantiationException, InvocationTargetException {
			var copy = activityConfigConstructor.newInstance(source);
			var paint = paintConfigConstructor.newInstance(
				getPaintConfigMethod.invoke(source)
			);
			setFillContrastMethod.invoke(paint, 0);
			setFillEacMethod.invoke(paint, false);
			setPaintConfigMethod.invoke(copy, paint);
			return copy;
		}

		@Override
		public Object getCurrentConfig() throws IllegalAccessException, InvocationTargetException {
			// The helper methods are static, so the receiver is null.
			return readAppConfigMethod.invoke(null);
		}

		@Override
		public void setCurrentConfig(Object config) throws IllegalAccessException, InvocationTargetException {
			updateAppConfigMethod.invoke(null, config);
		}

		/**
		 * Copies the app config, then replaces its global activity config and every entry of its
		 * per-activity map with patched copies, keeping the map keys. An empty source map yields
		 * an empty replacement map.
		 */
		@Override
		public Object createLocalConfig(Object source)
			throws IllegalAccessException, InstantiationException, InvocationTargetException {
			var copy = appConfigConstructor.newInstance(source);
			setGlobalActivityConfigMethod.invoke(
				copy,
				copyPaintConfig(getGlobalActivityConfigMethod.invoke(source))
			);
			var replacements = new HashMap<>();
			var configuredActivities = (Map<?, ?>)
				getActivityConfigMapMethod.invoke(source);
			for (var entry : configuredActivities.entrySet()) {
				replacements.put(entry.getKey(), copyPaintConfig(entry.getValue()));
			}
			setActivityConfigMapMethod.invoke(copy, replacements);
			return copy;
		}
	}

	/**
	 * Captures, at construction, the original status bar colour and only the light-bar bits of the
	 * window state. Disabling can then put back exactly those values while leaving other flags
	 * alone.
	 */
	private static final class StatusBarPreDrawListener
		implements ViewTreeObserver.OnPreDrawListener {
		private final Window window;
		private final View decorView;
		private final int originalStatusBarColor;
		private final int originalVisibility;
		private final int originalAppearance;

		StatusBarPreDrawListener(Window window) {
			this.window = window;
			this.decorView = window.getDecorView();
			this.originalStatusBarColor = window.getStatusBarColor();
			this.originalVisibility =
				decorView.getSystemUiVisibility()
					& (
						View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
							| View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
					);
			// 0 below API 30 or when the window has no insets controller.
			this.originalAppearance =
				Build.VERSION.SDK_INT >= 30
					&& window.getInsetsController() != null
				? window.getInsetsController().getSystemBarsAppearance()
					& (
						WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
							| WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
					)
				: 0;
		}

		/**
		 * When enabled, the bar is black and both light-bar flags are cleared. When disabled, the
		 * captured values return. Each write happens only if the value differs, so the repeated
		 * pre-draw calls leave an unchanged window untouched.
		 */
		private void applyStatusBar() {
			int color = isEnabled() ? Color.BLACK : originalStatusBarColor;
			if (window.getStatusBarColor() != color) {
				window.setStatusBarColor(color);
			}
			// & binds tighter than |, so the light bits are cleared first and the saved bits are
			// ORed back only when disabled. Example: with saved LIGHT_STATUS_BAR, enabled gives
			// neither bit, and disabled restores that bit while LIGHT_NAVIGATION_BAR stays clear.
			int visibility =
				decorView.getSystemUiVisibility()
					& ~(
						View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
							| View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
					)
					| (isEnabled() ? 0 : originalVisibility);
			if (visibility != decorView.getSystemUiVisibility()) {
				decorView.setSystemUiVisibility(visibility);
			}
			if (Build.VERSION.SDK_INT >= 30) {
				WindowInsetsController controller =
					window.getInsetsController();
				int appearance = isEnabled() ? 0 : originalAppearance;
				if (
					controller != null
						&& (
							controller.getSystemBarsAppearance()
								& (
									WindowInsetsController
										.APPEARANCE_LIGHT_STATUS_BARS
										| WindowInsetsController
											.APPEARANCE_LIGHT_NAVIGATION_BARS
								)
						)
						!= appearance
				) {
					controller.setSystemBarsAppearance(
						appearance,
						WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
							| WindowInsetsController
								.APPEARANCE_LIGHT_NAVIGATION_BARS
					);
				}
			}
		}

		/**
		 * Reapplies the bar colours, then asks the view root for a full redraw through the hidden
		 * method, skipping that step when getViewRootImpl returns null. Finally it requests insets
		 * and invalidates the decor view.
		 */
		void refresh() throws IllegalAccessException, InvocationTargetException {
			applyStatusBar();
			Object root =
				BooxStatusBar.getSdk().getViewRootImplMethod.invoke(decorView);
			if (root != null) {
				BooxStatusBar.getSdk().dispatchFullRedrawMethod.invoke(root);
			}
			decorView.requestApplyInsets();
			decorView.invalidate();
		}

		@Override
		public boolean onPreDraw() {
			if (!isEnabled()) {
				// Returning true lets the frame draw as usual.
				return true;
			}
			try {
				// When the switcher reports true, every tracked window is refreshed and this draw
				// pass is cancelled by returning false, so the refreshed views draw again later.
				if (BooxStatusBar.getHelper().applyLocalConfig()) {
					for (
						StatusBarPreDrawListener listener :
						BooxStatusBar.getListeners().values()
					) {
						listener.refresh();
					}
					return false;
				}
				applyStatusBar();
			} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
				// Any failure disables the feature, and the frame is still allowed to draw.
				BooxStatusBar.onError(e);
			}
			return true;
		}
	}

	private static SdkBridge sdkBridge;
	private static BooxConfigSwitcher helper;
	private static boolean initialized;
	private static boolean enabled;
	/**
	 * Set only by disable and never cleared, so later setEnabled(true) calls cannot turn the
	 * feature back on.
	 */
	private static boolean failed;
	/**
	 * Entries are added by attach and removed only by detach.
	 */
	private static final Map<Activity, StatusBarPreDrawListener>
		activityListeners = new HashMap<>();

	static SdkBridge getSdk() {
		return sdkBridge;
	}

	static boolean isEnabled() {
		return enabled;
	}

	static BooxConfigSwitcher getHelper() {
		return helper;
	}

	static Map<Activity, StatusBarPreDrawListener> getListeners() {
		return activityListeners;
	}

	static void onError(Throwable error) {
		disable(error);
	}

	/**
	 * The flags are set before restoring so that each listener's refresh sees isEnabled false and
	 * puts back the original colours. Cleanup failures are attached to the first error as
	 * suppressed exceptions, so a single warning carries all of them.
	 */
	private static void disable(Throwable error) {
		enabled = false;
		failed = true;
		try {
			if (helper != null) {
				helper.restoreOriginalConfig();
			}
		} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
			error.addSuppressed(e);
		}
		for (
			StatusBarPreDrawListener listener : activityListeners.values()
		) {
			try {
				listener.refresh();
			} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
				error.addSuppressed(e);
			}
		}
		Log.w(
			"FBReader.EInk",
			"Cannot apply BOOX dark status bar; keeping software inversion",
			error
		);
	}

	public static void setEnabled(boolean value) {
		// Runs only on the first call with true. If construction failed, helper stays null for
		// good and enabled can never become true.
		if (!initialized && value) {
			initialized = true;
			if (DeviceModel.getInstance().isBoox()) {
				try {
					BooxUtil.ensureSdk();
					sdkBridge = new SdkBridge();
					helper = new BooxConfigSwitcher(sdkBridge);
				} catch (ClassNotFoundException | NoSuchMethodException e) {
					// Missing SDK classes or methods are ignored silently.
				} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
					// Reached for any other reflective, runtime or linkage failure.
					// ClassNotFoundException and NoSuchMethodException are subclasses of
					// ReflectiveOperationException, so they must be caught by the silent clause
					// before this one.
					Log.w("FBReader.EInk", "BOOX dark status bar is unavailable", e);
				}
			}
		}
		// Example: on a non-BOOX device helper stays null, so setEnabled(true) leaves enabled
		// false.
		enabled = value && helper != null && !failed;
		try {
			// Listeners are refreshed only when the switcher call matching the new state reports
			// true. Any error goes through disable.
			if (helper != null && (enabled ? helper.applyLocalConfig() : helper.restoreOriginalConfig())) {
				for (
					StatusBarPreDrawListener listener : activityListeners.values()
				) {
					listener.refresh();
				}
			}
		} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
			disable(e);
		}
	}

	public static void attach(Activity activity) {
		// An activity attached while the feature is disabled is not tracked, so a later
		// setEnabled(true) does not refresh it.
		if (!enabled || activityListeners.containsKey(activity)) {
			return;
		}
		try {
			final StatusBarPreDrawListener listener =
				new StatusBarPreDrawListener(activity.getWindow());
			// The activity is tracked before the listener is registered and refreshed, so if
			// refresh throws, disable still finds this window and detach can still remove it.
			activityListeners.put(activity, listener);
			listener.decorView
				.getViewTreeObserver()
				.addOnPreDrawListener(listener);
			listener.refresh();
		} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
			disable(e);
		}
	}

	public static void detach(Activity activity) {
		final StatusBarPreDrawListener listener =
			activityListeners.remove(activity);
		// Removing a listener from a dead ViewTreeObserver throws IllegalStateException, hence the
		// isAlive check. The map entry is removed either way.
		if (
			listener != null
				&& listener.decorView
					.getViewTreeObserver()
					.isAlive()
		) {
			listener.decorView
				.getViewTreeObserver()
				.removeOnPreDrawListener(listener);
		}
	}
}
