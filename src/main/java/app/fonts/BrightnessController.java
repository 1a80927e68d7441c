/*
 * Tracks activities through lifecycle callbacks. Each created activity gets a window brightness
 * derived from the color profile and display settings. The e-ink front-light switch is on only
 * while at least one activity is started and brightness adjustment is allowed. A config-change
 * broadcast for one of the relevant keys posts a single coalesced pass that reapplies both.
 */
package app.fonts;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

import utils.DeviceUtils;
import routes.BroadcastAction;
import settings.ContentConfigStore;
import org.zenvovel.eink.EinkFacade;
import app.reader.display.ColorProfile;
import app.reader.display.ReaderDisplaySettings;

/**
 * Applies screen brightness to every created activity and switches the device front-light control
 * on while any activity is started. Both are re-applied when relevant settings change.
 */
public final class BrightnessController implements Application.ActivityLifecycleCallbacks {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted by scheduleUpdate; reapplies the front-light switch and the brightness of every
     * created activity.
     */
    private final Runnable scheduleTask = () -> {
        updateAllActivities();
    };
    private final Runnable stopTask = () -> {
        onAllActivitiesStopped();
    };

    private final Context appContext;
    /**
     * Holds activities between onActivityCreated and onActivityDestroyed; these are the targets of
     * settings-driven brightness updates.
     */
    private final Set createdActivities = new HashSet();
    private final Set startedActivities = new HashSet();
    /**
     * True while any activity is started; applyEInkSetting reads it.
     */
    private boolean started;

    public static void install(Application app) {
        app.registerActivityLifecycleCallbacks(new BrightnessController(app));
    }

    private BrightnessController(Application app) {
        appContext = app;
        ContentConfigStore.getInstance(app);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String category = intent.getStringExtra("group");
                String key = intent.getStringExtra("name");
                // A null name means the whole group changed, so it counts as a match.
                boolean update = ("Colors".equals(category) && (key == null || key.endsWith(":screenBrightnessLevel")))
                    || ("Options".equals(category) && (key == null || "ColorProfile".equals(key)))
                    || ("EInk".equals(category) && (key == null || "screenIsEInk".equals(key)))
                    || ("LookNFeel".equals(category) && (key == null
                        || "AllowScreenBrightnessAdjustment".equals(key)
                        || "MinScreenBrightnessLevel".equals(key)
                        || "enableExtraScreenDimming".equals(key)));
                if (update) {
                    scheduleUpdate();
                }
            }
        }, BroadcastAction.CONFIG_OPTION_CHANGE.intentFilter(app), 4);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        createdActivities.add(activity);
        // Applied at creation and again on each resume, so the window picks up settings that
        // changed while it was paused.
        applyBrightness(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Cancels a pending delayed stop, so a recreated activity keeps the front light on.
        handler.removeCallbacks(stopTask);
        startedActivities.add(activity);
        started = true;
        applyEInkSetting();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        applyBrightness(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities.remove(activity);
        if (startedActivities.isEmpty()) {
            handler.removeCallbacks(stopTask);
            if (activity.isChangingConfigurations()) {
                // The stop is delayed by 700 ms on a configuration change so the new instance can
                // start and cancel it. Otherwise the front light would switch off and back on.
                handler.postDelayed(stopTask, 700L);
            } else {
                stopTask.run();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        createdActivities.remove(activity);
        // An activity destroyed without a stop callback is stopped here, so startedActivities
        // cannot keep holding it.
        if (startedActivities.contains(activity)) {
            onActivityStopped(activity);
        }
    }

    private void onAllActivitiesStopped() {
        // Rechecked because an activity may have started after the task was posted.
        if (startedActivities.isEmpty()) {
            started = false;
            applyEInkSetting();
        }
    }

    private void updateAllActivities() {
        applyEInkSetting();
        for (Activity activity : (Set<Activity>) createdActivities) {
            applyBrightness(activity);
        }
    }

    private void scheduleUpdate() {
        // Removing before posting merges a burst of broadcasts into one pending pass.
        handler.removeCallbacks(scheduleTask);
        handler.post(scheduleTask);
    }

    private void applyEInkSetting() {
        EinkFacade.setEnabled(appContext,
            started && ReaderDisplaySettings.instanceFor(appContext).allowBrightnessAdjustment.isEnabled());
    }

    private static void applyBrightness(Activity activity) {
        // A device front light, or adjustment being disabled, gives -1, which computeBrightness
        // passes through as -1.0f.
        int level = EinkFacade.hasBrightness() ? -1 : ReaderDisplaySettings.instanceFor(activity).allowBrightnessAdjustment.isEnabled()
            ? ColorProfile.current(activity).screenBrightnessLevel.getInt() : -1;
        DeviceUtils.setScreenBrightness(activity, computeBrightness(activity, level));
    }

    public static float computeBrightness(Context context, int level) {
        if (level < 0) {
            return -1.0f;
        }
        ReaderDisplaySettings settings = ReaderDisplaySettings.instanceFor(context);
        int minimum = settings.minBrightnessLevel.getInt();
        // For example, minimum 10 and level 5 clamps to 10, which gives 0.10 without extra
        // dimming.
        int clamped = Math.min(100, Math.max(minimum, level));

        // With extra dimming and minimum 10, any level of 25 or below gives 0.10, level 55 gives
        // 0.10 + 30 * 0.01 * 90 / 75 = 0.46, and level 100 gives 1.0.
        if (!settings.extraDimming.isEnabled()) {
            return clamped * 0.01f;
        }

        // extra dimming maps levels 25..100 linearly onto minimum..100
        return minimum * 0.01f + Math.max(0, clamped - 25) * 0.01f * (100 - minimum) / 75.0f;
    }

}
