package org.zenvovel.library.bookshelf;

import java.util.function.Consumer;

/**
 * Outcome callback for one item of a TaskBatchRunner; passes the outcome to
 * TaskBatchRunner.reportOutcome along with that item and its "already reported" flag.
 */
final class OutcomeReporter implements Consumer {
	private final TaskBatchRunner runner;
	private final boolean[] called;
	private final Object item;

	OutcomeReporter(TaskBatchRunner runner, boolean[] called, Object item) {
		this.runner = runner;
		this.called = called;
		this.item = item;
	}

	/**
	 * The argument must be a TaskBatchRunner.Outcome, or the cast throws.
	 */
	@Override
	public void accept(Object outcome) {
		TaskBatchRunner.reportOutcome(runner, called, item, (TaskBatchRunner.Outcome) outcome);
	}
}
