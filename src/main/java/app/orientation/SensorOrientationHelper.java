/*
 * Holds the activity at one applied orientation and watches the device angle through an
 * OrientationEventListener. Each new angle band becomes the pending orientation. If the pending
 * orientation differs from the applied one and still holds after 300 ms, a
 * RotationSuggestionButton appears for six seconds, and clicking it makes the pending orientation
 * the applied one. attachActivity and detach bracket an activity's resumed period, clearLock
 * forgets the applied orientation, and both posted callbacks run on the main looper's handler.
 */
package app.orientation;

import display.DialogRequest;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;

// While orientation follows the sensor, offers a button to rotate the screen
// once the device has been held in a different orientation for a moment.
final class SensorOrientationHelper {
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Activity activity;
    private DialogRequest appliedOrientation;
    private OrientationEventListener orientationListener;
    // true when the device's natural orientation is landscape
    private boolean naturalLandscape;
    /**
     * The last orientation derived from the sensor, or null when the angle is unknown or lies
     * between right angles.
     */
    private DialogRequest pendingOrientation;
    private RotationSuggestionButton suggestionButton;

    private final Runnable dismissSuggestionRunnable = this::hideSuggestion;
    private final Runnable showSuggestionRunnable =
            () -> {
                final Activity currentActivity = activity;
                // The delayed callback can fire after the activity is gone, so it re-checks that
                // the activity is still alive before touching the window.
                if (currentActivity == null
                        || currentActivity.isFinishing()
                        || currentActivity.isDestroyed()) {
                    return;
                }
                // Skipped when the pending orientation was applied in the meantime or already
                // matches the display.
                if (pendingOrientation != null
                        && pendingOrientation != appliedOrientation
                        && pendingOrientation
                        != SensorOrientationHelper.currentOrientationOf(
                                currentActivity)) {
                    final RotationSuggestionButton button =
                            RotationSuggestionButton.attachTo(
                                    currentActivity,
                                    clickedView ->
                                            onSuggestionClicked(clickedView));
                    suggestionButton = button;
                    // When attachTo returns null, no dismissal is scheduled and the field stays
                    // null.
                    if (button != null) {
                        handler.postDelayed(
                                dismissSuggestionRunnable,
                                6000L);
                    }
                }
            };

    private void onSuggestionClicked(final View clickedView) {
        // Ignores clicks from a stale button, and any click after detach, when the activity is
        // null.
        if (suggestionButton == null || clickedView != suggestionButton || activity == null) {
            return;
        }
        final DialogRequest targetOrientation = pendingOrientation;
        if (targetOrientation == null) {
            return;
        }
        hideSuggestion();
        appliedOrientation = targetOrientation;
        SensorOrientationHelper.applyOrientation(activity, appliedOrientation);
    }

    /**
     * Cancels the timed dismissal first, so it cannot fire later against a newer button.
     */
    private void hideSuggestion() {
        handler.removeCallbacks(dismissSuggestionRunnable);
        final RotationSuggestionButton button = suggestionButton;
        if (button == null) {
            return;
        }
        button.detach();
        suggestionButton = null;
    }

    static DialogRequest currentOrientationOf(final Activity activity) {
        final int rotation =
                activity.getWindowManager().getDefaultDisplay().getRotation();
        final boolean landscapeInterface =
                activity.getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE;
        final boolean landscapeNatural =
                rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        return SensorOrientationHelper.orientationFromRotation(
                rotation, landscapeInterface != landscapeNatural);
    }

    void enableSensor(final Activity activity) {
        // Only the first call after clearLock captures the current orientation; later calls keep
        // the applied one, including one chosen by a click.
        if (appliedOrientation == null) {
            appliedOrientation = SensorOrientationHelper.currentOrientationOf(activity);
        }
        SensorOrientationHelper.applyOrientation(activity, appliedOrientation);
        // The listener is created only once and only for the attached activity; an unattached
        // activity still gets the lock but no suggestions.
        if (this.activity != activity || orientationListener != null) {
            return;
        }
        orientationListener =
                new OrientationEventListener(activity.getApplicationContext()) {
                    @Override
                    public void onOrientationChanged(final int orientation) {
                        handleOrientationChange(orientation);
                    }
                };
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
    }

