package work.constraints;

import checks.NullChecks;

import model.WorkSpec;

import trackers.ConstraintTracker;

public final class BatteryNotLowController extends BaseConstraintController {
    private final int constraintId;

    public BatteryNotLowController(ConstraintTracker tracker) {
        super(tracker);
        // The constraint id is 6, returned by getConstraintId.
        constraintId = 6;
    }

    @Override
    public boolean isSatisfied(WorkSpec workSpec) {
        NullChecks.checkParameter(workSpec, "workSpec");
        return workSpec.constraints.isBatteryNotLow();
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
