/*
 * Keeps one shared instance that owns three LookNFeel settings and drives the activity's requested
 * orientation from the stored orientation value. Construction creates the settings through the
 * content config store and moves a legacy monochrome flag across on the way. The browser-links
 * setting defaults to whether a browsable web activity resolves. A sensor request is handed to a
 * SensorOrientationHelper, whose lifecycle follows onActivityResumed and onActivityPaused, while
 * every other request goes straight to the activity.
 */
package app.orientation;

import settings.BooleanSetting;
import settings.ContentConfigStore;
import settings.EnumSetting;

import config.DefaultValues;
import display.DialogRequest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class OrientationManager {
    private static volatile OrientationManager instance;

    private final SensorOrientationHelper sensorHelper;

    public final BooleanSetting monochromeOption;
    public final BooleanSetting openLinksOption;
    public final EnumSetting orientationOption;

    private OrientationManager(final Context context) {
        sensorHelper = new SensorOrientationHelper();
        final ContentConfigStore cfg = ContentConfigStore.getInstance(context);
        this.monochromeOption =
                cfg.newBooleanSetting(
                        "LookNFeel",
                        "MonochromeRendering",
                        DefaultValues.defaultMonochrome());
        // Must run after monochromeOption is assigned, because the migration writes through it.
        migrateMonochromeSetting(context, cfg);
        this.orientationOption =
                cfg.newEnumSetting(
                        "LookNFeel",
                        "Orientation",
                        DialogRequest.system);
        this.openLinksOption =
                cfg.newBooleanSetting(
                        "LookNFeel",
                        "OpenLinksInBrowser",
                        OrientationManager.isBrowserAvailable(context));
    }

    private static boolean isBrowserAvailable(final Context context) {
        final Intent intent =
                new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://www.books.example/"));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // Requires some browsable activity for an https VIEW intent. With none installed, opening
        // links in the browser defaults to off.
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * The first call's context builds the instance; later calls reuse it and ignore the context
     * they pass.
     */
    public static OrientationManager getInstance(final Context context) {
        if (instance == null) {
            instance = new OrientationManager(context);
        }
        return instance;
    }

    // Moves the legacy monochrome flag into the LookNFeel group.
    private void migrateMonochromeSetting(
            final Context context,
            final ContentConfigStore cfg) {
        final SharedPreferences screenRenderingPrefs =
                context.getSharedPreferences("screen_rendering", Context.MODE_PRIVATE);
        if (!screenRenderingPrefs.contains("monochrome")) {
            return;
        }
        // The legacy value is copied only when the new key does not exist yet. If the setting then
        // does not read back as that value, the legacy key is kept, so a later construction meets
        // it again; otherwise it is removed below.
        if (!cfg.listKeys("LookNFeel").contains("MonochromeRendering")) {
            final boolean legacyValue = screenRenderingPrefs.getBoolean("monochrome", false);
            monochromeOption.setEnabled(legacyValue);
            if (monochromeOption.isEnabled() != legacyValue) {
                return;
            }
        }
        screenRenderingPrefs.edit().remove("monochrome").apply();
    }

    public void applyStoredOrientation(final Activity activity) {
        setOrientation(activity, (DialogRequest) orientationOption.getEnum());
    }

    public void setOrientation(final Activity activity, final DialogRequest orientation) {
        if (orientation == DialogRequest.sensor) {
            sensorHelper.enableSensor(activity);
            return;
        }
        // A non-sensor request drops the helper's applied orientation, listener and pending
        // suggestion before the fixed orientation is requested.
        sensorHelper.clearLock();
        if (activity.getRequestedOrientation() == orientation.id) {
            return;
        }
        // An IllegalStateException from the request is swallowed, leaving the previous orientation
        // in effect.
        try {
            activity.setRequestedOrientation(orientation.id);
        } catch (final IllegalStateException ignored) {
        }
    }

    public OrientationMode getOrientationMode() {
        final DialogRequest orientation = (DialogRequest) orientationOption.getEnum();
        switch (orientation) {
            case system:
                return OrientationMode.system;
            case sensor:
                return OrientationMode.ask;
            // Every stored value other than system and sensor, such as portrait or
            // reverseLandscape, reads as locked.
            default:
                return OrientationMode.locked;
        }
    }

    public void onActivityPaused(final Activity activity) {
        if (sensorHelper.isAttachedTo(activity)) {
            sensorHelper.detach();
        }
    }

    public void onActivityResumed(final Activity activity) {
        // Attaching first matters: enableSensor only creates the orientation listener when the
        // helper is attached to this same activity.
        sensorHelper.attachActivity(activity);
        applyStoredOrientation(activity);
    }

    public void setOrientationMode(
            final Activity activity,
            final OrientationMode mode) {
        switch (mode) {
            case system:
                orientationOption.setEnum(DialogRequest.system);
                break;
            case ask:
                orientationOption.setEnum(DialogRequest.sensor);
                break;
            case locked:
                orientationOption.setEnum(
                        SensorOrientationHelper.currentOrientationOf(activity));
                break;
        }
        applyStoredOrientation(activity);
    }

    public enum OrientationMode {
        system, ask, locked
    }
}
