/*
 * Turns crash reporting on and off at runtime to follow the user's privacy setting, and shapes
 * each outgoing report. onCreate registers setCrashReporting for later setting changes, then
 * applies the current value. Enabling initializes the reporting library and starts the heap
 * sampler; disabling closes the library and stops the sampler. Each event passes through
 * prepareEvent before sending, which drops user data, adds the system's matching ANR description,
 * and attaches recent heap samples to events that carry exceptions. onCreate also installs a
 * render error listener for DjVu documents.
 */
package org.zenvovel.app.premium;

import listeners.DjVuErrorListener;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.os.Build;
import android.util.Log;

import io.sentry.Hint;
import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.android.core.SentryAndroid;
import io.sentry.android.core.SentryAndroidOptions;
import io.sentry.hints.AbnormalExit;
import io.sentry.util.HintUtils;

import java.util.Map;

import org.zenvovel.common.BaseApplication;
import org.zenvovel.djvu.DjVuDocument;

import observers.SettingsObserver;

import privacy.PrivacySettings;

public class ZalneMexApplication extends BaseApplication {
    /**
     * Lives as long as the application, but samples only while crash reporting is active.
     */
    private final HeapSampler heapSampler = new HeapSampler();

    /**
     * True only when the last enable attempt left the library enabled; guarded by this object's
     * lock.
     */
    private boolean crashReportingActive;

    // Adds the system's description of the matching ANR exit to ANR events
    private void attachAnrDescription(SentryEvent event, Hint hint) {
        // ApplicationExitInfo exists only from Android 11 (API 30) on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        final Object rawHint = HintUtils.getSentrySdkHint(hint);
        if (!(rawHint instanceof AbnormalExit)) return;
        final AbnormalExit anrHint = (AbnormalExit) rawHint;
        final String anrName = anrHint.mechanism();
        // Only the two ANR mechanisms are looked up; other abnormal exits are left as they are.
        if (!"anr_background".equals(anrName) && !"anr_foreground".equals(anrName)) return;
        final Long anrTimestamp = anrHint.timestamp();
        if (anrTimestamp == null) return;
        try {
            final ActivityManager activityManager = getSystemService(ActivityManager.class);
            if (activityManager == null) return;
            // A pid and a count of 0 ask for every recorded exit of this package. The first ANR
            // exit whose timestamp equals the hint's is taken as the match, and the loop stops
            // there even if its description is empty.
            for (ApplicationExitInfo exitInfo : activityManager.getHistoricalProcessExitReasons(getPackageName(), 0, 0)) {
                if (exitInfo.getReason() != ApplicationExitInfo.REASON_ANR
                        || exitInfo.getTimestamp() != anrTimestamp) {
                    continue;
                }
                final String description = exitInfo.getDescription();
                if (description != null && !description.isEmpty()) {
                    event.setTag("android_anr_description", description);
                }
                return;
            }
        } catch (RuntimeException e) {
            Log.w("ZalneMex", "Could not read Android ANR description", e);
        }
    }

    private SentryEvent prepareEvent(SentryEvent event, Hint hint) {
        // Removes any user identity from the report.
        event.setUser(null);
        attachAnrDescription(event, hint);
        final Map heapStats = heapSampler.getHeapStats();
        // Heap samples go only on events with exceptions, and only once at least one sample
        // exists.
        if (event.getExceptions() != null && heapStats != null) {
            event.getContexts().put("java_heap_samples", heapStats);
        }
        return event;
    }

    private void configureSentry(SentryAndroidOptions options) {
        options.setDsn("https://public_key@o0.ingest.sentry.io/0");
        options.setEnvironment("release");
        // Native tombstones and ANR thread dumps are attached. Personal data, screenshots, view
        // hierarchies, tracing, sessions and all breadcrumbs are turned off.
        options.setTombstoneEnabled(true);
        options.setAttachRawTombstone(true);
        options.setAttachAnrThreadDump(true);
        options.setSendDefaultPii(false);
        // Hooks prepareEvent in as the last step before each event is sent.
        options.setBeforeSend(this::prepareEvent);
        options.setAttachScreenshot(false);
        options.setAttachViewHierarchy(false);
        options.setTracesSampleRate(0.0);
        options.setEnableAutoSessionTracking(false);
        options.setMaxBreadcrumbs(0);
        options.setEnableUserInteractionBreadcrumbs(false);
        options.setEnableAppLifecycleBreadcrumbs(false);
        options.setEnableSystemEventBreadcrumbs(false);
        options.setEnableNetworkEventBreadcrumbs(false);
        options.setEnableActivityLifecycleBreadcrumbs(false);
    }

    private synchronized void setCrashReporting(boolean enabled) {
        if (enabled) {
            // Repeated enable calls do nothing while reporting is active.
            if (crashReportingActive) return;
            try {
                SentryAndroid.init(this, this::configureSentry
                );
                // Reporting counts as active only if initialization left the library enabled, and
                // the sampler starts only then.
                crashReportingActive = Sentry.isEnabled();
                if (crashReportingActive) {
                    heapSampler.start();
                }
            } catch (RuntimeException | LinkageError e) {
                Log.w("ZalneMex", "Crash reporting could not be started", e);
                crashReportingActive = false;
            }
        } else if (crashReportingActive) {
            try {
                Sentry.close();
            } finally {
                crashReportingActive = false;
                heapSampler.stop();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DjVuDocument.setRenderErrorListener(new DjVuErrorListener());
        // Registered before the first call so later setting changes are followed; the current
        // value is then applied once.
        SettingsObserver.register(this::setCrashReporting);
        setCrashReporting(PrivacySettings.get(this).crashReporting.get());
    }
}
