/*
 * Keeps the front light and each activity window's brightness in step with the current color
 * profile across the app's lifecycle. A config-change broadcast receiver and the lifecycle
 * callbacks both lead into apply2, which drives the e-ink front light, and into applyBrightnessTo,
 * which sets one window's brightness. Shared state is the set of created activities, the set of
 * started ones and the started flag. The light is turned off only once no activity remains
 * started, with a short delay across configuration changes. Legacy per-device preference values
 * are moved into the profiles on the first apply that can store them.
 */
package app.frontlight;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import routes.BroadcastAction;
import settings.ContentConfigStore;
import app.reader.display.ColorProfile;
import app.reader.display.ReaderDisplaySettings;
import utils.DeviceUtils;
import org.zenvovel.eink.EinkFacade;

public final class BrightnessSyncCallbacks implements Application.ActivityLifecycleCallbacks {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Activities between creation and destruction; each one gets its window brightness refreshed
     * whenever a relevant setting changes.
     */
    private final Set<Activity> activities = new HashSet<>();
    private final Set<Activity> startedActivities = new HashSet<>();
    /**
     * True while at least one activity is started; apply2 switches the front light off whenever it
     * is false.
     */
    private boolean started;
    /**
     * Set to true only once migrateLegacyBrightness returns true, so a migration that could not
     * store its values is retried on the next apply2.
     */
    private boolean migrated;
    private final Runnable applyRunnable = this::applyToAll;
    private final Runnable stopRunnable = this::deactivate;

