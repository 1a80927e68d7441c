/*
 * Chooses and recycles readers for UriFiles. create serves a RegularFile from a per-Uri pool of
 * earlier wrappers when one is available. Otherwise it opens a channel-based wrapper, falling back
 * to a stream-based one if that fails, and other files get a UriFileInputStream. Wrappers return
 * to the pool through storeInCache when closed. The pool holds at most 10 Uris and closes every
 * wrapper of a Uri that leaves it.
 */
package org.zenvovel.filesystem;

import android.content.Context;
import android.net.Uri;
import android.util.LruCache;

import androidx.annotation.Keep;

import app.files.SchemeSupport;

import java.util.ArrayList;

@Keep
public abstract class InputStreamWrapper {
    public static InputStreamWrapper create(Context context, UriFile file) {
        final UriFile.UriLogger logger = UriFile.loggers.get(file.uri);
        if (logger != null) {
            logger.log("creating wrapper");
        }
        if (file instanceof RegularFile) {
            // With content-scheme support enabled, file: Uris get no wrapper and the caller
            // receives null.
            if (SchemeSupport.isContentSchemeEnabled(context) && "file".equals(file.uri.getScheme())) {
                return null;
            }
            final ArrayList<AbstractRegularFileStream> list;
            synchronized (cache) {
                list = cache.get(file.uri);
                if (list != null && !list.isEmpty()) {
                    // Taking the last element makes removal cheap, and removing the wrapper from
                    // the pool keeps two callers from sharing it.
                    final AbstractRegularFileStream wrapper = list.remove(list.size() - 1);
                    if (logger != null) {
                        logger.log("got wrapper " + wrapper + " from cache");
                    }
                    // A pooled wrapper may have been left anywhere in the file, so it is rewound
                    // to the start before reuse.
                    wrapper.rewind();
                    return wrapper;
                }
            }

            final RegularFile rFile = (RegularFile) file;
            final ChannelInputWrapper fileWrapper = new ChannelInputWrapper(rFile);
            if (!fileWrapper.failed()) {
                if (logger != null) {
                    logger.log("new channel-based wrapper " + fileWrapper);
                }
                return fileWrapper;
            }
            if (logger != null) {
                logger.log("new stream-based wrapper");
            }
            // Reached when the channel wrapper could not open the file.
            return new RegularFileInputStream(rFile);
        } else {
            if (logger != null) {
                logger.log("other wrapper");
            }
            return new UriFileInputStream(file);
        }
    }

    public abstract void close();
    public abstract boolean failed();
    public abstract int read(byte[] bytes, int offset, int count);
    public abstract void rewind();
    public abstract long skip(long n);

    /**
     * Guarded by synchronizing on this object in both create and storeInCache.
     */
    private static WrapperCache cache = new WrapperCache();

    static void storeInCache(Uri uri, AbstractRegularFileStream wrapper) {
		final UriFile.UriLogger logger = UriFile.loggers.get(uri);
        if (logger != null) {
            logger.log("storing wrapper " + wrapper);
        }
		
		final ArrayList<AbstractRegularFileStream> list;
        synchronized (cache) {
            list = cache.get(uri);
            // An existing list grows in place, so put runs only for a Uri that has no list yet.
            if (list != null) {
                list.add(wrapper);
            } else {
                final ArrayList<AbstractRegularFileStream> listNew = new ArrayList<>();
                listNew.add(wrapper);
                cache.put(uri, listNew);
            }
        }
    }

    // Closes every cached wrapper of an entry that leaves the cache
    private static class WrapperCache extends LruCache<Uri, ArrayList<AbstractRegularFileStream>> {
        WrapperCache() {
            // LruCache counts each entry as 1 by default, so this caps the pool at 10 Uris, not 10
            // wrappers.
            super(10);
        }

        protected void closeEvicted(boolean evicted, Uri key, ArrayList<AbstractRegularFileStream> oldValue, ArrayList<AbstractRegularFileStream> newValue) {
            for (AbstractRegularFileStream stream : oldValue) {
                stream.closeStream();
            }
        }

        /**
         * Runs for evictions, explicit removals and replacements alike, so the wrappers are closed
         * however their list leaves the cache.
         */
        @Override
        protected void entryRemoved(boolean evicted, Uri key, ArrayList<AbstractRegularFileStream> oldValue, ArrayList<AbstractRegularFileStream> newValue) {
            closeEvicted(evicted, key, oldValue, newValue);
        }
    }
}
