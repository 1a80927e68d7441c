/*
 * Base for format plugins whose metadata and covers come from a FileCoverProvider supplied by
 * subclasses through createMetainfoReader. A single static lock is shared by every instance and
 * subclass. The reader calls made here hold that lock, so they run one at a time across all these
 * plugins. When there is no reader, the metadata methods do nothing or return null.
 */
package org.zenvovel.format;

import android.content.Context;

import java.io.File;

import org.zenvovel.book.AbstractBook;
import org.zenvovel.compound.document.CachedDocument;
import org.zenvovel.compound.document.FileCoverProvider;
import org.zenvovel.encoding.EncodingSet;
import org.zenvovel.filesystem.UriFile;
import org.zenvovel.image.BitmapImage;
import org.zenvovel.image.LazyImage;

public abstract class ImageFormatPlugin extends FormatPlugin {
	private static final Object metainfoLock = new Object();

	@Override
	public int priority() {
		return 8;
	}

	protected ImageFormatPlugin(Context context, File file, String fileType, int titleResource) {
		super(context, file, fileType, titleResource);
	}

	static Object getMetainfoLock() {
		return metainfoLock;
	}

	public abstract FileCoverProvider createMetainfoReader();

	public abstract CachedDocument createDocument();

	@Override
	public EncodingSet supportedEncodings() {
		return new EncodingSet();
	}

	public String readAnnotation(AbstractBook book) {
		// Returns the first non-empty cover name the reader reports for any of the book's files,
		// checking them in list order.
		FileCoverProvider createMetainfoReader = createMetainfoReader();
		if (createMetainfoReader == null) {
			return null;
		}
		synchronized (metainfoLock) {
			for (UriFile uriFile : book.files(applicationContext)) {
				String coverName = createMetainfoReader.getCoverName(uriFile);
				if (coverName != null && !"".equals(coverName)) {
					return coverName;
				}
			}
			return null;
		}
	}

	public void detectLanguageAndEncoding(AbstractBook book) {
	}

	public void readMetainfo(AbstractBook book, UriFile uriFile) throws BookFormatException {
		synchronized (metainfoLock) {
			FileCoverProvider reader = createMetainfoReader();
			if (reader != null) {
				reader.assignCover(book, uriFile);
			}
		}
	}

	public String toString() {
		return "ImageFormatPlugin [" + fileType + "]";
	}

	public LazyImage readCover(final UriFile file) {
		// Loading waits until the LazyImage needs the bitmap and then runs under the shared lock.
		// With no reader, the result is null.
		return new LazyImage(file.uri.toString()) {
			@Override
			protected BitmapImage retrieveRealImage() {
				BitmapImage bitmapImage;
				synchronized (getMetainfoLock()) {
					FileCoverProvider reader = ImageFormatPlugin.this.createMetainfoReader();
					bitmapImage = reader != null ? new BitmapImage(reader.loadCover(file, 480, 640)) : null;
				}
				return bitmapImage;
			}
		};
	}
}
