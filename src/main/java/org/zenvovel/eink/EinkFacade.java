/*
 * A static entry point to front-light control that picks one FrontLightBackend on first use and
 * forwards every call to it. The backends are tried in order: InkBookFrontLight2, then
 * XrzFrontLight wrapping the default backend, then that default on its own. The default is BOOX,
 * then InkBookFrontLight.detect, then NO_OP. The brightness and warmth setters clamp percentages
 * to 0..100 before forwarding.
 */
package org.zenvovel.eink;

import android.app.Activity;
import android.content.Context;

import device.DeviceModel;

public abstract class EinkFacade {

    private abstract static class BackendHolder {
        /**
         * Class initialization of this holder runs current() once, on the first call to backend().
         * Later calls reuse that result.
         */
        static final FrontLightBackend backend = current();
    }

    static FrontLightBackend current() {
        FrontLightBackend base = resolve();
        return base;
    }

    private static FrontLightBackend resolve() {
        FrontLightBackend forInkBook = InkBookFrontLight2.create();
        if (forInkBook != null) return forInkBook;
        FrontLightBackend forMainLight = resolveDefault();
        // The default backend is resolved first so it can be passed to XrzFrontLight.create. The
        // default is still returned when create yields null.
        FrontLightBackend forXrz = XrzFrontLight.create(forMainLight);
        if (forXrz != null) return forXrz;
        return forMainLight;
    }

    private static FrontLightBackend resolveDefault() {
        FrontLightBackend forBoox = BooxFrontLight.create();
        if (forBoox != null) return forBoox;
        FrontLightBackend forInkBook = InkBookFrontLight.detect();
        if (forInkBook != null) return forInkBook;
        return FrontLightBackend.NO_OP;
    }

    static FrontLightBackend backend() {
        FrontLightBackend b = BackendHolder.backend;
        return b;
    }

    public static void init(Context context) {
        backend().init(context);
    }

    public static int getBrightness(Activity activity) {
        int brightness = backend().getBrightness(activity);
        return brightness;
    }

    public static int getWarmth(Context context) {
        int warmth = backend().getWarmth(context);
        return warmth;
    }

    public static boolean hasBrightness() {
        boolean has = backend().hasBrightness();
        return has;
    }

    public static boolean hasWarmth(Context context) {
        boolean has = backend().hasWarmth(context);
        return has;
    }

    public static String getPrefKey() {
        String key = backend().getPrefKey();
        return key;
    }

    public static void setEnabled(Context context, boolean enabled) {
        // Passes -1 for both levels, meaning no explicit brightness or warmth is given.
        apply(context, enabled, -1, -1);
    }

    public static void apply(Context context, boolean enabled, int brightness, int warmth) {
        backend().apply(context, enabled, brightness, warmth);
    }

    public static boolean setBrightness(Activity activity, int brightness) {
        boolean set = backend().setBrightnessPercent(
            activity, Math.max(0, Math.min(100, brightness)));
        return set;
    }

    public static boolean setWarmth(Context context, int warmth) {
        boolean set = backend().setWarmthPercent(context, Math.max(0, Math.min(100, warmth)));
        return set;
    }

    /**
     * True when the device model is known to have an e-ink screen, monochrome or colour.
     */
    public static boolean isEInkDevice() {
        // Screen types other than the two e-ink types return false.
        DeviceModel.ScreenType type = DeviceModel.current().screenType();
        return type == DeviceModel.ScreenType.EINK || type == DeviceModel.ScreenType.EINK_COLOR;
    }

    /**
     * True while the "EInk" option screenIsEInk is on, so pages are drawn for e-ink updates.
     */
    public static boolean usesEInkUpdates(Context context) {
        return EinkSettings.getInstance(context).eInkScreen.isEnabled();
    }
}
