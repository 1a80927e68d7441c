/*
 * Handles work specs that need an unmetered network, under id 7, and judges tracked NetworkState
 * values; matchesValue is true when the device is offline or on a metered network.
 */
package work.constraints;

import android.os.Build;

import kotlin.jvm.internal.Intrinsics;

import androidx.work.NetworkType;

import androidx.work.impl.model.WorkSpec;

import androidx.work.impl.constraints.trackers.ConstraintTracker;

import androidx.work.impl.constraints.NetworkState;

public final class NetworkUnmeteredController extends BaseConstraintController {
    private final int constraintId;

    public NetworkUnmeteredController(ConstraintTracker tracker) {
        super(tracker);
        this.constraintId = 7;
    }

    @Override
    public boolean isSatisfied(WorkSpec workSpec) {
        Intrinsics.checkNotNullParameter(workSpec, "workSpec");
        NetworkType networkType = workSpec.constraints.getRequiredNetworkType();
        // && binds tighter than ||, so the API 30 check guards only TEMPORARILY_UNMETERED; e.g. on
        // API 29 a TEMPORARILY_UNMETERED spec returns false, while UNMETERED qualifies on any
        // level.
        return networkType == NetworkType.UNMETERED || Build.VERSION.SDK_INT >= 30 && networkType == NetworkType.TEMPORARILY_UNMETERED;
    }

    @Override
    protected int getConstraintId() {
        return constraintId;
    }

    @Override
    public boolean matchesValue(Object value) {
        return matchesUnmetered((NetworkState) value);
    }

    protected boolean matchesUnmetered(NetworkState value) {
        // A null state is rejected with an exception before any field is read.
        Intrinsics.checkNotNullParameter(value, "value");
        // Returns true when disconnected or when the network is metered.
        return !value.isConnected() || value.isMetered();
    }

}
