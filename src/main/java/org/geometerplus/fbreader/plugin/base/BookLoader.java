package org.geometerplus.fbreader.plugin.base;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stores the reading position of the open book off the main thread: when the activity pauses
 * (attach), once a book has opened (complete), and every 30 seconds once started, until the
 * activity is destroyed.
 */
final class BookLoader {
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
		final Thread thread = new Thread(runnable, "PluginPositionSaver");
		thread.setDaemon(true);
		return thread;
	});
	private final BasePluginActivity activity;
	private volatile BookPluginController controller;
	private boolean started;

	BookLoader(BasePluginActivity activity) {
		this.activity = activity;
	}

	void attach(BookPluginController controller) {
		this.controller = controller;
		executor.execute(controller::saveProgress);
	}

	void complete(BookPluginController controller) {
		this.controller = controller;
		executor.execute(controller::saveProgress);
	}

	synchronized void start() {
		if (started) {
			return;
		}
		started = true;
		executor.scheduleWithFixedDelay(() -> {
			// Once the activity is destroyed the thread ends, so it keeps neither activity nor
			// controller.
			if (activity.isDestroyed()) {
				executor.shutdown();
				return;
			}
			final BookPluginController current = controller;
			if (current != null && !activity.isFinishing()) {
				current.saveProgress();
			}
		}, 30, 30, TimeUnit.SECONDS);
	}
}
