/*
 * Loads a book thumbnail as a Bitmap through Glide with a custom model. A key holding the book
 * hash is registered once with Glide's registry. It maps to a loader that builds a cache key from
 * the hash, and to a fetcher that downloads the bytes through the native cloud download. Both
 * results and failures reach the caller's callback, where null means no image. An empty hash, or
 * an exception thrown while starting the request, also reports null at once.
 */
package org.zenvovel.sync;

import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;

import java.nio.ByteBuffer;

import org.zenvovel.nativelib.network.ErrorResponse;
import org.zenvovel.nativelib.network.NetworkException;
import org.zenvovel.network.auth.NativeCloudDownload;

abstract class ThumbnailLoader {
	/**
	 * volatile together with the re-check inside the synchronized block registers the loader once,
	 * even when load runs on several threads.
	 */
	private static volatile boolean glideRegistered;

	interface ThumbnailCallback {
		/**
		 * The return value becomes the Glide listener's result; true tells Glide the event was
		 * handled, so the target is not notified.
		 */
		boolean onResult(Bitmap bitmap);
	}

	private static void ensureGlideRegistered(Context context) {
		if (glideRegistered) {
			return;
		}
		synchronized (ThumbnailLoader.class) {
			if (!glideRegistered) {
				Glide.get(context)
					.getRegistry()
					.append(ThumbnailKey.class, ByteBuffer.class, new ThumbnailLoaderFactory());
				glideRegistered = true;
			}
		}
	}

	static void load(Context context, String bookHash, ThumbnailCallback callback) {
		// An empty hash skips Glide entirely and reports null synchronously.
		if (TextUtils.isEmpty(bookHash)) {
			callback.onResult(null);
			return;
		}

		try {
			ensureGlideRegistered(context);
			Glide.with(context)
				.asBitmap()
				.load(new ThumbnailKey(context, bookHash))
				.listener(new com.bumptech.glide.request.RequestListener() {
					// A typed helper that onResourceReady delegates to after casting; Glide does
					// not call it directly.
					public boolean onBitmapReady(Bitmap resource, Object model, com.bumptech.glide.request.target.Target target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
						return callback.onResult(resource);
					}

					@Override
					public boolean onResourceReady(Object resource, Object model, com.bumptech.glide.request.target.Target target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
						return onBitmapReady((Bitmap) resource, model, target, dataSource, isFirstResource);
					}

					@Override
					public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e, Object model, com.bumptech.glide.request.target.Target target, boolean isFirstResource) {
						return callback.onResult(null);
					}
				})
				.submit(Integer.MIN_VALUE, Integer.MIN_VALUE);
		} catch (Throwable e) {
			callback.onResult(null);
		}
	}

	private static final class ThumbnailKey {
		final Context context;
		final String bookHash;

		ThumbnailKey(Context context, String bookHash) {
			// Holds the application context so that a key Glide keeps does not hold an activity.
			this.context = context.getApplicationContext();
			this.bookHash = bookHash;
		}

		@Override
		public boolean equals(Object other) {
			// Equality and hashCode use only the hash, so keys built from different contexts for
			// the same book count as the same model.
			return other == this || (other instanceof ThumbnailKey && bookHash.equals(((ThumbnailKey) other).bookHash));
		}

		@Override
		public int hashCode() {
			return bookHash.hashCode();
		}
	}

	private static final class ThumbnailLoaderFactory implements ModelLoaderFactory {
		@Override
		public com.bumptech.glide.load.model.ModelLoader build(MultiModelLoaderFactory multiFactory) {
			return new ThumbnailModelLoader();
		}

		@Override
		public void teardown() {
		}
	}

	private static final class ThumbnailModelLoader implements com.bumptech.glide.load.model.ModelLoader {
		@Override
		public boolean handles(Object model) {
			// The loader is registered only for ThumbnailKey, so the cast matches what Glide
			// passes; keys with a null context or an empty hash are rejected.
			return isValid((ThumbnailKey) model);
		}

		public boolean isValid(ThumbnailKey model) {
			return model != null && model.context != null && !TextUtils.isEmpty(model.bookHash);
		}

		@Override
		public com.bumptech.glide.load.model.ModelLoader.LoadData buildLoadData(Object model, int width, int height, com.bumptech.glide.load.Options options) {
			return buildLoadData((ThumbnailKey) model, width, height, options);
		}

		public com.bumptech.glide.load.model.ModelLoader.LoadData buildLoadData(ThumbnailKey model, int width, int height, com.bumptech.glide.load.Options options) {
			// The cache key is the prefixed hash, so the same book reuses cached data whatever
			// context built the key; changing the prefix stops earlier entries from matching.
			return new com.bumptech.glide.load.model.ModelLoader.LoadData(
				new com.bumptech.glide.signature.ObjectKey("native-sync-thumbnail-v1:" + model.bookHash),
				new ThumbnailFetcher(model)
			);
		}
	}

	private static final class ThumbnailFetcher implements DataFetcher {
		private final ThumbnailKey key;
		/**
		 * Set by cancel and read inside the download callbacks; volatile makes the write visible
		 * across threads.
		 */
		private volatile boolean cancelled;

		ThumbnailFetcher(ThumbnailKey key) {
			this.key = key;
		}

		@Override
		public Class getDataClass() {
			return ByteBuffer.class;
		}

		/**
		 * Nothing to release, since the fetcher holds only the key and the wrapped array.
		 */
		@Override
		public void cleanup() {
		}

		@Override
		public void cancel() {
			cancelled = true;
		}

		@Override
		public com.bumptech.glide.load.DataSource getDataSource() {
			// REMOTE marks the data as fetched from the network, which Glide uses in its disk
			// cache decisions.
			return com.bumptech.glide.load.DataSource.REMOTE;
		}

		@Override
		public void loadData(Priority priority, DataFetcher.DataCallback callback) {
			try {
				NativeCloudDownload.getData(key.context, key.bookHash, new NativeCloudDownload.DataCallback() {
					@Override
					public void onFailure(ErrorResponse failure) {
						if (!cancelled) {
							callback.onLoadFailed(new NetworkException(failure));
						}
					}

					@Override
					public void onSuccess(byte[] data) {
						if (cancelled) {
							return;
						}
						// A null or zero-length body is reported as a failure instead of being
						// passed on for decoding.
						if (data == null || data.length <= 0) {
							callback.onLoadFailed(new Exception("Empty thumbnail response"));
							return;
						}
						callback.onDataReady(ByteBuffer.wrap(data));
					}
				});
			} catch (Throwable e) {
				if (!cancelled) {
					// Throwables that are not Exceptions, such as Errors, are wrapped because
					// onLoadFailed takes only an Exception.
					callback.onLoadFailed(e instanceof Exception ? (Exception) e : new Exception(e));
				}
			}
		}
	}

}
