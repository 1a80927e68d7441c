/*
 * Runs an asynchronous task over a list of items strictly one after another, then hands a summary
 * to a consumer. start copies the items and schedules processNext on the executor. Each task
 * reports through a reporter object, reportOutcome posts recordOutcome back onto the executor, and
 * recordOutcome tallies the outcome and then starts the next item. Successful results are kept in
 * item order, skips add to a count that may start above zero, and failures are counted.
 */
package org.zenvovel.library.bookshelf;

import app.position.ListUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

final class TaskBatchRunner {
    interface Task {
        void run(Object item, Consumer callback);
    }

    enum Outcome {
        SUCCEEDED,
        SKIPPED,
        FAILED
    }

    /**
     * Final summary handed to the consumer; results is an unmodifiable copy.
     */
    static final class BatchResult {
        final List results;
        final int skippedCount;
        final int failedCount;

        BatchResult(List results, int skippedCount, int failedCount) {
            this.results = ListUtils.unmodifiableCopy(results);
            this.skippedCount = skippedCount;
            this.failedCount = failedCount;
        }
    }

    private final List items;
    private final List results = new ArrayList();
    private final Executor executor;
    private final Task task;
    private final Consumer consumer;
    private int skippedCount;
    private int failedCount;
    /**
     * Index of the next item to run; reaching items.size() ends the batch.
     */
    private int nextIndex;

    private TaskBatchRunner(List items, int skippedCount, Executor executor,
                            Task task, Consumer consumer) {
        this.items = ListUtils.unmodifiableCopy(items);
        this.skippedCount = skippedCount;
        this.executor = executor;
        this.task = task;
        this.consumer = consumer;
    }

    static void start(List items, int skippedCount, Executor executor,
                      Task task, Consumer consumer) {
        TaskBatchRunner result = new TaskBatchRunner(items, skippedCount, executor, task, consumer);
        executor.execute(result::processNext);
    }

    private void processNext() {
        // An empty list finishes at once with the starting skip count. For example, no items and
        // skippedCount 2 give an empty results list, 2 skipped and 0 failed.
        if (nextIndex == items.size()) {
            consumer.accept(new BatchResult(results, skippedCount, failedCount));
            return;
        }
        Object item = items.get(nextIndex++);
        // One flag per item, shared by its reporter and recordOutcome, so only the first outcome
        // reported for that item counts.
        boolean[] called = new boolean[1];
        Consumer outcome = new OutcomeReporter(this, called, item);
        try {
            task.run(item, outcome);
        } catch (RuntimeException ignored) {
            outcome.accept(Outcome.FAILED);
        }
    }

    private void recordOutcome(boolean[] called, Outcome outcome, Object result) {
        // Without this guard, a second report would count the item twice and start an extra
        // processNext, skipping an item's turn.
        if (called[0])
            return;
        called[0] = true;
        switch (outcome) {
            case SUCCEEDED:
                results.add(result);
                break;
            case SKIPPED:
                ++skippedCount;
                break;
            case FAILED:
                ++failedCount;
                break;
        }
        processNext();
    }

    private void postOutcome(boolean[] called, Object result, Outcome outcome) {
        // Records the outcome on the executor instead of on the thread that reported it.
        executor.execute(() -> recordOutcome(called, outcome, result));
    }

    public static void reportOutcome(TaskBatchRunner taskBatchRunner,
            boolean[] called, Object obj, Outcome failed) {
        taskBatchRunner.postOutcome(called, obj, failed);
    }
}
