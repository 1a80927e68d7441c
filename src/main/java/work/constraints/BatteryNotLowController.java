/*
 * Handles the battery-not-low constraint under id 6: a work spec falls under it when its
 * constraints require battery not low, and matchesValue is true exactly when the tracked Boolean
 * is false.
 */
package work.constraints;

import kotlin.jvm.internal.Intrinsics;

import androidx.work.impl.model.WorkSpec;

import androidx.work.impl.constraints.trackers.ConstraintTracker;

public final class BatteryNotLowController extends BaseConstraintController {
    private final int constraintId;

    public BatteryNotLowController(ConstraintTracker tracker) {
        super(tracker);
        constraintId = 6;
    }

    @Override
    public boolean isSatisfied(WorkSpec workSpec) {
        Intrinsics.checkNotNullParameter(workSpec, "workSpec");
        return workSpec.constraints.requiresBatteryNotLow();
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
