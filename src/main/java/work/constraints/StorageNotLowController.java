package work.constraints;

import checks.NullChecks;

import model.WorkSpec;

import trackers.ConstraintTracker;

public final class StorageNotLowController extends BaseConstraintController {
    private final int constraintId;

    public StorageNotLowController(ConstraintTracker tracker) {
        super(tracker);
        // The constraint id is 9, returned by getConstraintId.
        constraintId = 9;
    }

    @Override
    public boolean isSatisfied(WorkSpec workSpec) {
        NullChecks.checkParameter(workSpec, "workSpec");
        return workSpec.constraints.isStorageNotLow();
    }

    @Override
    protected int getConstraintId() {
        return constraintId;
    }

    @Override
    public boolean matchesValue(Object value) {
        // Returns true when the tracked Boolean is false; a null value throws NullPointerException
        // on unboxing.
        return invert((Boolean) value);
    }

    protected boolean invert(boolean value) {
        return !value;
    }
}
