package org.zenvovel.image;

/**
 * An image that must be fetched before it can be used (a cover read from a book file, an image
 * downloaded from the network). getRealImage gives the fetched image, or null before the fetch
 * or when it failed. Requests with the same id stand for the same image, so ImageLoader loads
 * them once.
 */
public abstract class ImageRequest implements Image {
	/**
	 * Where the image comes from; file reads and network loads run on separate executors.
	 */
	public enum SourceType {
		FILE,
		NETWORK
	}

	/**
	 * Fetches the image of a request and runs onLoaded when done.
	 */
	public interface Listener {
		void load(ImageRequest request, Runnable onLoaded);
	}

	/**
	 * Shared by all requests, so that requests with the same id are fetched once.
	 */
	private static final ImageLoader ourLoader = new ImageLoader();

	private volatile boolean isSynchronized;

	public abstract String getId();

	public abstract Image getRealImage();

	public abstract SourceType sourceType();

	/**
	 * Fetches the image now, on the calling thread.
	 */
	public abstract void synchronize();

	/**
	 * True once a fetch has been made, whether or not it gave an image.
	 */
	public final boolean isSynchronized() {
		return isSynchronized;
	}

	/**
	 * Fetches the image on the loader's threads through the listener, then runs postAction (may
	 * be null). A request already fetched runs postAction at once.
	 */
	public final void startSynchronization(Listener listener, Runnable postAction) {
		if (isSynchronized()) {
			if (postAction != null) {
				postAction.run();
			}
			return;
		}
		ourLoader.load(listener, this, postAction);
	}

	protected final void setSynchronized() {
		isSynchronized = true;
	}
}
