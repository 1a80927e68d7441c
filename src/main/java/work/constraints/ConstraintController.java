package work.constraints;

import kotlinx.coroutines.flow.Flow;

import androidx.work.impl.model.WorkSpec;

import androidx.work.Constraints;

/**
 * Declares what a constraint controller offers: a Flow built from Constraints, and per-WorkSpec
 * isSatisfied and isViolated checks.
 */
public interface ConstraintController {

    Flow createDeferred(Constraints constraint);

    boolean isSatisfied(WorkSpec workSpec);

    boolean isViolated(WorkSpec workSpec);
}
