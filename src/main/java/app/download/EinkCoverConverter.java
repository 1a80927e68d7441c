/*
 * A Glide transformation that dithers cover bitmaps for e-ink screens through ImageDither, with a
 * fixed disk-cache key so that cached transformed covers stay apart from plain ones.
 */
package app.download;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import android.graphics.Bitmap;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.zenvovel.eink.ImageDither;

public abstract class EinkCoverConverter {
    private static final byte[] cacheKey =
            "org.zenvovel.library.util.EinkCoverConverter.eink-gray-v2"
                    .getBytes(StandardCharsets.UTF_8);

    static byte[] getCacheKey() {
        return cacheKey;
    }

    public static Bitmap convertToEink(Bitmap src) {
        return ImageDither.ditherBitmap(src);
    }

    public static final class EinkCoverTransform extends BitmapTransformation {

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            messageDigest.update(getCacheKey());
        }

        @Override
        protected Bitmap transform(
                BitmapPool pool,
                Bitmap toTransform,
                int outWidth,
                int outHeight
        ) {
            final Bitmap bitmap = convertToEink(toTransform);
            // A null dither result keeps the source bitmap; outWidth and outHeight are not used,
            // so no resizing happens here.
            return bitmap != null ? bitmap : toTransform;
        }

        @Override
        public boolean equals(Object o) {
            // Every instance is equal and shares one constant hash, matching the single fixed
            // cache key, so Glide treats them all as one transformation.
            return o instanceof EinkCoverTransform;
        }

        @Override
        public int hashCode() {
            return 1582981562;
        }
    }
}
