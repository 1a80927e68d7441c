/*
 * Handles the storage-not-low constraint under id 9: a work spec falls under it when its
 * constraints require storage not low, and matchesValue inverts the tracked Boolean, returning
 * true only when it is false.
 */
package work.constraints;

import kotlin.jvm.internal.Intrinsics;

import androidx.work.impl.model.WorkSpec;

import androidx.work.impl.constraints.trackers.ConstraintTracker;

public final class StorageNotLowController extends BaseConstraintController {
    private final int constraintId;

    public StorageNotLowController(ConstraintTracker tracker) {
        super(tracker);
        constraintId = 9;
    }

    @Override
    public boolean isSatisfied(WorkSpec workSpec) {
        Intrinsics.checkNotNullParameter(workSpec, "workSpec");
        return workSpec.constraints.requiresStorageNotLow();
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
