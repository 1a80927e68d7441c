/*
 * Shares one load among all requests with the same id. The first call for an id registers a
 * callback list and schedules the load, and later calls only append their callback until that load
 * completes. File requests run on a single thread and others on a pool of three. When the listener
 * signals completion, the list is removed under the same lock and each callback runs once, on the
 * thread that signalled.
 */
package org.zenvovel.image;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.zenvovel.image.NamedThreadFactory;

class ImageLoader {
	private final ExecutorService networkExecutor =
		Executors.newFixedThreadPool(3, new NamedThreadFactory());
	private final ExecutorService fileExecutor =
		Executors.newFixedThreadPool(1, new NamedThreadFactory());

	// request id -> callbacks waiting for the load of that request
	private final HashMap pendingCallbacks = new HashMap();

	private void runCallbacks(final ImageRequest request) {
		final LinkedList callbacks;
		synchronized (pendingCallbacks) {
			// Removing the entry before the callbacks run lets a later request with this id start
			// a fresh load.
			callbacks = (LinkedList) pendingCallbacks.remove(request.getId());
		}
		for (Object r : callbacks) {
			((Runnable) r).run();
		}
	}

	private void startLoad(final ImageRequest.Listener listener, final ImageRequest request) {
		listener.load(request, () -> runCallbacks(request));
	}

	// Requests with the same id share a single load; the callback is queued until it finishes
	void load(
		final ImageRequest.Listener listener,
		final ImageRequest request,
		final Runnable callback
	) {
		synchronized (pendingCallbacks) {
			final LinkedList<Runnable> callbacks = (LinkedList<Runnable>) pendingCallbacks.get(request.getId());
			if (callbacks != null) {
				// The same callback object is never queued twice for one load.
				if (callback != null && !callbacks.contains(callback)) {
					callbacks.add(callback);
				}
				return;
			}

			final LinkedList<Runnable> newCallbacks = new LinkedList<Runnable>();
			if (callback != null) {
				newCallbacks.add(callback);
			}
			pendingCallbacks.put(request.getId(), newCallbacks);
		}
		(request.sourceType() == ImageRequest.SourceType.FILE ? fileExecutor : networkExecutor)
			.execute(() -> startLoad(listener, request));
	}
}
