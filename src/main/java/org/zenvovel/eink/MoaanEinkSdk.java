/*
 * Switches a vendor e-ink service into mode "15" through reflection and later returns it to the
 * mode it had before. The static initializer looks up getMode and setMode on
 * android.os.EinkManager once. If either lookup fails, isAvailable is false and
 * enableAnimationMode returns null. enableAnimationMode returns a ModeState holding the service
 * and the prior mode, which restoreAnimationMode needs. Failures of the reflective calls are
 * logged and swallowed rather than thrown.
 */
package org.zenvovel.eink;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

abstract class MoaanEinkSdk {
    private static final Method getModeMethod;
    private static final Method setModeMethod;

    static {
        // Locals collect the lookups so that each final field is assigned exactly once, whether or
        // not the lookup throws.
        Method get = null;
        Method set = null;
        try {
            Class<?> cls = Class.forName("android.os.EinkManager");
            get = cls.getMethod("getMode");
            set = cls.getMethod("setMode", String.class);
        } catch (Throwable ignored) {
        }
        getModeMethod = get;
        setModeMethod = set;
    }

    /**
     * Pairs the service object with the mode read before enabling, so restore can act without
     * looking the service up again.
     */
    static final class ModeState {
        final Object service;
        final String previousMode;

        ModeState(Object service, String previousMode) {
            this.service = service;
            this.previousMode = previousMode;
        }
    }

    static ModeState enableAnimationMode(Context context) {
        if (!isAvailable()) {
            Log.w("FBReader.EInk", "Moaan e-ink SDK is unavailable");
            return null;
        }
        try {
            Object service = context.getSystemService("eink");
            // A missing service, like an unavailable SDK, is reported by returning null, so
            // callers must check for null before restoring.
            if (service == null) {
                Log.w("FBReader.EInk", "Moaan e-ink service is unavailable");
                return null;
            }
            final String previousMode = (String) getModeMethod.invoke(service);
            if (previousMode == null) {
                Log.w("FBReader.EInk", "Moaan e-ink mode is unavailable");
                return null;
            }
            // mode "15" is the DU4 animation mode
            if (!"15".equals(previousMode)) {
                // Writes only when the mode differs, but the previous mode is still returned in
                // both cases, so restore knows where to go back.
                setModeMethod.invoke(service, "15");
            }
            Log.d("FBReader.EInk", "Using Moaan e-ink SDK: DU4 animation mode enabled (previous: " + previousMode + ")");
            return new ModeState(service, previousMode);
        } catch (Throwable throwable) {
            Log.w("FBReader.EInk", "Moaan e-ink SDK animation update is unavailable", throwable);
            return null;
        }
    }

    static void restoreAnimationMode(ModeState state) {

        // There is nothing to undo when the device was already in mode "15", because enabling left
        // it unchanged. A null state throws here, before the try block.
        if (state.previousMode == null || "15".equals(state.previousMode)) {
            return;
        }
        try {
            setModeMethod.invoke(state.service, state.previousMode);
            Log.d("FBReader.EInk", "Using Moaan e-ink SDK: restored mode " + state.previousMode);
        } catch (Throwable throwable) {
            Log.w("FBReader.EInk", "Cannot finish Moaan e-ink SDK animation update", throwable);
        }
    }

    static boolean isAvailable() {
        return getModeMethod != null && setModeMethod != null;
    }

}
