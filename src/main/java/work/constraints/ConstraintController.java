package work.constraints;

import app.flow.Flow;

import model.WorkSpec;

import jobs.Constraints;

public interface ConstraintController {

    /**
     * Takes the job-level Constraints, unlike the two checks below, which take a WorkSpec.
     */
    Flow createDeferred(Constraints constraint);

    boolean isSatisfied(WorkSpec workSpec);

    boolean isViolated(WorkSpec workSpec);
}
