package org.zenvovel.image;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the worker threads of ImageLoader's pools: each thread is named after the pool it belongs
 * to and a running number, and runs as a daemon at background priority so that image loads never
 * keep the process alive or compete with the UI thread.
 */
final class NamedThreadFactory implements ThreadFactory {
	private static final AtomicInteger ourPoolNumber = new AtomicInteger(1);

	private final String myPrefix;
	private final AtomicInteger myThreadNumber = new AtomicInteger(1);

	NamedThreadFactory() {
		myPrefix = "image-loader-" + ourPoolNumber.getAndIncrement() + "-";
	}

	@Override
	public Thread newThread(Runnable runnable) {
		final Thread thread = new Thread(runnable, myPrefix + myThreadNumber.getAndIncrement());
		thread.setDaemon(true);
		thread.setPriority(Thread.MIN_PRIORITY);
		return thread;
	}
}
