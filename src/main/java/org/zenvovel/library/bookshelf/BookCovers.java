/*
 * Loads book cover images through Glide from two custom sources. One source is OPDS catalog
 * entries, keyed by a catalog and a reference string. The other is cloud or network covers, keyed
 * by a URI string. Each key type has its own factory, loader and fetcher; initGlide appends both
 * factories to Glide's registry once, and every entry point calls it before building a request.
 * Fetchers hand raw bytes to Glide as a ByteBuffer, and Glide decodes and resizes them. Results go
 * into an ImageView (with a gray variant when e-ink mode is ready) or to a bitmap callback,
 * optionally through a named transform whose name feeds the disk cache key.
 */
package org.zenvovel.library.bookshelf;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.Registry;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.data.DataFetcher;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import app.data.OpdsCoverUri;
import app.download.EinkCoverConverter;
import app.download.GlideCoverLoader;

import org.zenvovel.eink.EinkSettings;
import org.zenvovel.nativelib.NativeFormats;
import org.zenvovel.nativelib.network.Catalog;
import org.zenvovel.nativelib.network.ErrorResponse;
import org.zenvovel.nativelib.network.NetworkException;
import org.zenvovel.network.auth.NativeCloudDownload;

abstract class BookCovers {
     /**
      * Glide model for a catalog cover; equality and hash use only the key string, so two keys
      * with the same string but different catalogs compare equal.
      */
     private static final class OpdsCoverKey {
        final Catalog catalog;
        final String key;

        OpdsCoverKey(Catalog catalog, String key) {
            this.catalog = catalog;
            this.key = key;
        }

        @Override
        public boolean equals(Object obj) {
            return obj == this ||
                (obj instanceof OpdsCoverKey) && key.equals(((OpdsCoverKey)obj).key);
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }
    }

     /**
      * handles rejects a null model, a null catalog or an empty key, so no fetcher is built for
      * them.
      */
     private static final class OpdsCoverLoader implements ModelLoader<OpdsCoverKey, ByteBuffer> {
        @Override
        public boolean handles(OpdsCoverKey model) {
            return model != null && model.catalog != null && !TextUtils.isEmpty(model.key);
        }

        @Override
        public ModelLoader.LoadData<ByteBuffer> buildLoadData(
            final OpdsCoverKey model,
            int width,
            int height,
            com.bumptech.glide.load.Options options
        ) {
            // The "native-opds-cover-v1:" prefix keeps these cache keys apart from network cover
            // keys even when the reference strings match; width, height and options do not change
            // the key.
            return new ModelLoader.LoadData<>(
                new com.bumptech.glide.signature.ObjectKey("native-opds-cover-v1:" + model.key),
                new OpdsCoverFetcher(model)
            );
        }
    }

     /**
      * Glide model for a cloud or URI cover; it keeps the application context rather than the
      * caller's, and like OpdsCoverKey compares only the key string.
      */
     private static final class NetworkCoverKey {
        final Context context;
        final String key;

        NetworkCoverKey(Context context, String key) {
            this.context = context.getApplicationContext();
            this.key = key;
        }

        @Override
        public boolean equals(Object obj) {
            return obj == this ||
                (obj instanceof NetworkCoverKey) && key.equals(((NetworkCoverKey)obj).key);
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }
    }

     private static final class NetworkCoverLoader implements ModelLoader<NetworkCoverKey, ByteBuffer> {
        @Override
        public boolean handles(NetworkCoverKey model) {
            return model != null && model.context != null && !TextUtils.isEmpty(model.key);
        }

        @Override
        public ModelLoader.LoadData<ByteBuffer> buildLoadData(
            final NetworkCoverKey model,
            int width,
            int height,
            com.bumptech.glide.load.Options options
        ) {
            // A different prefix from the OPDS loader, so the same string loaded through both
            // models gets separate cache entries.
            return new ModelLoader.LoadData<>(
                new com.bumptech.glide.signature.ObjectKey("book-network-cover-v1:" + model.key),
                new NetworkCoverFetcher(model)
            );
        }
    }

     /**
      * Downloads an OPDS cover through the catalog carried by the key and reports the bytes or the
      * error to Glide's callback.
      */
     private static final class OpdsCoverFetcher implements DataFetcher<ByteBuffer> {
        private final OpdsCoverKey key;

        /**
         * Written by cancel on a Glide thread and read in the download callbacks, hence volatile;
         * once set, neither a result nor a failure is reported.
         */
        private volatile boolean myCancelled;

        OpdsCoverFetcher(OpdsCoverKey key) {
            this.key = key;
        }

