/*
 * Runs a list of items through an ItemProcessor one after another and, once all have reported,
 * hands the successful items with skip and fail counts to onDone. start schedules the first step,
 * and each item gets an ItemCompletion whose report goes through onItemDone and postResult back
 * onto the executor. There handleResult records the report and starts the next item. The counters,
 * result list and index change only inside executor tasks.
 */
package org.zenvovel.library.bookshelf;

import app.position.ListUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

final class AsyncSequence {
	interface ItemProcessor {
		void process(Object item, Consumer<ItemStatus> onDone);
	}

	enum ItemStatus {
		SUCCEEDED,
		SKIPPED,
		FAILED
	}

	static final class SequenceResult {
		final List<Object> items;
		final int skipped;
		final int failed;

		SequenceResult(List<Object> items, int skipped, int failed) {
			this.items = ListUtils.unmodifiableCopy(items);
			this.skipped = skipped;
			this.failed = failed;
		}
	}

	private final List<Object> items;
	private final List<Object> results = new ArrayList<>();
	private final Executor executor;
	private final ItemProcessor processor;
	private final Consumer<SequenceResult> onDone;
	private int skippedCount;
	private int failedCount;
	private int nextIndex;

	private AsyncSequence(List<?> items, int skipped, Executor executor, ItemProcessor processor, Consumer<SequenceResult> onDone) {
		this.items = ListUtils.unmodifiableCopy(items);
		// The caller's count of items it already skipped seeds the total that is reported at the
		// end.
		skippedCount = skipped;
		this.executor = executor;
		this.processor = processor;
		this.onDone = onDone;
	}

	static void start(List<?> items, int skipped, Executor executor, ItemProcessor processor, Consumer<SequenceResult> onDone) {
		final AsyncSequence sequence = new AsyncSequence(items, skipped, executor, processor, onDone);
		executor.execute(() -> sequence.processNext());
	}

	public static void onItemDone(AsyncSequence sequence, boolean[] done, Object item, ItemStatus status) {
		sequence.postResult(done, item, status);
	}

	private void handleResult(boolean[] done, ItemStatus status, Object item) {
		// an item's status is counted only once, even if reported again
		if (done[0])
			return;
		done[0] = true;
		switch (status) {
			case SUCCEEDED:
				results.add(item);
				break;
			case SKIPPED:
				skippedCount++;
				break;
			case FAILED:
				failedCount++;
				break;
		}
		processNext();
	}

	private void postResult(boolean[] done, Object item, ItemStatus status) {
		// Posting instead of calling directly stops a processor that reports synchronously from
		// recursing into the next item.
		executor.execute(() -> handleResult(done, status, item));
	}

	private void processNext() {
		// An empty list reports at once, with no items and the caller's initial skipped count.
		if (nextIndex == items.size()) {
			onDone.accept(new SequenceResult(results, skippedCount, failedCount));
			return;
		}
		final Object item = items.get(nextIndex++);
		// This one-slot array is the item's flag, shared by its completion and handleResult, so a
		// repeated report for the item is ignored.
		final boolean[] done = {false};
		final Consumer<ItemStatus> itemDone = new ItemCompletion(this, done, item);
		try {
			processor.process(item, itemDone);
		} catch (RuntimeException e) {
			itemDone.accept(ItemStatus.FAILED);
		}
	}
}
