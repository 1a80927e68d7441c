/*
 * Finds and caches cover images for books, with one cache entry per file URI. getCover(Book) walks
 * the book's files and returns the first cover it finds. Each file is first mapped to its real
 * book file by its format plugin. It is then looked up in a weak cache before the plugin reads the
 * cover.
 */
package org.zenvovel.format;

import android.content.Context;
import android.net.Uri;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import org.zenvovel.book.Book;
import org.zenvovel.filesystem.UriFile;
import org.zenvovel.image.Image;

public abstract class CoverUtil {
	// cached for files that are known to have no cover
	private static final WeakReference<Image> NULL_IMAGE = new WeakReference<>(null);
	/**
	 * Keys are held weakly and the values are weak references. Entries and images can therefore
	 * disappear and are then read again.
	 */
	private static final WeakHashMap<Uri, WeakReference<Image>> ourCovers = new WeakHashMap<>();

	public static Image getCover(Book book, Context context) {
		if (book == null) {
			return null;
		}
		synchronized (book) {
			for (UriFile uriFile : book.files(context)) {
				Image image = getCover(uriFile, context);
				if (image != null) {
					return image;
				}
			}
			return null;
		}
	}

	private static Image getCover(UriFile uriFile, Context context) {
		try {
			// If the plugin lookup fails or returns null, the original file is used.
			UriFile fileByEntryName = PluginCollection.instance(context).pluginForFile(uriFile).realBookFile(uriFile, FormatDetector.instance(context).detectMime(uriFile));
			if (fileByEntryName != null) {
				uriFile = fileByEntryName;
			}
		} catch (Exception unused) {
		}
		Reference<Image> reference;
		synchronized (ourCovers) {
			reference = ourCovers.get(uriFile.uri);
		}
		// Compares by identity with the sentinel. A file once found to have no cover is not read
		// again while its entry stays in the map.
		if (reference == NULL_IMAGE) {
			return null;
		}
		if (reference != null) {
			Image cached = reference.get();
			if (cached != null) {
				return cached;
			}
		}
		// A missing file returns null without being cached, so it is tried again next time.
		if (!uriFile.exists()) {
			return null;
		}
		Image image = null;
		try {
			image = PluginCollection.instance(context).pluginForFile(uriFile).readCover(uriFile);
		} catch (Exception unused) {
		}
		// Only the map access is locked, so two threads can read the same cover at once. The later
		// put wins.
		synchronized (ourCovers) {
			ourCovers.put(uriFile.uri, image != null ? new WeakReference<>(image) : NULL_IMAGE);
		}
		return image;
	}
}
