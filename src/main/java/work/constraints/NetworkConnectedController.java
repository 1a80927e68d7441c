/*
 * Handles work specs whose required network type is CONNECTED, under id 7, and judges tracked
 * NetworkState values. matchesValue is true when the state falls short: disconnected on any API
 * level, or from API 26 also connected without validation.
 */
package work.constraints;

import android.os.Build;

import kotlin.jvm.internal.Intrinsics;

import androidx.work.NetworkType;

import androidx.work.impl.model.WorkSpec;

import androidx.work.impl.constraints.trackers.ConstraintTracker;

import androidx.work.impl.constraints.NetworkState;

public final class NetworkConnectedController extends BaseConstraintController {
    private final int constraintId;

    public NetworkConnectedController(ConstraintTracker tracker) {
        super(tracker);
        this.constraintId = 7;
    }

    @Override
    public boolean isSatisfied(WorkSpec workSpec) {
        Intrinsics.checkNotNullParameter(workSpec, "workSpec");
        // Only exactly CONNECTED applies; UNMETERED is handled by NetworkUnmeteredController.
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.CONNECTED;
    }

    @Override
    protected int getConstraintId() {
        return constraintId;
    }

    @Override
    public boolean matchesValue(Object value) {
        return matchesNetwork((NetworkState) value);
    }

    protected boolean matchesNetwork(NetworkState value) {
        // A null state is rejected with an exception before any field is read.
        Intrinsics.checkNotNullParameter(value, "value");
        // From API 26 an unvalidated connection also matches, while below that only a disconnected
        // state does.
        if (Build.VERSION.SDK_INT >= 26) {
            return !value.isConnected() || !value.isValidated();
        } else {
            return !value.isConnected();
        }
    }

}