        @Override
        public void loadData(
            Priority priority,
            final DataFetcher.DataCallback<? super ByteBuffer> dataCallback
        ) {
            try {
                key.catalog.download(
                    key.key,
                    new Catalog.DataListener() {
                        @Override
                        public void onSuccess(byte[] data) {
                            if (!myCancelled) {
                                // Only a null body fails here; a zero-length array is still
                                // wrapped and passed on to the decoder.
                                if (data != null) {
                                    dataCallback.onDataReady(ByteBuffer.wrap(data));
                                } else {
                                    dataCallback.onLoadFailed(new Exception("Empty cover response"));
                                }
                            }
                        }

                        @Override
                        public void onFailure(ErrorResponse err) {
                            if (!myCancelled) {
                                dataCallback.onLoadFailed(new NetworkException(err));
                            }
                        }
                    }
                );
            } catch (Throwable t) {
                // A synchronous throw from download becomes a load failure, always wrapped in a
                // new Exception.
                if (!myCancelled) {
                    dataCallback.onLoadFailed(new Exception(t));
                }
            }
        }

        /**
         * The catalog arrives with the key and is not closed by this fetcher, and the wrapped
         * array needs no release.
         */
        @Override
        public void cleanup() {
        }

        @Override
        public void cancel() {
            myCancelled = true;
        }

        @Override
        public Class<ByteBuffer> getDataClass() {
            return ByteBuffer.class;
        }

        @Override
        public com.bumptech.glide.load.DataSource getDataSource() {
            return com.bumptech.glide.load.DataSource.REMOTE;
        }
    }

     /**
      * Resolves a URI-string key: "opds-cover" references are fetched from a catalog opened for
      * that one request, and any other string goes to NativeCloudDownload.
      */
     private static final class NetworkCoverFetcher implements DataFetcher<ByteBuffer> {
        private final NetworkCoverKey key;

        private volatile boolean myCancelled;

        NetworkCoverFetcher(NetworkCoverKey key) {
            this.key = key;
        }

        @Override
        public void loadData(
            Priority priority,
            final DataFetcher.DataCallback<? super ByteBuffer> dataCallback
        ) {
            // One adapter serves both paths, so the cancellation check and the rule that null or
            // zero-length data fails apply to catalog and cloud bytes alike.
            final NativeCloudDownload.DataCallback callback =
                new NativeCloudDownload.DataCallback() {
                    @Override
                    public void onSuccess(byte[] data) {
                        if (!myCancelled) {
                            if (data != null && data.length > 0) {
                                dataCallback.onDataReady(ByteBuffer.wrap(data));
                            } else {
                                dataCallback.onLoadFailed(new Exception("Empty cover response"));
                            }
                        }
                    }

                    @Override
                    public void onFailure(ErrorResponse err) {
                        if (!myCancelled) {
                            dataCallback.onLoadFailed(new NetworkException(err));
                        }
                    }
                };

            try {
                Uri uri = Uri.parse(key.key);
                // catalog covers are referenced by their own uri scheme, everything else goes to the cloud
                if ("opds-cover".equals(uri.getScheme())) {
                    OpdsCoverUri cover = OpdsCoverUri.fromUri(uri);
                    if (cover == null) {
                        // An unparseable catalog reference fails through the same adapter, so a
                        // cancelled fetch stays silent here too.
                        callback.onFailure(new ErrorResponse(
                            0,
                            0,
                            "Invalid catalog cover reference",
                            key.key
                        ));
                        return;
                    }
                    fetchFromCatalog(cover, callback);
                    return;
                }
                NativeCloudDownload.getData(key.context, key.key, callback);
            } catch (Throwable t) {
                if (!myCancelled) {
                    // Exceptions pass through unchanged and other throwables are wrapped; this
                    // also receives anything rethrown by fetchFromCatalog.
                    dataCallback.onLoadFailed(t instanceof Exception ? (Exception)t : new Exception(t));
                }
            }
        }

