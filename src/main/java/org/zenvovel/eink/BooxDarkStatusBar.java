/*
 * Switches a BOOX device to a dark status bar by cloning the system e-ink app config with fill
 * contrast and fill EAC turned off, and by painting each attached activity's status bar black with
 * its light-bar flags cleared. The first enabling call to setDarkStatusBarEnabled builds the
 * reflective API and config switcher; later calls apply or restore the config. attachStatusBar
 * registers one pre-draw listener per activity that reapplies config and style before drawing, and
 * detachStatusBar removes it. All state is static and shared, and every reflective failure goes
 * through disableDarkStatusBar, which turns the feature off for good and repaints all attached
 * windows.
 */
package org.zenvovel.eink;

import device.DeviceModel;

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
import java.util.Set;

import static android.view.View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
import static android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
import static android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
import static android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;

public abstract class BooxDarkStatusBar {

	/**
	 * These package-level accessors let the nested pre-draw listener reach the shared static
	 * state.
	 */
	static ReflectiveOnyxApi getReflectedApi() {
		return reflectedApi;
	}

	static boolean isDarkStatusBarActive() {
		return darkStatusBarActive;
	}

	static BooxConfigSwitcher getDarkModeController() {
		return darkModeController;
	}

	static Map<Activity, StatusBarPreDrawListener> getStatusBarListeners() {
		return statusBarListeners;
	}

	/**
	 * Entry point the listener uses to report a failure raised during onPreDraw.
	 */
	static void handleFailure(Throwable exception) {
		disableDarkStatusBar(exception);
	}

	/**
	 * Clears the active flag before refreshing listeners, so applyStatusBarStyle restores each
	 * window's original colour and flags. The failed flag is never reset anywhere in this class,
	 * so later enabling calls leave the feature off. Secondary errors are added to the original
	 * exception as suppressed, so one failing listener does not stop the others and the log shows
	 * all of them.
	 */
	private static void disableDarkStatusBar(Throwable exception) {
		darkStatusBarActive = false;
		failed = true;
		try {
			if (darkModeController != null) {
				darkModeController.restoreOriginalConfig();
			}
		} catch (ReflectiveOperationException|RuntimeException|LinkageError secondary) {
			exception.addSuppressed(secondary);
		}
		for (StatusBarPreDrawListener listener : statusBarListeners.values()) {
			try {
				listener.refreshWindow();
			} catch (ReflectiveOperationException|RuntimeException|LinkageError secondary) {
				exception.addSuppressed(secondary);
			}
		}
		Log.w(TAG, "Cannot apply BOOX dark status bar; keeping software inversion", exception);
	}

	public static void setDarkStatusBarEnabled(boolean enabled) {
		// Setup runs at most once, on the first call with enabled true. If the device check fails
		// or construction throws, darkModeController stays null and setup is not retried, because
		// initAttempted is already set.
		if (!initAttempted && enabled) {
			initAttempted = true;
			if (DeviceModel.getInstance().isBoox()) {
				try {
					BooxDisplayControl.ensureSdkReady();
					// If the ReflectiveOnyxApi constructor throws, the switcher is never created
					// and the feature stays inactive.
					reflectedApi = new ReflectiveOnyxApi();
					darkModeController = new BooxConfigSwitcher(reflectedApi);
				} catch (ClassNotFoundException|NoSuchMethodException expected) {
					// The dark status-bar API is not present on this device; skip it silently.
				} catch (ReflectiveOperationException|RuntimeException|LinkageError failure) {
					Log.w(TAG, "BOOX dark status bar is unavailable", failure);
				}
			}
		}
		// Active only when enabling is requested, a switcher exists and no earlier failure
		// occurred.
		darkStatusBarActive = enabled && darkModeController != null && !failed;
		try {
			// Windows are repainted only when applyLocalConfig or restoreOriginalConfig returns
			// true.
			if (darkModeController != null
					&& (darkStatusBarActive ? darkModeController.applyLocalConfig() : darkModeController.restoreOriginalConfig())) {
				for (StatusBarPreDrawListener listener : statusBarListeners.values()) {
					listener.refreshWindow();
				}
			}
		} catch (ReflectiveOperationException|RuntimeException|LinkageError failure) {
			disableDarkStatusBar(failure);
		}
	}

	public static void attachStatusBar(Activity activity) {
		// The containsKey check keeps each activity to at most one listener.
		if (!darkStatusBarActive || statusBarListeners.containsKey(activity)) {
			return;
		}
		try {
			final StatusBarPreDrawListener listener =
				new StatusBarPreDrawListener(activity.getWindow());
			// The listener is stored before the first refresh, so if that refresh fails,
			// disableDarkStatusBar also restores this window.
			statusBarListeners.put(activity, listener);
			listener.decorView.getViewTreeObserver().addOnPreDrawListener(listener);
			listener.refreshWindow();
		} catch (ReflectiveOperationException|RuntimeException|LinkageError failure) {
			disableDarkStatusBar(failure);
		}
	}

