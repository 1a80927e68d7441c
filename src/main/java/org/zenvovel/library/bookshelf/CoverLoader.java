/*
 * Loads book covers through Glide from two kinds of model: a catalog key that downloads through a
 * given Catalog, and a URL key that downloads over the network or, for opds-cover URIs, opens a
 * catalog for the reference's origin. Each entry point first registers both model loaders with
 * Glide. After that, Glide reaches the factories, model loaders and data fetchers below on its
 * own. The fetchers hand raw bytes to Glide as a ByteBuffer, and Glide decodes, resizes,
 * transforms and caches them. Results go either into an ImageView with a fallback drawable or to a
 * CoverBitmaps callback that gets null on failure.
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

import imaging.CoverBitmaps;
import app.download.EinkCoverConverter;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import app.data.OpdsCoverUri;

import org.zenvovel.eink.EinkSettings;
import org.zenvovel.nativelib.NativeFormats;
import org.zenvovel.nativelib.network.Catalog;
import org.zenvovel.nativelib.network.ErrorResponse;
import org.zenvovel.nativelib.network.NetworkException;
import org.zenvovel.network.auth.NativeCloudDownload;

abstract class CoverLoader {
    /**
     * Volatile so the unsynchronized fast-path check in initGlide sees a value set by another
     * thread without taking the lock.
     */
    private static volatile boolean glideInitialized;

    // Registers the cover model loaders with Glide only once.
    private static void initGlide(Context context) {
        if (glideInitialized) {
            return;
        }
        // The second check under the class lock stops two threads that both passed the first check
        // from appending the same loaders twice.
        synchronized (CoverLoader.class) {
            if (glideInitialized) {
                return;
            }
            Registry registry = Glide.get(context).getRegistry();
            registry.append(CatalogCoverKey.class, ByteBuffer.class, new CatalogCoverLoaderFactory());
            registry.append(UrlCoverKey.class, ByteBuffer.class, new UrlCoverLoaderFactory());
            // Set only after both appends, so a thread that reads true on the fast path finds both
            // loaders already registered.
            glideInitialized = true;
        }
    }

    /**
     * Shows a catalog cover in an ImageView, with the fallback resource as placeholder and error
     * image; e-ink devices take the grayscale path instead.
     */
    static void loadCover(Context context, Catalog catalog, String url, int fallbackResId, ImageView imageView) {
        Drawable fallback = androidx.appcompat.content.res.AppCompatResources.getDrawable(imageView.getContext(), fallbackResId);
        // Clearing first cancels any Glide request still bound to this view, so an earlier load
        // cannot overwrite the fallback set next.
        if (catalog == null || TextUtils.isEmpty(url)) {
            Glide.with(context.getApplicationContext()).clear(imageView);
            imageView.setImageDrawable(fallback);
            return;
        }
        initGlide(context);
        CatalogCoverKey key = new CatalogCoverKey(catalog, url);
        // Returns early so e-ink devices never load the colour variant into the view.
        if (EinkSettings.getInstance(context).isEInkReady()) {
            loadEinkCover(context, key, fallbackResId, imageView);
            return;
        }
        // RESOURCE disk caching stores the decoded, resized image rather than the downloaded
        // bytes; every catalog cover is requested at 480 by 640.
        RequestBuilder request = (RequestBuilder) ((RequestBuilder) Glide.with(context).load(key)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE))
                .override(480, 640);
        request = (RequestBuilder) request.placeholder(fallback);
        request = (RequestBuilder) request.error(fallback);
        request.into(imageView);
    }

    /**
     * Delivers a cover for a URL as a Bitmap of the given size to the callback, optionally run
     * through a processor; the callback gets null for an empty URL or a failed load.
     */
    static void loadCoverBitmap(
            Context context,
            String url,
            int width,
            int height,
            String processorName,
            CoverBitmaps.Processor processor,
            CoverBitmaps.Callback callback
    ) {
        // Empty URLs are answered at once on the calling thread, without touching Glide.
        if (TextUtils.isEmpty(url)) {
            callback.onBitmap(null);
            return;
        }
        initGlide(context);
        RequestBuilder request = (RequestBuilder) ((RequestBuilder) Glide.with(context)
                .asBitmap()
                .load(new UrlCoverKey(context, url))
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE))
                .override(width, height);
        // With no processor the bitmap is only resized. The name "eink-gray-v2" swaps the given
        // processor for the e-ink transform and keys it by URL; any other name wraps the processor
        // in CoverTransform.
        if (processor != null) {
            if ("eink-gray-v2".equals(processorName)) {
                request = (RequestBuilder) ((RequestBuilder) request
                        .signature(new com.bumptech.glide.signature.ObjectKey("cloud-cover-eink-gray-v2:" + url)))
                        .transform(new EinkCoverConverter.EinkCoverTransform());
            } else {
                request = (RequestBuilder) request.transform(new CoverTransform(processorName, processor));
            }
        }
        // A size-bound target rather than a view, so the result only passes through the callback;
        // nothing is released when the load is cleared.
        request.into(new com.bumptech.glide.request.target.CustomTarget(width, height) {
            @Override
            public void onLoadCleared(Drawable placeholder) {
            }

            @Override
            public void onResourceReady(Object resource, com.bumptech.glide.request.transition.Transition transition) {
                Bitmap bitmap = (Bitmap) resource;
                callback.onBitmap(bitmap);
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                // Failures reach the caller the same way as an empty URL: as a null bitmap.
                callback.onBitmap(null);
            }
        });
    }

    /**
     * Like loadCoverBitmap but downloads through the given catalog, applies no processor, and
     * answers null at once when the catalog is null or the URL empty.
     */
    static void loadCatalogCoverBitmap(
            Context context,
            Catalog catalog,
            String url,
            int width,
            int height,
            CoverBitmaps.Callback callback
    ) {
        if (catalog == null || TextUtils.isEmpty(url)) {
            callback.onBitmap(null);
            return;
        }
        initGlide(context);
        ((RequestBuilder) ((RequestBuilder) Glide.with(context)
                .asBitmap()
                .load(new CatalogCoverKey(catalog, url))
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE))
                .override(width, height))
                .into(new com.bumptech.glide.request.target.CustomTarget(width, height) {
                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }

                    @Override
                    public void onResourceReady(Object resource, com.bumptech.glide.request.transition.Transition transition) {
                        Bitmap bitmap = (Bitmap) resource;
                        callback.onBitmap(bitmap);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        callback.onBitmap(null);
                    }
                });
    }

    /**
     * E-ink variant of loadCover. The "native-opds-cover-eink-gray-v2:" signature keeps its
     * grayscale result apart in the cache from the colour cover for the same URL.
     */
    private static void loadEinkCover(Context context, CatalogCoverKey key, int fallbackResId, ImageView imageView) {
        Drawable fallback = androidx.appcompat.content.res.AppCompatResources.getDrawable(imageView.getContext(), fallbackResId);
        ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) Glide.with(context)
                .asBitmap()
                .load(key)
                .signature(new com.bumptech.glide.signature.ObjectKey("native-opds-cover-eink-gray-v2:" + key.url)))
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE))
                .override(480, 640))
                .transform(new EinkCoverConverter.EinkCoverTransform()))
                .placeholder(fallback))
                .error(fallback))
                .into(imageView);
    }

    /**
     * Glide model for a cover fetched through a specific Catalog instance.
     */
    private static final class CatalogCoverKey {
        final Catalog catalog;
        final String url;

        CatalogCoverKey(Catalog catalog, String url) {
            this.catalog = catalog;
            this.url = url;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality and hash use the URL only, so keys for the same URL on two catalogs count
            // as the same model.
            return obj == this || obj instanceof CatalogCoverKey && url.equals(((CatalogCoverKey) obj).url);
        }

        @Override
        public int hashCode() {
            return url.hashCode();
        }
    }

    /**
     * Glide model for a cover addressed only by URL; keeps the application context, which the
     * fetcher needs for network and native setup.
     */
    private static final class UrlCoverKey {
        final Context appContext;
        final String url;

        UrlCoverKey(Context context, String url) {
            // The application context is stored rather than the caller's context, so a key kept by
            // Glide does not hold on to an activity.
            this.appContext = context.getApplicationContext();
            this.url = url;
        }

        @Override
        public boolean equals(Object obj) {
            return obj == this || obj instanceof UrlCoverKey && url.equals(((UrlCoverKey) obj).url);
        }

        @Override
        public int hashCode() {
            return url.hashCode();
        }
    }

    private static final class CatalogCoverModelLoader implements ModelLoader<CatalogCoverKey, ByteBuffer> {
        @Override
        public boolean handles(CatalogCoverKey model) {
            // Glide uses this loader only for keys that have a catalog and a non-empty URL.
            return model != null && model.catalog != null && !TextUtils.isEmpty(model.url);
        }

        @Override
        public ModelLoader.LoadData<ByteBuffer> buildLoadData(CatalogCoverKey model, int width, int height, com.bumptech.glide.load.Options options) {
            // The source cache key is the prefix plus the URL; the requested width and height play
            // no part, so one downloaded image serves every size.
            return new ModelLoader.LoadData<>(new com.bumptech.glide.signature.ObjectKey("native-opds-cover-v1:" + model.url), new CatalogCoverDataFetcher(model));
        }
    }

    private static final class UrlCoverModelLoader implements ModelLoader<UrlCoverKey, ByteBuffer> {
        @Override
        public boolean handles(UrlCoverKey model) {
            // Keys without an application context or URL are left to other loaders.
            return model != null && model.appContext != null && !TextUtils.isEmpty(model.url);
        }

        @Override
        public ModelLoader.LoadData<ByteBuffer> buildLoadData(UrlCoverKey model, int width, int height, com.bumptech.glide.load.Options options) {
            // The "book-network-cover-v1:" prefix keeps these cached bytes apart from
            // catalog-fetched bytes for the same URL.
            return new ModelLoader.LoadData<>(new com.bumptech.glide.signature.ObjectKey("book-network-cover-v1:" + model.url), new UrlCoverDataFetcher(model));
        }
    }

    /**
     * Builds a fresh stateless model loader whenever Glide asks; teardown has nothing to release.
     */
    private static final class CatalogCoverLoaderFactory implements ModelLoaderFactory<CatalogCoverKey, ByteBuffer> {
        @Override
        public ModelLoader<CatalogCoverKey, ByteBuffer> build(MultiModelLoaderFactory multiFactory) {
            return new CatalogCoverModelLoader();
        }

        @Override
        public void teardown() {
        }
    }

    private static final class UrlCoverLoaderFactory implements ModelLoaderFactory<UrlCoverKey, ByteBuffer> {
        @Override
        public ModelLoader<UrlCoverKey, ByteBuffer> build(MultiModelLoaderFactory multiFactory) {
            return new UrlCoverModelLoader();
        }

        @Override
        public void teardown() {
        }
    }

    /**
     * Fetches cover bytes asynchronously through the key's catalog and passes them on to Glide's
     * callback.
     */
    private static final class CatalogCoverDataFetcher implements DataFetcher<ByteBuffer> {
        private final CatalogCoverKey key;
        /**
         * Volatile because cancel runs on Glide's thread while the download listener may run on
         * another thread.
         */
        private volatile boolean cancelled;

        CatalogCoverDataFetcher(CatalogCoverKey key) {
            this.key = key;
        }

        @Override
        public void cleanup() {
        }

        @Override
        public com.bumptech.glide.load.DataSource getDataSource() {
            return com.bumptech.glide.load.DataSource.REMOTE;
        }

        @Override
        public Class<ByteBuffer> getDataClass() {
            return ByteBuffer.class;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public void loadData(Priority priority, DataFetcher.DataCallback<? super ByteBuffer> loadCallback) {
            try {
                // Results come back through the listener. After cancel, both outcomes are dropped,
                // so Glide is not called back for a cancelled load.
                key.catalog.download(key.url, new Catalog.DataListener() {
                    @Override
                    public void onFailure(ErrorResponse error) {
                        if (!cancelled) {
                            loadCallback.onLoadFailed(new NetworkException(error));
                        }
                    }

                    @Override
                    public void onSuccess(byte[] data) {
                        if (cancelled) {
                            return;
                        }
                        // Only a null array counts as empty here; a zero-length array is still
                        // handed to Glide to decode.
                        if (data != null) {
                            loadCallback.onDataReady(ByteBuffer.wrap(data));
                        } else {
                            loadCallback.onLoadFailed(new Exception("Empty cover response"));
                        }
                    }
                });
            } catch (Throwable throwable) {
                // Covers errors thrown synchronously while starting the download, reported with
                // the same cancel check as async failures.
                if (!cancelled) {
                    loadCallback.onLoadFailed(new Exception(throwable));
                }
            }
        }
    }

    private static final class UrlCoverDataFetcher implements DataFetcher<ByteBuffer> {
        private final UrlCoverKey key;
        private volatile boolean cancelled;

        UrlCoverDataFetcher(UrlCoverKey key) {
            this.key = key;
        }

        @Override
        public void cleanup() {
        }

        @Override
        public com.bumptech.glide.load.DataSource getDataSource() {
            return com.bumptech.glide.load.DataSource.REMOTE;
        }

        @Override
        public Class<ByteBuffer> getDataClass() {
            return ByteBuffer.class;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public void loadData(Priority priority, DataFetcher.DataCallback<? super ByteBuffer> loadCallback) {
            // One callback serves both the catalog path and the direct network path, so both share
            // the cancel checks and empty-data rule.
            NativeCloudDownload.DataCallback callback = new NativeCloudDownload.DataCallback() {
                @Override
                public void onFailure(ErrorResponse error) {
                    if (!cancelled) {
                        loadCallback.onLoadFailed(new NetworkException(error));
                    }
                }

                @Override
                public void onSuccess(byte[] data) {
                    if (cancelled) {
                        return;
                    }
                    // Unlike the catalog fetcher, a zero-length array also fails here.
                    if (data != null && data.length > 0) {
                        loadCallback.onDataReady(ByteBuffer.wrap(data));
                    } else {
                        loadCallback.onLoadFailed(new Exception("Empty cover response"));
                    }
                }
            };
            try {
                Uri uri = Uri.parse(key.url);
                // URIs with the opds-cover scheme name a catalog origin and a URL within it; any
                // other URL is downloaded directly.
                if ("opds-cover".equals(uri.getScheme())) {
                    OpdsCoverUri ref = OpdsCoverUri.fromUri(uri);
                    if (ref == null) {
                        // An unparseable reference goes through the shared callback, so it fails
                        // like a network error, subject to the cancel check.
                        callback.onFailure(new ErrorResponse(0, 0, "Invalid catalog cover reference", key.url));
                        return;
                    }
                    fetchFromCatalog(ref, callback);
                } else {
                    NativeCloudDownload.getData(key.appContext, key.url, callback);
                }
            } catch (Throwable th) {
                if (!cancelled) {
                    // Non-Exception throwables are wrapped, because Glide's failure callback takes
                    // an Exception.
                    loadCallback.onLoadFailed(th instanceof Exception ? (Exception) th : new Exception(th));
                }
            }
        }

        /**
         * Opens a catalog for the reference's origin just for this download and closes it once the
         * download succeeds, fails, or throws.
         */
        private void fetchFromCatalog(OpdsCoverUri ref, NativeCloudDownload.DataCallback callback) {
            // Native format support is initialized before Catalog.create, since this path can run
            // before any other code has opened a catalog.
            NativeFormats.initialize(key.appContext);
            Catalog catalog = Catalog.create(ref.origin);
            if (catalog == null) {
                callback.onFailure(new ErrorResponse(0, 0, "Cannot open cover catalog", ref.origin));
                return;
            }
            try {
                catalog.download(ref.url, new Catalog.DataListener() {
                    @Override
                    public void onFailure(ErrorResponse error) {
                        // The catalog is closed before the result is passed on, in both outcomes.
                        catalog.close();
                        callback.onFailure(error);
                    }

                    @Override
                    public void onSuccess(byte[] data) {
                        catalog.close();
                        callback.onSuccess(data);
                    }
                });
            } catch (Throwable throwable) {
                catalog.close();
                // Rethrown after closing so loadData's catch turns it into a Glide failure.
                throw throwable;
            }
        }
    }

    /**
     * Runs a CoverBitmaps processor as a Glide transformation; instances are equal and share a
     * cache key exactly when their processor names match.
     */
    private static final class CoverTransform extends com.bumptech.glide.load.resource.bitmap.BitmapTransformation {
        private final String processorName;
        private final byte[] keyBytes;
        private final CoverBitmaps.Processor processor;

        CoverTransform(String processorName, CoverBitmaps.Processor processor) {
            // A null name becomes "plain", so equals and hashCode never see null.
            this.processorName = processorName == null ? "plain" : processorName;
            this.keyBytes = ("cloud-cover-processor-v1:" + this.processorName).getBytes(StandardCharsets.UTF_8);
            this.processor = processor;
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            // Only the name enters the cache key. Two different processors given the same name
            // therefore share cached results.
            messageDigest.update(keyBytes);
        }

        @Override
        protected Bitmap transform(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            Bitmap processed = processor.process(toTransform);
            // A processor that returns null leaves the bitmap unchanged instead of failing the
            // load.
            return processed != null ? processed : toTransform;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof CoverTransform && processorName.equals(((CoverTransform) obj).processorName);
        }

        @Override
        public int hashCode() {
            return processorName.hashCode();
        }
    }
}
