/*
 * File-backed image request that fetches its real image through retrieveRealImage on
 * synchronize(); until then getRealImage returns null.
 */
package org.zenvovel.image;

public abstract class LazyImage extends ImageRequest {
	private final String id;
	private volatile Image image;

	protected LazyImage(String imageId) {
		id = imageId;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public final Image getRealImage() {
		return image;
	}

	@Override
	public SourceType sourceType() {
		return SourceType.FILE;
	}

	protected abstract Image retrieveRealImage();

	/**
	 * A null retrieval result is not kept, so the next call retries.
	 */
	public final synchronized void synchronize() {
		if (image == null) {
			image = retrieveRealImage();
			setSynchronized();
		}
	}
}
