/*
 * Connects the charging constraint to a BatteryChargingTracker under id 5: a work spec falls under
 * it when its constraints require charging, and matchesValue is true exactly when the tracked
 * Boolean is false.
 */
package work.constraints;

import kotlin.jvm.internal.Intrinsics;

import androidx.work.impl.model.WorkSpec;

import androidx.work.impl.constraints.trackers.BatteryChargingTracker;

public final class BatteryChargingController extends BaseConstraintController {
    private final int constraintId;

    public BatteryChargingController(BatteryChargingTracker tracker) {
        super(tracker);
        this.constraintId = 5;
    }

    @Override
    public boolean isSatisfied(WorkSpec workSpec) {
        Intrinsics.checkNotNullParameter(workSpec, "workSpec");
        return workSpec.constraints.requiresCharging();
    }

    @Override
    protected int getConstraintId() {
        return constraintId;
    }

    @Override
    public boolean matchesValue(Object value) {
        // The cast requires a Boolean; a null value fails when unboxed.
        return invert((Boolean) value);
    }

    protected boolean invert(boolean value) {
        return !value;
    }
}
