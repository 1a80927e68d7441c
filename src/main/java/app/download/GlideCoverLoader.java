/*
 * Loads book cover bitmaps through Glide using a custom model type. loadCover registers
 * CoverModelLoaderFactory once, wraps the request in a CoverRequestKey and hands Glide a
 * CustomTarget. CoverModelLoader turns the key into a CoverDataFetcher, which gets the cover from
 * CoverUtil, waits for an ImageRequest to synchronize when needed, decodes it at the target size
 * and applies the optional transform. The caller's BitmapCallback receives the bitmap, or null
 * when setup or loading fails. Cache identity comes from the key string alone, built from the book
 * id and the transform key.
 */
package app.download;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import app.sync.ImageSynchronizer;

import com.bumptech.glide.Priority;

import org.zenvovel.book.Book;
import org.zenvovel.format.CoverUtil;
import org.zenvovel.image.BitmapLoader;
import org.zenvovel.image.ImageManager;
import org.zenvovel.image.Image;
import org.zenvovel.image.ImageRequest;

public abstract class GlideCoverLoader {
    public interface BitmapTransform {
        Bitmap transform(Bitmap source);
    }

    public interface BitmapCallback {
        void onResult(Bitmap bitmap);
    }

    /**
     * Set after the loader is appended to Glide's registry; volatile so the unlocked first check
     * in initGlide sees the write.
     */
    private static volatile boolean initialized;

