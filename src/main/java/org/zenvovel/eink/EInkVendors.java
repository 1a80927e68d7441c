/*
 * Maps the detected device model to a vendor and routes each e-ink operation (vendor naming,
 * animator tuning, fast-mode setup, animation handles, full-refresh requests and capability
 * checks) to that vendor's helper class. Each vendor-dependent method calls currentVendor()
 * afresh, so no vendor choice is cached here. createAnimationHandle switches the screen into a
 * fast mode and returns an AnimationHandle whose runOnce undoes it. Callers get null when the
 * vendor has no such mode or entering it failed.
 */
package org.zenvovel.eink;

import device.DeviceModel;
import util.ViewFinder;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.view.View;

public abstract class EInkVendors {
	/**
	 * Groups device models by vendor. displayName is the label vendorName returns; GENERIC has
	 * none, so vendorName substitutes a string resource for it.
	 */
	private enum Vendor {
		BOOX("BOOX / Onyx"),
		VIWOODS("Viwoods"),
		INKBOOK("inkBOOK"),
		MOAAN("Moaan / InkPalm"),
		NOOK("Nook"),
		GENERIC(null);

		final String displayName;
		Vendor(String displayName) {
			this.displayName = displayName;
		}
	}

	/**
	 * Wraps the action that leaves an animation mode. A null action makes runOnce a no-op, which
	 * is how a handle signals success when there is nothing to undo.
	 */
	public static final class AnimationHandle {
		private Runnable action;

		private AnimationHandle(Runnable action) {
			this.action = action;
		}

		/**
		 * Reads and clears the action while holding the lock, so a second call, even from another
		 * thread, finds null and does nothing. The action itself runs inside the lock.
		 */
		public synchronized void runOnce() {
			final Runnable action = this.action;
			this.action = null;
			if (action != null) {
				action.run();
			}
		}
	}

	/**
	 * Model constants not listed here, including unknown devices, become GENERIC, which gets no
	 * vendor-specific behaviour in the methods below.
	 */
	private static Vendor currentVendor() {
		switch (DeviceModel.current()) {
		case ONYX_LIVINGSTONE:
		case ONYX_GOCOLOR7:
		case BOOX:
			return Vendor.BOOX;
		case VIWOODS_AIPAPER_READER:
		case VIWOODS_OTHER:
			return Vendor.VIWOODS;
		case INKBOOK_EREADER:
		case INKBOOK_COLOR_EREADER:
			return Vendor.INKBOOK;
		case INKPALMPLUS_EREADER:
			return Vendor.MOAAN;
		case NOOK:
		case NOOK12:
			return Vendor.NOOK;
		default:
			return Vendor.GENERIC;
		}
	}

	public static String vendorName(Context context) {
		final Vendor vendor = currentVendor();
		// GENERIC carries a null displayName, so its name comes from the context's string
		// resources instead.
		return vendor == Vendor.GENERIC ? context.getString(ThemeResources.themeStyle) : vendor.displayName;
	}

	public static boolean isSupported() {
		return true;
	}

	public static void tuneAnimator(Animator animator) {
		switch (currentVendor()) {
		case BOOX:
			// Shortens the animation to two thirds of its length, rounded to whole milliseconds;
			// for example, 300 ms becomes 200 ms.
			animator.setDuration(Math.round(animator.getDuration() * (2f / 3f)));
			break;
		case VIWOODS:
			animator.setStartDelay(100);
			break;
		}
	}

	public static void applyViwoodsRefresh() {
		// Only one vendor has anything to set up here; every other vendor returns without effect.
		switch (currentVendor()) {
		case VIWOODS:
			EnoteSettingBridge.enableFastMode();
			break;
		}
	}

	public static AnimationHandle createAnimationHandle(View view) {
		switch (currentVendor()) {
		case BOOX:
			// A handle is made only when enabling succeeded, so a false result leaves the caller
			// with nothing to undo.
			return BooxDisplayControl.enableAnimationUpdate() ? new AnimationHandle(BooxDisplayControl::disableAnimationUpdate) : null;
		case INKBOOK:
			// The SDK calls take an activity, so the view's activity is looked up first; if none
			// is found, no handle is returned.
			Activity inkBookActivity = ViewFinder.findActivity(view);
			if (inkBookActivity == null) {
				return null;
			}
			InkBookSupport.InkBookAnimation animation = InkBookSupport.beginAnimation(inkBookActivity);
			return animation != null ? new AnimationHandle(() -> InkBookSupport.endAnimation(view, animation)) : null;
		case VIWOODS:
			// Fast mode has no undo step on this path, so success is signalled by a handle with a
			// null action.
			return EnoteSettingBridge.enableFastMode() ? new AnimationHandle(null) : null;
		case MOAAN:
			// The SDK call needs the view's context, so a null view yields no handle.
			if (view == null) {
				return null;
			}
			MoaanEinkSdk.ModeState state = MoaanEinkSdk.enableAnimationMode(view.getContext());
			return state != null ? new AnimationHandle(() -> MoaanEinkSdk.restoreAnimationMode(state)) : null;
		default:
			return null;
		}
	}

	public static boolean isEInkActive(Activity activity) {
		if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
			return false;
		}
		// Because || short-circuits, the overlay is installed only when isEInkScreen returns
		// false, and its result then decides.
		return isEInkScreen(activity) || ActivityOverlay.installOverlay(activity);
	}

	/**
	 * Three of the four vendor branches answer by requesting a full refresh, so this check redraws
	 * the screen on those devices; the result is whether that request succeeded.
	 */
	private static boolean isEInkScreen(Activity activity) {
		switch (currentVendor()) {
		case BOOX:
			return BooxDisplayControl.requestFullRefresh(activity.getWindow().getDecorView());
		case INKBOOK:
			return InkBookSupport.requestFullRefresh(activity);
		case VIWOODS:
			return EnoteSettingBridge.queryStatus();
		case NOOK:
			return NookScreen.requestFullRefresh(activity);
		default:
			return false;
		}
	}

	/**
	 * Two vendors are always reported as capable, while two others depend on a runtime probe of
	 * their SDK.
	 */
	public static boolean supportsRefreshControl() {
		switch (currentVendor()) {
		case BOOX:
		case INKBOOK:
			return true;
		case VIWOODS:
			return EnoteSettingBridge.hasFastModeMethod();
		case MOAAN:
			return MoaanEinkSdk.isAvailable();
		default:
			return false;
		}
	}
}