	/**
	 * Works even while the feature is inactive. The isAlive check is needed because removing a
	 * listener from a dead ViewTreeObserver throws IllegalStateException.
	 */
	public static void detachStatusBar(Activity activity) {
		final StatusBarPreDrawListener listener = statusBarListeners.remove(activity);
		if (listener != null && listener.decorView.getViewTreeObserver().isAlive()) {
			listener.decorView.getViewTreeObserver().removeOnPreDrawListener(listener);
		}
	}

	/**
	 * Resolves the hidden Onyx config classes and methods once. A missing class or method makes
	 * the constructor throw ClassNotFoundException or NoSuchMethodException, which
	 * setDarkStatusBarEnabled treats as an unsupported device.
	 */
	private static final class ReflectiveOnyxApi implements BooxConfigSwitcher.ConfigAccessor {
		final Method readOnlyConfigMethod;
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

		ReflectiveOnyxApi() throws ClassNotFoundException, NoSuchMethodException {
			final Class<?> einkHelper =
				Class.forName("android.onyx.optimization.EInkHelper");
			final Class appConfig =
				Class.forName("android.onyx.optimization.data.v2.EACAppConfig");
			final Class activityConfig =
				Class.forName("android.onyx.optimization.data.v2.EACActivityConfig");
			final Class paintConfig =
				Class.forName("android.onyx.optimization.data.v2.EACPaintConfig");

			// getDeclaredMethod plus setAccessible also finds a non-public method, which getMethod
			// would not.
			readOnlyConfigMethod = einkHelper.getDeclaredMethod("getReadOnlyAppConfig");
			readOnlyConfigMethod.setAccessible(true);
			updateAppConfigMethod = einkHelper.getMethod("updateAppConfig", appConfig);
			// Each config type is copied through a constructor that takes an instance of the same
			// type.
			appConfigConstructor = appConfig.getConstructor(appConfig);
			activityConfigConstructor = activityConfig.getConstructor(activityConfig);
			paintConfigConstructor = paintConfig.getConstructor(paintConfig);
			getGlobalActivityConfigMethod = appConfig.getMethod("getGlobalActivityConfig");
			getActivityConfigMapMethod = appConfig.getMethod("getActivityConfigMap");
			setGlobalActivityConfigMethod =
				appConfig.getMethod("setGlobalActivityConfig", activityConfig);
			setActivityConfigMapMethod = appConfig.getMethod("setActivityConfigMap", Map.class);
			getPaintConfigMethod = activityConfig.getMethod("getPaintConfig");
			setPaintConfigMethod = activityConfig.getMethod("setPaintConfig", paintConfig);
			setFillContrastMethod = paintConfig.getMethod("setFillContrast", int.class);
			setFillEacMethod = paintConfig.getMethod("setFillEAC", boolean.class);
			// These ViewRootImpl lookups serve refreshWindow, not the config accessor methods.
			getViewRootImplMethod = View.class.getMethod("getViewRootImpl");
			dispatchFullRedrawMethod = Class.forName("android.view.ViewRootImpl")
				.getMethod("dispatchFullRedraw");
		}

		// Copies an activity config with fill contrast and fill EAC turned off.
		private Object buildPaintConfig(Object activityConfig)
			throws IllegalAccessException,InstantiationException,InvocationTargetException {
			final Object updatedActivityConfig =
				activityConfigConstructor.newInstance(activityConfig);
			// The setters below act on a newly constructed paint config, not on the object
			// returned by getPaintConfig.
			final Object updatedPaintConfig =
				paintConfigConstructor.newInstance(getPaintConfigMethod.invoke(activityConfig));
			setFillContrastMethod.invoke(updatedPaintConfig, 0);
			setFillEacMethod.invoke(updatedPaintConfig, false);
			setPaintConfigMethod.invoke(updatedActivityConfig, updatedPaintConfig);
			return updatedActivityConfig;
		}

		@Override
		public Object getCurrentConfig()
			throws IllegalAccessException,InvocationTargetException {
			// EInkHelper methods are invoked with a null receiver, as static methods.
			return readOnlyConfigMethod.invoke(null);
		}

		@Override
		public void setCurrentConfig(Object config)
			throws IllegalAccessException,InvocationTargetException {
			updateAppConfigMethod.invoke(null,config);
		}

		@Override
		public Object createLocalConfig(Object source)
			throws IllegalAccessException,InstantiationException,InvocationTargetException {
			// The copy gets a stripped global activity config, and every entry of the per-activity
			// map is replaced under the same key. An empty source map yields an empty map.
			final Object localConfig = appConfigConstructor.newInstance(source);
			setGlobalActivityConfigMethod.invoke(localConfig,
				buildPaintConfig(getGlobalActivityConfigMethod.invoke(source)));

			Map activityConfigs = new HashMap();
			Map sourceConfigs = (Map)getActivityConfigMapMethod.invoke(source);
			for (Map.Entry entry : (Set<Map.Entry>)sourceConfigs.entrySet()) {
				activityConfigs.put(entry.getKey(), buildPaintConfig(entry.getValue()));
			}
			setActivityConfigMapMethod.invoke(localConfig, activityConfigs);
			return localConfig;
		}
	}

