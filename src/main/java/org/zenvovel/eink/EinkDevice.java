/*
 * Maps the current device model to an e-ink vendor family and sends display, animation and
 * front-light hooks to that vendor's helper class. Methods that dispatch by vendor call
 * detectVendor on every call, and no result is cached. frontLightFor returns a OneShotAction that
 * ends the vendor's animation mode when run. It returns null when the vendor has no such mode or
 * the mode could not be started.
 */
package org.zenvovel.eink;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.view.View;

public abstract class EinkDevice {
    public static boolean isSupported() {
        return true;
    }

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
     * Models not listed here become GENERIC. The dispatch methods below do nothing for GENERIC, or
     * return false or null.
     */
    private static Vendor detectVendor() {
        switch (device.DeviceModel.current()) {
            case INKPALMPLUS_EREADER:
                return Vendor.MOAAN;
            case ONYX_LIVINGSTONE:
            case ONYX_GOCOLOR7:
            case BOOX:
                return Vendor.BOOX;
            case VIWOODS_AIPAPER_READER:
            case VIWOODS_OTHER:
                return Vendor.VIWOODS;
            case INKBOOK_EREADER:
            case INKBOOK_COLOR_EREADER:
            case INKBOOK_RK3566_MONOCHROME:
                return Vendor.INKBOOK;
            case NOOK:
            case NOOK12:
                return Vendor.NOOK;
            default:
                return Vendor.GENERIC;
        }
    }

    public static String vendorName(Context c) {
        Vendor v = detectVendor();
        // GENERIC carries a null display name, so its name comes from a string resource instead.
        String name = v == Vendor.GENERIC ? c.getString(EInkResources.resourceId) : v.displayName;
        return name;
    }

    public static boolean isActivityUsable(Activity activity) {
        // Null and dying activities are rejected first. When the vendor hook returns false, as it
        // always does for MOAAN and GENERIC, the result depends on ProgressListener.ensureOverlay.
        return activity != null
            && !activity.isFinishing()
            && !activity.isDestroyed()
            && (isDisplayReady(activity) || ProgressListener.ensureOverlay(activity));
    }

    private static boolean isDisplayReady(Activity activity) {
        switch (detectVendor()) {
            case BOOX:
                return BooxUtil.requestFullRefresh(activity.getWindow().getDecorView());
            case VIWOODS:
                return ViwoodsFrontLight.isLightOn();
            case INKBOOK:
                return InkBookRefresh.requestFullRefresh(activity);
            case NOOK:
                return NookScreen.requestFullRefresh(activity);
        }
        // MOAAN and GENERIC match no case and end here.
        return false;
    }

    public static boolean supportsFrontLight() {
        switch (detectVendor()) {
            case BOOX:
            case INKBOOK:
                return true;
            case VIWOODS:
                return ViwoodsFrontLight.isSupported();
            case MOAAN:
                return MoaanRefresh.isAvailable();
            default:
                return false;
        }
    }

    public static void shortenAnimation(Animator animation) {
        switch (detectVendor()) {
            case BOOX:
                // Scales the duration by 0.6666667, so 300 ms becomes 200 ms.
                animation.setDuration(Math.round(
                    animation.getDuration() * 0.6666667F));
                break;
            case VIWOODS:
                // Viwoods keeps the duration and delays the start by 100 ms instead.
                animation.setStartDelay(100L);
                break;
        }
    }

    public static void flushRefresh() {
        switch (detectVendor()) {
            case VIWOODS:
                ViwoodsFrontLight.applyLightMode();
                break;
        }
    }

    /**
     * Clearing the field inside the synchronized method lets the wrapped action run at most once,
     * even with concurrent callers. A null action makes runOnce do nothing.
     */
    public static final class OneShotAction {
        private Runnable action;

        public synchronized void runOnce() {
            Runnable a = action;
            action = null;
            if (a != null) {
                a.run();
            }
        }

        private OneShotAction(Runnable action) {
            this.action = action;
        }
    }

    public static OneShotAction frontLightFor(View view) {
        switch (detectVendor()) {
            case BOOX:
                boolean enabled = BooxUtil.enableAnimationUpdate();
                // The disable hook is created only when enabling succeeded, so one runOnce undoes
                // exactly one enable.
                return enabled
                    ? new OneShotAction(() -> BooxUtil.disableAnimationUpdate())
                    : null;
            case VIWOODS:
                boolean lightOn = ViwoodsFrontLight.applyLightMode();
                return lightOn
                    ? new OneShotAction(null)
                    : null;
            case INKBOOK: {
                // inkBOOK needs the hosting activity; without one, no animation mode is started.
                final Activity activity = util.ViewFinder.findActivity(view);
                if (activity == null) {
                    return null;
                }
                InkBookRefresh.AnimationState state = InkBookRefresh.beginAnimation(activity);
                // The state returned here is handed back to endAnimation together with the same
                // view.
                return state != null
                    ? new OneShotAction(() -> InkBookRefresh.endAnimation(view, state))
                    : null;
            }
            case MOAAN: {
                final View moaanView = view;
                if (moaanView == null) {
                    return null;
                }
                MoaanRefresh.RefreshState state = MoaanRefresh.beginAnimation(moaanView.getContext());
                return state != null ? new OneShotAction(() -> {
                    MoaanRefresh.endAnimation(state);
                }) : null;
            }
        }
        // NOOK and GENERIC have no animation mode, so they get no action.
        return null;
    }
}