    private BrightnessSyncCallbacks(Application application) {
        context = application;

        ContentConfigStore.getInstance(context);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                String group = intent.getStringExtra("group");
                String name = intent.getStringExtra("name");
                // A null name means the whole group changed, so each group also matches when no
                // name is given.
                boolean colors = "Colors".equals(group) && (name == null
                        || name.endsWith(":screenBrightnessLevel")
                        || name.endsWith(":screenWarmthLevel"));
                boolean options = "Options".equals(group) && (name == null
                        || "ColorProfile".equals(name));
                boolean eInk = "EInk".equals(group) && (name == null
                        || "screenIsEInk".equals(name));
                boolean lookNFeel = "LookNFeel".equals(group) && (name == null
                        || "AllowScreenBrightnessAdjustment".equals(name)
                        || "MinScreenBrightnessLevel".equals(name)
                        || "enableExtraScreenDimming".equals(name));
                if (colors || options || eInk || lookNFeel) {
                    // Setting changes can arrive in bursts; scheduleUpdate collapses them into one
                    // pass on the main thread.
                    scheduleUpdate();
                }
            }
        }, BroadcastAction.CONFIG_OPTION_CHANGE.intentFilter(application), 4);
    }

    public static void install(Application application) {
        application.registerActivityLifecycleCallbacks(new BrightnessSyncCallbacks(application));
    }

    private void deactivate() {
        // Checked here because this also runs as a delayed task; the light goes off only when
        // nothing is started.
        if (startedActivities.isEmpty()) {
            started = false;
            apply2();
        }
    }

    // Converts a stored level (0..255 or 0..100) to a percentage, or -1 if it is not valid
    private static int toPercent(Object value, boolean full) {
        if (value instanceof Number) {
            float floatValue = ((Number) value).floatValue();
            int max = full ? 255 : 100;
            if (floatValue >= 0 && floatValue <= max) {
                // Example: with full set, a stored 128 gives round(12800 / 255) = 50; on the
                // 0..100 scale, 40 stays 40. Out-of-range and non-numeric values give -1.
                return Math.round(floatValue * 100 / (float) max);
            }
        }
        return -1;
    }

    // Moves brightness and warmth values from the device preferences into the profiles
    private boolean migrateLegacyBrightness(ColorProfile current) {
        String key = EinkFacade.getPrefKey();
        // Returning true marks migration as done; true is also returned whenever there is nothing
        // to move.
        if (key == null) {
            return true;
        }
        SharedPreferences prefs = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        // Only this key's preferences use the 0..255 scale and unprefixed key names; the others
        // store 0..100 under app_ names.
        boolean full = "inkbook_front_light".equals(key);
        String brightnessKey = full ? "brightness" : "app_brightness";
        String warmthKey = full ? "warmth" : "app_warmth";
        String fallbackWarmthKey = "solaris_front_light".equals(key) ? "warmth_when_off" : "warmth";

        Map<String, ?> all = prefs.getAll();
        if (all.isEmpty()) {
            return true;
        }

        int brightness = toPercent(all.get(brightnessKey), full);
        // Warmth falls back to the second key when the primary one is absent from the preferences.
        int warmth = toPercent(all.containsKey(warmthKey)
                ? all.get(warmthKey) : all.get(fallbackWarmthKey), full);
        if (brightness < 0 && warmth < 0) {
            return true;
        }

        ColorProfile[] profiles = {
                current,
                ColorProfile.forName(context, "__day__"),
                ColorProfile.forName(context, "__night__"),
        };
        for (ColorProfile profile : profiles) {
            // Only profiles with no level yet (negative) receive the legacy value, so a level
            // already set in a profile wins.
            if (profile.screenBrightnessLevel.getInt() < 0 && brightness >= 0) {
                profile.screenBrightnessLevel.setInt(brightness);
                // If the value did not stick, false leaves the legacy keys in place so the next
                // call can retry.
                if (profile.screenBrightnessLevel.getInt() < 0) {
                    return false;
                }
            }
            if (profile.screenWarmthLevel.getInt() < 0 && warmth >= 0) {
                profile.screenWarmthLevel.setInt(warmth);
                if (profile.screenWarmthLevel.getInt() < 0) {
                    return false;
                }
            }
        }

        // Legacy keys are removed only after every profile took the values, so a failed run never
        // loses them.
        prefs.edit()
                .remove(brightnessKey)
                .remove(warmthKey)
                .remove(fallbackWarmthKey)
                .apply();
        return true;
    }

    private void applyToAll() {
        apply2();
        for (Activity activity : activities) {
            applyBrightnessTo(activity);
        }
    }

    private void scheduleUpdate() {
        // Removing first keeps at most one pending pass, however many broadcasts arrive before it
        // runs.
        handler.removeCallbacks(applyRunnable);
        handler.post(applyRunnable);
    }

    private void apply2() {
        // With no started activity, or with adjustment disallowed, the front light is switched
        // off.
        if (!started || !ReaderDisplaySettings.instanceFor(context).allowBrightnessAdjustment.isEnabled()) {
            EinkFacade.setEnabled(context, false);
            return;
        }
        ColorProfile profile = ColorProfile.current(context);
        if (!migrated) {
            migrated = migrateLegacyBrightness(profile);
        }
        // A level is -1 when the profile has none; it is passed on unchanged.
        EinkFacade.apply(context, true,
                profile.screenBrightnessLevel.getInt(),
                profile.screenWarmthLevel.getInt());
    }

    /**
     * Maps a 0..100 level to a window brightness fraction; negative input gives -1. The level is
     * first clamped to [min, 100]. Example with min 10 and level 50: plain gives 0.5; extra
     * dimming subtracts 25 to get 25 and returns 0.10 + 0.25 * 90 / 75 = 0.4, so levels 25..100
     * spread over min..1.0 and anything up to 25 gives exactly min.
     */
    public static float computeBrightness(Context context, int percent) {
        if (percent < 0) {
            return -1;
        }
        ReaderDisplaySettings s = ReaderDisplaySettings.instanceFor(context);
        int min = s.minBrightnessLevel.getInt();
        int clamped = Math.min(100, Math.max(min, percent));
        if (s.extraDimming.isEnabled()) {
            clamped = Math.max(0, clamped - 25);
            return min * 0.01f + clamped * 0.01f * (100 - min) / 75;
        } else {
            return clamped * 0.01f;
        }
    }

    private static void applyBrightnessTo(Activity activity) {
        // A window brightness is used only when the front-light hardware has none of its own and
        // adjustment is allowed; otherwise -1 is passed on.
        int rawValue = !EinkFacade.hasBrightness()
                && ReaderDisplaySettings.instanceFor(activity).allowBrightnessAdjustment.isEnabled()
                ? ColorProfile.current(activity).screenBrightnessLevel.getInt() : -1;
        float brightness = computeBrightness(activity, rawValue);
        DeviceUtils.setScreenBrightness(activity, brightness);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        activities.add(activity);
        applyBrightnessTo(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
        // A destroyed activity still marked as started is stopped here, so the started set cannot
        // keep a stale entry.
        if (startedActivities.contains(activity)) {
            onActivityStopped(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        applyBrightnessTo(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Cancels a pending delayed stop, so an activity recreated after a configuration change
        // keeps the light on without turning it off first.
        handler.removeCallbacks(stopRunnable);
        startedActivities.add(activity);
        started = true;
        apply2();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities.remove(activity);
        if (startedActivities.isEmpty()) {
            handler.removeCallbacks(stopRunnable);
            // During a configuration change the activity is about to be recreated; waiting 700 ms
            // lets its onActivityStarted cancel the stop.
            if (activity.isChangingConfigurations()) {
                handler.postDelayed(stopRunnable, 700);
            } else {
                stopRunnable.run();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }
}
