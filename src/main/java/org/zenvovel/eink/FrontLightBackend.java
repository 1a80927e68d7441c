/*
 * The base front-light backend, whose defaults report no light: levels of -1, no brightness, a
 * null preference key, and setters that do nothing and return false. NO_OP uses only these
 * defaults.
 */
package org.zenvovel.eink;

import android.content.Context;

abstract class FrontLightBackend {

    static final FrontLightBackend NO_OP = new FrontLightBackend() {
    };

    void init(Context context) {
    }

    int getBrightness(Context context) {
        return -1;
    }

    int getWarmth(Context context) {
        return -1;
    }

    boolean hasBrightness() {
        return false;
    }

    boolean hasWarmth(Context context) {
        // Warmth counts as present whenever getWarmth reports a non-negative level.
        return getWarmth(context) >= 0;
    }

    String getPrefKey() {
        return null;
    }

    void apply(Context context, boolean enabled, int brightness, int warmth) {
    }

    boolean setBrightnessPercent(Context context, int percent) {
        return false;
    }

    boolean setWarmthPercent(Context context, int percent) {
        return false;
    }
}
