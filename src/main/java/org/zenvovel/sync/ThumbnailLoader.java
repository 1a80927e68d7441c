package org.zenvovel.sync;

import R0.o_2;
import R0.r_2;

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

/**
 * Loads book thumbnails through Glide, keyed by book hash, and fetches the bytes with
 * NativeCloudDownload.
 */
abstract class ThumbnailLoader {
	/**
	 * Volatile so the unlocked first check in ensureGlideRegistered sees a registration that
	 * another thread finished.
	 */
	private static volatile boolean glideRegistered;

	interface ThumbnailCallback {
		boolean onResult(Bitmap bitmap);
	}

	/**
	 * Registers the thumbnail loader factory once per process; the second check under the lock
	 * stops two threads that both passed the first check from registering it twice.
	 */
	private static void ensureGlideRegistered(Context context) {
		if (glideRegistered) {
			return;
		}
		synchronized (ThumbnailLoader.class) {
			if (!glideRegistered) {
				Glide.e(context)
					.l()
					.d(ThumbnailKey.class, ByteBuffer.class, new ThumbnailLoaderFactory());
				glideRegistered = true;
			}
		}
	}

	static void load(Context context, String bookHash, ThumbnailCallback callback) {
		// A null or empty hash answers null at once, before Glide is touched.
		if (TextUtils.isEmpty(bookHash)) {
			callback.onResult(null);
			return;
		}

		try {
			ensureGlideRegistered(context);
			Glide.z(context)
				.h()
				.z0(new ThumbnailKey(context, bookHash))
				.y0(new c1.g_2() {
					public boolean onBitmapReady(Bitmap resource, Object model, d1.i_2 target, L0.a_2 dataSource, boolean isFirstResource) {
						return callback.onResult(resource);
					}

					@Override
					public boolean f(Object resource, Object model, d1.i_2 target, L0.a_2 dataSource, boolean isFirstResource) {
						return onBitmapReady((Bitmap) resource, model, target, dataSource, isFirstResource);
					}

					@Override
					public boolean i(N0.q_2 e, Object model, d1.i_2 target, boolean isFirstResource) {
						return callback.onResult(null);
					}
				})
				.s0(Integer.MIN_VALUE, Integer.MIN_VALUE);
		} catch (Throwable e) {
			callback.onResult(null);
		}
	}

	/**
	 * Holds the application context rather than the caller's, so a key kept by Glide does not keep
	 * an Activity alive.
	 */
	private static final class ThumbnailKey {
		final Context context;
		final String bookHash;

		ThumbnailKey(Context context, String bookHash) {
			this.context = context.getApplicationContext();
			this.bookHash = bookHash;
		}

		/**
		 * Equality and hash use only bookHash, so keys for the same book from different contexts
		 * match.
		 */
		@Override
		public boolean equals(Object other) {
			return other == this || (other instanceof ThumbnailKey && bookHash.equals(((ThumbnailKey) other).bookHash));
		}

		@Override
		public int hashCode() {
			return bookHash.hashCode();
		}
	}

	private static final class ThumbnailLoaderFactory implements o_2 {
		@Override
		public R0.n_2 d(r_2 multiFactory) {
			return new ThumbnailModelLoader();
		}
	}

	private static final class ThumbnailModelLoader implements R0.n_2 {
		@Override
		public boolean a(Object model) {
			return isValid((ThumbnailKey) model);
		}

		/**
		 * Rejects a null key, a missing context and an empty hash.
		 */
		public boolean isValid(ThumbnailKey model) {
			return model != null && model.context != null && !TextUtils.isEmpty(model.bookHash);
		}

		@Override
		public R0.n_2.a_2 b(Object model, int width, int height, L0.h_2 options) {
			return buildLoadData((ThumbnailKey) model, width, height, options);
		}

		public R0.n_2.a_2 buildLoadData(ThumbnailKey model, int width, int height, L0.h_2 options) {
			// The string holds a fixed prefix plus the hash; changing the prefix changes it for
			// every book.
			return new R0.n_2.a_2(
				new f1.b_2("native-sync-thumbnail-v1:" + model.bookHash),
				new ThumbnailFetcher(model)
			);
		}
	}

	private static final class ThumbnailFetcher implements DataFetcher {
		private final ThumbnailKey key;
		/**
		 * Volatile because cancel() may run on a different thread from the download callbacks that
		 * read it.
		 */
		private volatile boolean cancelled;

		ThumbnailFetcher(ThumbnailKey key) {
			this.key = key;
		}

		@Override
		public Class a() {
			return ByteBuffer.class;
		}

		@Override
		public void b() {
		}

		@Override
		public void cancel() {
			cancelled = true;
		}

		@Override
		public L0.a_2 e() {
			return L0.a_2.REMOTE;
		}

		@Override
		public void loadData(Priority priority, DataFetcher.DataCallback callback) {
			try {
				NativeCloudDownload.getData(key.context, key.bookHash, new NativeCloudDownload.DataCallback() {
					@Override
					public void onFailure(ErrorResponse failure) {
						// Once cancelled, no result is passed on to Glide.
						if (!cancelled) {
							callback.onLoadFailed(new NetworkException(failure));
						}
					}

					@Override
					public void onSuccess(byte[] data) {
						if (cancelled) {
							return;
						}
						// A null or zero-length body counts as a failure, so an empty buffer is
						// never handed on.
						if (data == null || data.length <= 0) {
							callback.onLoadFailed(new Exception("Empty thumbnail response"));
							return;
						}
						callback.onDataReady(ByteBuffer.wrap(data));
					}
				});
			} catch (Throwable e) {
				if (!cancelled) {
					// onLoadFailed takes an Exception, so an Error is wrapped rather than cast.
					callback.onLoadFailed(e instanceof Exception ? (Exception) e : new Exception(e));
				}
			}
		}
	}

}