    boolean isAttachedTo(final Activity activity) {
        return this.activity == activity;
    }

    void handleOrientationChange(final int orientation) {
        final DialogRequest candidate =
                SensorOrientationHelper.orientationFromAngle(orientation, naturalLandscape);
        // Sensor readings arrive continuously, so a repeat of the pending value returns early and
        // leaves the 300 ms timer running.
        if (candidate == pendingOrientation) {
            return;
        }
        handler.removeCallbacks(showSuggestionRunnable);
        hideSuggestion();
        pendingOrientation = candidate;
        if (pendingOrientation != null && pendingOrientation != appliedOrientation) {
            handler.postDelayed(showSuggestionRunnable, 300L);
        }
    }

    static DialogRequest orientationFromAngle(
            final int degrees,
            final boolean naturalLandscape) {
        // The listener's unknown value, -1, falls outside this range and yields null.
        if (degrees < 0 || degrees >= 360) {
            return null;
        }
        // Rounds to the nearest quarter turn: 100 gives (145 / 90) % 4 = 1 with distance 10, and
        // 350 gives 4 % 4 = 0 with distance min(350, 10) = 10. Angles 31 to 59 past a right angle
        // give null.
        final int rotationSteps = ((degrees + 45) / 90) % 4;
        final int rawDistance = Math.abs(degrees - rotationSteps * 90);
        final int distance = Math.min(rawDistance, 360 - rawDistance);
        // only angles within 30 degrees of a right angle count
        if (distance > 30) {
            return null;
        }
        // The quarter-turn count is mirrored into a rotation constant, so 1 becomes 3
        // (ROTATION_270), and 100 degrees on a natural-portrait device yields reverseLandscape.
        return SensorOrientationHelper.orientationFromRotation(
                (4 - rotationSteps) % 4, naturalLandscape);
    }

    private static DialogRequest orientationFromRotation(
            final int rotation,
            final boolean naturalLandscape) {
        // For a natural-portrait device this maps rotations 0, 90, 180 and 270 to portrait,
        // landscape, reversePortrait and reverseLandscape; natural-landscape devices are shifted
        // by a quarter turn.
        switch (rotation) {
            case Surface.ROTATION_90:
                return naturalLandscape
                    ? DialogRequest.reversePortrait
                    : DialogRequest.landscape;
            case Surface.ROTATION_180:
                return naturalLandscape
                    ? DialogRequest.reverseLandscape
                    : DialogRequest.reversePortrait;
            case Surface.ROTATION_270:
                return naturalLandscape
                    ? DialogRequest.portrait
                    : DialogRequest.reverseLandscape;
            default:
                return naturalLandscape
                        ? DialogRequest.landscape
                        : DialogRequest.portrait;
        }
    }

    private static void applyOrientation(
            final Activity activity,
            final DialogRequest orientation) {
        if (activity.getRequestedOrientation() == orientation.id) {
            return;
        }
        try {
            activity.setRequestedOrientation(orientation.id);
        } catch (final IllegalStateException ignored) {
        }
    }

    private void reset() {
        handler.removeCallbacks(showSuggestionRunnable);
        hideSuggestion();
        pendingOrientation = null;
        if (orientationListener == null) {
            return;
        }
        orientationListener.disable();
        orientationListener = null;
    }

    void detach() {
        reset();
        activity = null;
    }

    void attachActivity(final Activity activity) {
        // Detaching first tears down any listener and button tied to a previous activity.
        detach();
        this.activity = activity;
        final int rotation =
                activity.getWindowManager().getDefaultDisplay().getRotation();
        final boolean landscapeInterface =
                activity.getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE;
        final boolean landscapeNatural =
                rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        // A portrait phone at ROTATION_0 showing portrait gives false != false, so false. A
        // landscape-natural tablet at ROTATION_0 showing landscape gives true != false, so true.
        naturalLandscape = landscapeInterface != landscapeNatural;
    }

    void clearLock() {
        reset();
        appliedOrientation = null;
    }
}