        /**
         * Opens a catalog from the reference's origin, downloads the reference's URL and closes
         * that catalog on success, on failure and on a synchronous throw.
         */
        private void fetchFromCatalog(
            final OpdsCoverUri cover,
            final NativeCloudDownload.DataCallback callback
        ) {
            // Runs on every catalog fetch, before Catalog.create is called.
            NativeFormats.initialize(key.context);
            final Catalog catalog = Catalog.create(cover.origin);
            // A null catalog means the origin could not be opened; reporting through the callback
            // keeps the cancellation check in force.
            if (catalog == null) {
                callback.onFailure(new ErrorResponse(
                    0,
                    0,
                    "Cannot open cover catalog",
                    cover.origin
                ));
                return;
            }
            try {
                catalog.download(
                    cover.url,
                    new Catalog.DataListener() {
                        @Override
                        public void onSuccess(byte[] data) {
                            // Closing before forwarding releases the catalog even if the forwarded
                            // callback throws.
                            catalog.close();
                            callback.onSuccess(data);
                        }

                        @Override
                        public void onFailure(ErrorResponse err) {
                            catalog.close();
                            callback.onFailure(err);
                        }
                    }
                );
            } catch (Throwable t) {
                // Closed here because no listener callback will run, then rethrown so loadData's
                // catch reports the failure to Glide.
                catalog.close();
                throw t;
            }
        }

        @Override
        public void cleanup() {
        }

        @Override
        public void cancel() {
            myCancelled = true;
        }

        @Override
        public Class<ByteBuffer> getDataClass() {
            return ByteBuffer.class;
        }

        @Override
        public com.bumptech.glide.load.DataSource getDataSource() {
            return com.bumptech.glide.load.DataSource.REMOTE;
        }
    }

     /**
      * Glide transformation around a BitmapTransform whose identity is its scheme name, not the
      * transform object.
      */
     private static final class CoverProcessor extends com.bumptech.glide.load.resource.bitmap.BitmapTransformation {
        private final String name;
        private final byte[] keyBytes;
        private final GlideCoverLoader.BitmapTransform processor;

        CoverProcessor(String name, GlideCoverLoader.BitmapTransform processor) {
            // A null name becomes "plain", so equals, hashCode and the cache key always have a
            // string to work with.
            if (name == null) {
                name = "plain";
            }
            this.name = name;
            // Built once and fed to the digest by updateDiskCacheKey; for example, name "x" gives
            // "cloud-cover-processor-v1:x", so every processor named "x" shares disk cache
            // entries.
            keyBytes = ("cloud-cover-processor-v1:" + name).getBytes(StandardCharsets.UTF_8);
            this.processor = processor;
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            messageDigest.update(keyBytes);
        }

        @Override
        protected Bitmap transform(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool, Bitmap bitmap, int width, int height) {
            // The pool and target size are not used; a null from the processor keeps the decoded
            // bitmap as it is.
            Bitmap transformed = processor.transform(bitmap);
            return transformed != null ? transformed : bitmap;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality by name matches the disk cache key, so Glide treats two processors with the
            // same name as one transformation.
            return obj instanceof CoverProcessor && name.equals(((CoverProcessor)obj).name);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }
    }

     /**
      * Builds a new stateless loader each time; teardown has nothing to release.
      */
     private static final class OpdsCoverFactory implements ModelLoaderFactory<OpdsCoverKey, ByteBuffer> {
        @Override
        public ModelLoader<OpdsCoverKey, ByteBuffer> build(MultiModelLoaderFactory factory) {
            return new OpdsCoverLoader();
        }

        @Override
        public void teardown() {
        }
    }

     private static final class NetworkCoverFactory
        implements ModelLoaderFactory<NetworkCoverKey, ByteBuffer> {
        @Override
        public ModelLoader<NetworkCoverKey, ByteBuffer> build(MultiModelLoaderFactory factory) {
            return new NetworkCoverLoader();
        }

        @Override
        public void teardown() {
        }
    }

     /**
      * Set only inside the lock; volatile so the unlocked check in initGlide sees the write.
      */
     private static volatile boolean initialized;

    // registers the cover model loaders with Glide only once
    private static void initGlide(Context context) {
        // Double-checked locking: the unlocked read skips the lock after setup, and the second
        // check stops two threads that both passed the first from appending the factories twice.
        if (initialized) {
            return;
        }
        synchronized (BookCovers.class) {
            if (!initialized) {
                Registry registry = Glide.get(context)
                    .getRegistry();
                // append adds these after Glide's built-in loaders; the key classes are private,
                // so requests for them reach only these loaders.
                registry.append(
                    OpdsCoverKey.class,
                    ByteBuffer.class,
                    new OpdsCoverFactory()
                );
                registry.append(
                    NetworkCoverKey.class,
                    ByteBuffer.class,
                    new NetworkCoverFactory()
                );
                initialized = true;
            }
        }
    }