	/**
	 * Captures the window's status bar colour and light-bar bits at attach time, so turning the
	 * feature off restores those values rather than defaults.
	 */
	private static final class StatusBarPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
		private final Window window;
		private final View decorView;
		private final int originalStatusBarColor;
		private final int originalSystemUiFlags;
		private final int originalAppearance;

		StatusBarPreDrawListener(Window window) {
			this.window = window;
			this.decorView = window.getDecorView();
			this.originalStatusBarColor = window.getStatusBarColor();
			// Only the light status bar and light navigation bar bits are kept; other visibility
			// bits are not restored from this snapshot.
			this.originalSystemUiFlags =
				decorView.getSystemUiVisibility()
					& (SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
			// Before Android R, or when the window has no insets controller, the snapshot is 0.
			this.originalAppearance =
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
					&& window.getInsetsController() != null
					? window.getInsetsController().getSystemBarsAppearance()
						& (APPEARANCE_LIGHT_STATUS_BARS | APPEARANCE_LIGHT_NAVIGATION_BARS)
					: 0;
		}

		/**
		 * Runs on every pre-draw pass, so each setter is called only when the current value
		 * differs from the target, avoiding redundant writes. When active, the targets are black
		 * and no light bits; otherwise they are the attach-time snapshot.
		 */
		private void applyStatusBarStyle() {
			final int targetStatusBarColor =
				isDarkStatusBarActive() ? Color.BLACK : originalStatusBarColor;
			if (window.getStatusBarColor() != targetStatusBarColor) {
				window.setStatusBarColor(targetStatusBarColor);
			}

			// Both light bits are cleared from the current flags and all other bits are kept; the
			// original light bits are ORed back only when inactive.
			int targetSystemUiFlags =
				decorView.getSystemUiVisibility()
					& ~(SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
			targetSystemUiFlags |= isDarkStatusBarActive() ? 0 : originalSystemUiFlags;
			if (targetSystemUiFlags != decorView.getSystemUiVisibility()) {
				decorView.setSystemUiVisibility(targetSystemUiFlags);
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				final WindowInsetsController controller = window.getInsetsController();
				final int targetAppearance = isDarkStatusBarActive() ? 0 : originalAppearance;
				if (controller != null
					&& (controller.getSystemBarsAppearance()
						& (APPEARANCE_LIGHT_STATUS_BARS | APPEARANCE_LIGHT_NAVIGATION_BARS))
						!= targetAppearance) {
					// The mask limits the update to the two light-bar appearance bits.
					controller.setSystemBarsAppearance(
						targetAppearance,
						APPEARANCE_LIGHT_STATUS_BARS | APPEARANCE_LIGHT_NAVIGATION_BARS);
				}
			}
		}

		/**
		 * Styles the bars, then forces a full redraw through the hidden ViewRootImpl call when the
		 * view has a root (it is null before attachment), then requests insets and invalidates.
		 * Callers catch the reflective exceptions.
		 */
		void refreshWindow() throws IllegalAccessException,InvocationTargetException {
			applyStatusBarStyle();
			final Object viewRootImpl =
				getReflectedApi().getViewRootImplMethod.invoke(decorView);
			if (viewRootImpl != null) {
				getReflectedApi().dispatchFullRedrawMethod.invoke(viewRootImpl);
			}
			decorView.requestApplyInsets();
			decorView.invalidate();
		}

		@Override
		public boolean onPreDraw() {
			if (!isDarkStatusBarActive()) {
				return true;
			}
			try {
				if (getDarkModeController().applyLocalConfig()) {
					for (StatusBarPreDrawListener listener : getStatusBarListeners().values()) {
						listener.refreshWindow();
					}
					return false;
				}
				applyStatusBarStyle();
				return true;
			} catch (ReflectiveOperationException|RuntimeException|LinkageError failure) {
				handleFailure(failure);
				return true;
			}
		}
	}

	private static final String TAG = "FBReader.EInk";

	/**
	 * Entries hold their Activity until detachStatusBar removes them.
	 */
	private static final Map<Activity, StatusBarPreDrawListener> statusBarListeners =
		new HashMap<>();

	/**
	 * Guards the one-time setup in setDarkStatusBarEnabled.
	 */
	private static boolean initAttempted;
	private static boolean darkStatusBarActive;
	private static boolean failed;
	private static ReflectiveOnyxApi reflectedApi;
	private static BooxConfigSwitcher darkModeController;
}