    public static void clearCover(Context context, ImageView view) {
        com.bumptech.glide.Glide.with(context).clear(view);
    }
    public static void loadCover(
            Context context,
            Book book,
            ImageSynchronizer imageSynchronizer,
            final int width,
            final int height,
            final String transformKey,
            final BitmapTransform bitmapTransform,
            final BitmapCallback finalListener
    ) {
        // An exception thrown while setting up or starting the request reaches the caller as a
        // null result instead of propagating.
        try {
            initGlide(context);
            final CoverRequestKey requestKey = new CoverRequestKey(
                    context,
                    book,
                    imageSynchronizer,
                    transformKey,
                    bitmapTransform
            );
            // RESOURCE caches the decoded and transformed bitmap on disk, keyed partly from the
            // request key's string, and override passes the caller's size down to buildLoadData.
            com.bumptech.glide.Glide.with(context)
                    .asBitmap()
                    .load(requestKey)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE)
                    .override(width, height)
                    .into(new com.bumptech.glide.request.target.CustomTarget(width, height) {
                        @Override
                        public void onLoadCleared(Drawable cleared) {
                        }

                        @Override
                        public void onResourceReady(
                                Object resource,
                                com.bumptech.glide.request.transition.Transition transition
                        ) {
                            deliver((Bitmap) resource, transition);
                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            // Failures reach the caller as null rather than as an error drawable.
                            finalListener.onResult(null);
                        }

                        public void deliver(
                                Bitmap resource,
                                com.bumptech.glide.request.transition.Transition transition
                        ) {
                            finalListener.onResult(resource);
                        }
                    });
        } catch (Throwable t) {
            finalListener.onResult(null);
        }
    }

    /**
     * Double-checked locking: the fast path skips the lock once set, and the second check inside
     * the lock stops two threads that both passed the first from appending the factory twice.
     */
    private static void initGlide(Context context) {
        if (initialized) {
            return;
        }
        synchronized (GlideCoverLoader.class) {
            if (initialized) {
                return;
            }
            com.bumptech.glide.Glide.get(context).getRegistry().append(
                    CoverRequestKey.class,
                    Bitmap.class,
                    new CoverModelLoaderFactory()
            );
            initialized = true;
        }
    }

    /**
     * Glide model carrying all the fetcher needs; only the derived key takes part in equality, so
     * requests with the same book id and transform key count as one model even when their
     * transform objects differ.
     */
    private static final class CoverRequestKey {
        final Context context;
        final Book book;
        final ImageSynchronizer options;
        final BitmapTransform transform;
        private final String key;

        CoverRequestKey(
                Context context,
                Book book,
                ImageSynchronizer options,
                String transformKey,
                BitmapTransform transform
        ) {
            this.context = context;
            this.book = book;
            this.options = options;
            this.transform = transform;
            this.key = buildKey(transformKey);
        }

        /**
         * E.g. book id 42 with a null transform key gives book-cover-v1:42:plain; each distinct
         * transform needs its own key, or cached results will be shared between them.
         */
        private String buildKey(String rawTransformKey) {
            return "book-cover-v1:" +
                    book.getId() +
                    ':' +
                    ((rawTransformKey != null) ? rawTransformKey : "plain");
        }

        /**
         * Source key for Glide's caches, built from the same string that defines equality.
         */
        com.bumptech.glide.signature.ObjectKey toFetchKey() {
            return new com.bumptech.glide.signature.ObjectKey(key);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof CoverRequestKey)) {
                return false;
            }
            return key.equals(((CoverRequestKey) obj).key);
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }
    }

    private static final class CoverModelLoaderFactory implements com.bumptech.glide.load.model.ModelLoaderFactory {
        @Override
        public ModelLoader build(MultiModelLoaderFactory multiFactory) {
            return new CoverModelLoader();
        }

        @Override
        public void teardown() {
        }
    }

    /**
     * Registered only for CoverRequestKey models, so the casts in handles and buildLoadData match
     * what Glide passes.
     */
    private static final class CoverModelLoader implements ModelLoader {
        @Override
        public boolean handles(Object model) {
            return isValid((CoverRequestKey) model);
        }

        /**
         * A key missing its context, book or synchronizer is refused, so Glide finds no loader for
         * it and the load fails.
         */
        public boolean isValid(CoverRequestKey model) {
            return (model != null) &&
                    (model.context != null) &&
                    (model.book != null) &&
                    (model.options != null);
        }

        @Override
        public ModelLoader.LoadData buildLoadData(
                Object model,
                int width,
                int height,
                com.bumptech.glide.load.Options options
        ) {
            return createLoadData((CoverRequestKey) model, width, height, options);
        }

        public ModelLoader.LoadData createLoadData(
                CoverRequestKey model,
                int width,
                int height,
                com.bumptech.glide.load.Options options
        ) {
            return new ModelLoader.LoadData(
                    model.toFetchKey(),
                    new CoverDataFetcher(model, width, height)
            );
        }
    }

    /**
     * Produces the bitmap on demand; cancel only sets a flag that decodeCover checks before doing
     * work, so a cancelled fetch returns without calling the callback.
     */
    private static final class CoverDataFetcher implements com.bumptech.glide.load.data.DataFetcher {
        private final CoverRequestKey request;
        private volatile boolean cancelled;
        private final int width;
        private final int height;

        CoverDataFetcher(CoverRequestKey request, int width, int height) {
            this.request = request;
            // Non-positive sizes, such as Glide's original-size marker, fall back to 480 by 640;
            // e.g. width 0 and height 300 give 480 by 300.
            this.width = sizeOrDefault(width, 480);
            this.height = sizeOrDefault(height, 640);
        }

        private static int sizeOrDefault(int value, int defaultValue) {
            if (value <= 0) {
                return defaultValue;
            }
            return value;
        }

        @Override
        public void loadData(Priority priority, com.bumptech.glide.load.data.DataFetcher.DataCallback callback) {
            try {
                // A cover that is an ImageRequest must be synchronized first; decoding then
                // happens in the completion callback, using its real image.
                final Image cover = CoverUtil.getCover(request.book, request.context);
                if (cover instanceof ImageRequest) {
                    final ImageRequest imageRequest = (ImageRequest) cover;
                    imageRequest.startSynchronization(
                            request.options,
                            () -> loadFromRealImage(imageRequest, callback)
                    );
                } else {
                    decodeCover(cover, callback);
                }
            } catch (Throwable t) {
                // Throwables are wrapped because the callback takes an Exception.
                callback.onLoadFailed(new Exception(t));
            }
        }

        private void loadFromRealImage(
                ImageRequest imageRequest,
                com.bumptech.glide.load.data.DataFetcher.DataCallback callback
        ) {
            decodeCover(imageRequest.getRealImage(), callback);
        }

        private void decodeCover(Image image, com.bumptech.glide.load.data.DataFetcher.DataCallback callback) {
            if (cancelled) {
                return;
            }
            if (image == null) {
                callback.onLoadFailed(new Exception("No book cover"));
                return;
            }
            try {
                final BitmapLoader bitmapLoader =
                        ImageManager.getInstance().loaderFor(image);

                // A missing loader, a null decode or a transform returning null all end as the
                // same decode failure.
                Bitmap bitmap = (bitmapLoader != null)
                        ? bitmapLoader.loadBitmap(width, height)
                        : null;
                if ((bitmap != null) && (request.transform != null)) {
                    bitmap = request.transform.transform(bitmap);
                }
                if (bitmap != null) {
                    callback.onDataReady(bitmap);
                } else {
                    callback.onLoadFailed(new Exception("Cannot decode book cover"));
                }
            } catch (Throwable t) {
                callback.onLoadFailed(new Exception(t));
            }
        }

        @Override
        public void cleanup() {
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public Class getDataClass() {
            return Bitmap.class;
        }

        @Override
        public com.bumptech.glide.load.DataSource getDataSource() {
            // LOCAL tells Glide the data did not come from a remote source.
            return com.bumptech.glide.load.DataSource.LOCAL;
        }
    }
}