    /**
     * Shows an OPDS cover in imageView, using defaultRes as both placeholder and error image.
     */
    static void loadCover(Context context, Catalog catalog, String key, int defaultRes, ImageView imageView) {
        Drawable placeholder = androidx.appcompat.content.res.AppCompatResources.getDrawable(imageView.getContext(), defaultRes);
        // Without a catalog or key, any earlier request on the view is cleared before the
        // placeholder is set, so a late result cannot overwrite it.
        if (catalog == null || TextUtils.isEmpty(key)) {
            Glide.with(context.getApplicationContext()).clear(imageView);
            imageView.setImageDrawable(placeholder);
            return;
        }
        initGlide(context);

        OpdsCoverKey coverKey = new OpdsCoverKey(catalog, key);
        // E-ink mode takes a separate grayscale path with its own cache signature.
        if (EinkSettings.getInstance(context).isEInkReady()) {
            loadEinkCover(context, coverKey, defaultRes, imageView);
            return;
        }
        // RESOURCE stores the decoded, resized result on disk, bounded to 480 by 640 pixels.
        final RequestBuilder<Drawable> request =
            Glide.with(context)
                .load(coverKey)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE)
                .override(480, 640)
                .placeholder(placeholder);
        request
            .error(placeholder)
            .into(imageView);
    }

    /**
     * Delivers a URI cover as a bitmap to callback, or null when url is empty (reported
     * synchronously) or the load fails.
     */
    static void loadBitmap(
        Context context,
        String url,
        int width,
        int height,
        String schemeName,
        final GlideCoverLoader.BitmapTransform processor,
        final GlideCoverLoader.BitmapCallback callback
    ) {
        if (TextUtils.isEmpty(url)) {
            callback.onResult(null);
            return;
        }
        initGlide(context);
        RequestBuilder<Bitmap> request =
            Glide.with(context)
                .asBitmap()
                .load(new NetworkCoverKey(context, url))
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE)
                .override(width, height);
        if (processor != null) {
            // For "eink-gray-v2", the given processor is never invoked: the built-in e-ink
            // transform runs with a signature tied to the url, but processor must still be
            // non-null to reach this branch.
            if ("eink-gray-v2".equals(schemeName)) {
                request =
                    request.signature(new com.bumptech.glide.signature.ObjectKey("cloud-cover-eink-gray-v2:" + url))
                        .transform(new EinkCoverConverter.EinkCoverTransform());
            } else {
                // Any other scheme name, including null (which CoverProcessor turns into "plain"),
                // runs the given processor.
                request = request.transform(new CoverProcessor(schemeName, processor));
            }
        }
        request.into(new com.bumptech.glide.request.target.CustomTarget<Bitmap>(width, height) {
            @Override
            public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                onBitmapReady(resource, transition);
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                callback.onResult(null);
            }

            // Nothing from the bitmap is kept by this target, so clearing needs no action.
            @Override
            public void onLoadCleared(Drawable placeholder) {
            }

            public void onBitmapReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                callback.onResult(resource);
            }
        });
    }

    /**
     * Same flow as loadBitmap but for an OPDS reference, and with no transform step.
     */
    static void loadBitmapFromCatalog(
        Context context,
        Catalog catalog,
        String coverRef,
        int width,
        int height,
        final GlideCoverLoader.BitmapCallback callback
    ) {
        if (catalog == null || TextUtils.isEmpty(coverRef)) {
            callback.onResult(null);
            return;
        }
        initGlide(context);
        Glide.with(context)
            .asBitmap()
            .load(new OpdsCoverKey(catalog, coverRef))
            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE)
            .override(width, height)
            .into(new com.bumptech.glide.request.target.CustomTarget<Bitmap>(width, height) {
                @Override
                public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                    onBitmapReady(resource, transition);
                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    callback.onResult(null);
                }

                @Override
                public void onLoadCleared(Drawable placeholder) {
                }

                public void onBitmapReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                    callback.onResult(resource);
                }
            });
    }

    /**
     * Same size, placeholder and error image as the colour path in loadCover, but decoded as a
     * bitmap and converted to gray; the signature keeps gray results apart from colour results for
     * the same reference.
     */
    private static void loadEinkCover(
        Context context,
        OpdsCoverKey coverKey,
        int defaultRes,
        ImageView imageView
    ) {
        Drawable placeholder = androidx.appcompat.content.res.AppCompatResources.getDrawable(imageView.getContext(), defaultRes);
        Glide.with(context)
            .asBitmap()
            .load(coverKey)
            .signature(new com.bumptech.glide.signature.ObjectKey("native-opds-cover-eink-gray-v2:" + coverKey.key))
            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE)
            .override(480, 640)
            .transform(new EinkCoverConverter.EinkCoverTransform())
            .placeholder(placeholder)
            .error(placeholder)
            .into(imageView);
    }

}
