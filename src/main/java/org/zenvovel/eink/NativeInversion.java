/*
 * Static entry point for a device's native display inversion. It wraps InversionController around
 * reflective getHanvonInvert and setHanvonInvert calls on the "eink" service and keeps the
 * restoration state in a private SharedPreferences file. The first applyInversion call runs a
 * one-time setup; where the class, methods or service are missing, the controller stays null and
 * applyInversion returns false. Public mutators are synchronized on the class, and active is
 * volatile so isInverted can read it without locking.
 */
package org.zenvovel.eink;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.lang.reflect.Method;

public abstract class NativeInversion {
    /**
     * Stays null when setup found no usable service; every public method then does nothing or
     * returns false.
     */
    private static InversionController inverter;
    private static volatile boolean active;
    /**
     * Set before setup is attempted, so a failed or unsupported setup is never retried.
     */
    private static boolean restored;

    public static synchronized boolean applyInversion(Context context, boolean inverted) {
        initialize(context);
        try {
            // active becomes true only when a controller exists and apply succeeded. Once the
            // controller has failed, apply returns false, so this stays false.
            active = inverter != null && inverter.apply(inverted);
        } catch (Exception | LinkageError error) {
            active = false;
            Log.w("FBReader.EInk", "Native inversion failed; using theme inversion", error);
        }
        return active;
    }

    public static synchronized void disableInversion() {
        restoreInversion();
        active = false;
    }

    private static void initialize(final Context context) {
        if (restored) {
            return;
        }
        restored = true;
        try {
            Class<?> manager = Class.forName("android.os.EinkManager");
            final Method set = manager.getMethod("setHanvonInvert", String.class);
            final Method get = manager.getMethod("getHanvonInvert");
            Object service = context.getApplicationContext().getSystemService("eink");
            // The reflected methods belong to EinkManager, so they can be invoked only on a
            // service of that type.
            if (service == null || !manager.isInstance(service)) {
                return;
            }
            final Object eink = service;
            final SharedPreferences preferences =
                    context.getApplicationContext().getSharedPreferences("native-inversion", Context.MODE_PRIVATE);
            inverter = new InversionController(new InversionController.InversionDevice() {
                @Override
                public int read() throws IllegalAccessException, java.lang.reflect.InvocationTargetException {
                    // The getter's result is unboxed through Number; the controller then rejects
                    // any value other than 0 or 1.
                    return ((Number) get.invoke(eink)).intValue();
                }

                @Override
                public void write(int value) throws IllegalAccessException, java.lang.reflect.InvocationTargetException {
                    // setHanvonInvert takes a String, so the bit is passed as "0" or "1".
                    set.invoke(eink, Integer.toString(value));
                }
            }, new InversionController.InversionStorage() {
                @Override
                public int[] loadState() {
                    // The presence of "original" marks saved state. saveState writes both keys in
                    // one commit, so the default of 0 is not reached after a successful save.
                    return preferences.contains("original")
                            ? new int[] {preferences.getInt("original", 0), preferences.getInt("applied", 0)}
                            : null;
                }

                @Override
                public void saveState(int original, int applied) {
                    // commit, unlike apply, writes synchronously and reports the result, so the
                    // state is stored before the controller changes the device. A failed commit
                    // throws, which aborts the change through the controller's error path.
                    if (!preferences.edit().putInt("original", original).putInt("applied", applied).commit()) {
                        throw new IllegalStateException("Cannot save native inversion restoration state");
                    }
                }

                @Override
                public void clear() {
                    if (!preferences.edit().clear().commit()) {
                        throw new IllegalStateException("Cannot clear native inversion restoration state");
                    }
                }
            });
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
        } catch (RuntimeException | LinkageError error) {
            Log.w("FBReader.EInk", "Native inversion is unavailable", error);
        }
    }

    public static synchronized void restoreInversion() {
        if (inverter == null) {
            return;
        }
        try {
            inverter.restore();
        } catch (Exception | LinkageError error) {
            // Marks inversion inactive so that isInverted reports false after a failed restore.
            active = false;
            Log.w("FBReader.EInk", "Cannot restore native inversion", error);
        }
    }

    public static boolean isInverted() {
        return active;
    }
}
