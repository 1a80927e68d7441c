/*
 * Toggles a vendor display mode between quality and regular while an activity is focused and
 * allowed. create returns an instance only on one device model, where the "meink" service and the
 * setDisplayMode method are found by reflection. The instance registers itself on the window's
 * view tree, so every pre-draw pass and focus change re-evaluates the mode. release unregisters it
 * and switches back to regular. One failed mode change disables the instance for good.
 */
package org.zenvovel.eink;

import device.DeviceModel;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

public final class MuditaDisplayMode
        implements ViewTreeObserver.OnPreDrawListener,
        ViewTreeObserver.OnWindowFocusChangeListener {
    private final Context applicationContext;
    private final View decorView;
    private final BooleanSupplier qualityCondition;
    private final Object displayManager;
    private final Method setDisplayModeMethod;
    /**
     * Last mode applied successfully. It starts false, so a first request for regular mode writes
     * nothing to the device.
     */
    private boolean qualityMode;
    private boolean disabled;

    private MuditaDisplayMode(Activity activity, BooleanSupplier qualityCondition,
                              Object displayManager, Method setDisplayModeMethod) {
        applicationContext = activity.getApplicationContext();
        decorView = activity.getWindow().getDecorView();
        this.qualityCondition = qualityCondition;
        this.displayManager = displayManager;
        this.setDisplayModeMethod = setDisplayModeMethod;
        decorView.getViewTreeObserver().addOnPreDrawListener(this);
        decorView.getViewTreeObserver().addOnWindowFocusChangeListener(this);
    }

    public static MuditaDisplayMode create(Activity activity,
                                           BooleanSupplier qualityCondition) {
        if (DeviceModel.current() != DeviceModel.MUDITA) {
            return null;
        }
        try {
            // A null service means the feature is absent; the reflection lookup below is tried
            // only when the service exists.
            Object displayManager = activity.getSystemService("meink");
            if (displayManager == null) {
                return null;
            }
            Method setDisplayMode = Class.forName("android.meink.MeinkManager")
                    .getMethod("setDisplayMode", Context.class, int.class);
            return new MuditaDisplayMode(activity, qualityCondition,
                    displayManager, setDisplayMode);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            Log.w("FBReader.EInk", "Mudita quality display mode is unavailable", error);
            return null;
        }
    }

    @Override
    public boolean onPreDraw() {
        updateMode(decorView.hasWindowFocus());
        // Returning true lets the draw go ahead; this listener only adjusts the display mode and
        // never cancels a frame.
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        updateMode(hasFocus);
    }

    public void release() {
        ViewTreeObserver observer = decorView.getViewTreeObserver();
        // Listeners can be removed only from a live observer, but the mode is reset to regular
        // either way.
        if (observer.isAlive()) {
            observer.removeOnPreDrawListener(this);
            observer.removeOnWindowFocusChangeListener(this);
        }
        applyMode(false);
    }

    private void updateMode(boolean focused) {
        // Quality mode needs all three: window focus, the text clarity setting and the caller's
        // condition. They short-circuit in that order, so the supplier is not called while the
        // window is unfocused.
        applyMode(focused
                && EinkSettings.getInstance(applicationContext).textClarity.isEnabled()
                && qualityCondition.getAsBoolean());
    }

    private void applyMode(boolean quality) {
        // The cached mode avoids a reflective call on every pre-draw pass; only a real change
        // reaches the device.
        if (disabled || qualityMode == quality) {
            return;
        }
        try {
            // display mode 4 is the quality mode, 2 the regular one
            setDisplayModeMethod.invoke(displayManager, applicationContext,
                    quality ? 4 : 2);
            // The cache is updated only after the call succeeds, so a failed switch is never
            // recorded as applied.
            qualityMode = quality;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            // After one failure no further mode changes are attempted, including the reset in
            // release.
            disabled = true;
            Log.w("FBReader.EInk", "Cannot change Mudita display mode", error);
        }
    }
}
