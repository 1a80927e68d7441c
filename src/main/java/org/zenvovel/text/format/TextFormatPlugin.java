package org.zenvovel.text.format;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import mime.MimeType;

import java.io.File;

import app.files.BookFolders;
import book.BookWrapper;

import org.zenvovel.book.AbstractBook;
import org.zenvovel.encoding.EncodingSet;
import org.zenvovel.filesystem.UriFile;
import org.zenvovel.format.BookFormatException;
import org.zenvovel.format.BookOpeningError;
import org.zenvovel.format.BookOpeningException;
import org.zenvovel.format.FormatDetector;
import org.zenvovel.format.FormatPlugin;
import org.zenvovel.format.FormatResources;
import org.zenvovel.image.BitmapImage;
import org.zenvovel.image.Image;
import org.zenvovel.nativelib.network.ErrorResponse;

/**
 * Plugin of a reflowable text format (FictionBook, ePub, plain text, HTML). The book files are
 * parsed by the native engine, which serves the format named by fileType; this class hands the
 * files to it and turns its answers into the plugin's results.
 */
public class TextFormatPlugin extends FormatPlugin {
	/**
	 * Answer of acquireLcp: the URI of the downloaded publication, or the network error.
	 */
	public interface LcpAcquisitionCallback {
		void onSuccess(String fileUri);

		void onFailure(ErrorResponse errorResponse);
	}

	/**
	 * Encodings offered for formats whose files do not name their own.
	 */
	private static final String[] TEXT_ENCODINGS = {
		"utf-8", "utf-16le", "utf-16be",
		"windows-1250", "windows-1251", "windows-1252", "windows-1253", "windows-1254", "windows-1257",
		"iso-8859-1", "iso-8859-2", "iso-8859-5", "iso-8859-7", "iso-8859-9",
		"koi8-r", "koi8-u", "ibm866",
		"big5", "gbk", "shift_jis", "euc-jp", "euc-kr"
	};

	TextFormatPlugin(Context context, File cacheDirectory, String fileType, int titleResource) {
		super(context, cacheDirectory, fileType, titleResource);
	}

	/**
	 * Downloads the publication that an LCP license names. The answer comes through the callback,
	 * possibly on another thread.
	 */
	public static native void acquireLcp(UriFile license, LcpAcquisitionCallback callback);

	/**
	 * Fills the book from the file; false when the file cannot be read as this format.
	 */
	private native boolean readMetainfoNative(AbstractBook book, UriFile file);

	private native String readAnnotationNative(UriFile file);

	private native void detectLanguageAndEncodingNative(AbstractBook book, UriFile file);

	/**
	 * The encoded cover image stored in the file, or null.
	 */
	private native byte[] readCoverNative(UriFile file);

	/**
	 * Reads the file into the book's models: creates them through model.createModel (the main
	 * text first), fills their paragraphs, sets the labels that internal links point at, and
	 * writes the table of contents to the file tocPath. Returns 0 on success, else the
	 * BookOpeningError code of the failure.
	 */
	private native int readModelNative(BookWrapper model, UriFile file, String passphrase, String tocPath);

	@Override
	public int priority() {
		return 0;
	}

	/**
	 * FictionBook and ePub files name their encoding, so only plain text and HTML offer a choice.
	 */
	@Override
	public EncodingSet supportedEncodings() {
		if ("txt".equals(fileType) || "html".equals(fileType)) {
			return new EncodingSet(TEXT_ENCODINGS);
		}
		return new EncodingSet();
	}

	@Override
	public void readMetainfo(AbstractBook book, UriFile file) throws BookFormatException {
		if (!readMetainfoNative(book, file)) {
			throw new BookFormatException(applicationContext.getString(FormatResources.string.fbreader_error_cannot_read_metainfo, file.getDisplayName()));
		}
	}

	/**
	 * Reads the first existing file of the book into its model; the table of contents goes to the
	 * TOC file of the app files folder.
	 */
	public void readModel(BookWrapper model, String passphrase) throws BookOpeningException {
		for (UriFile file : model.book.files(applicationContext)) {
			if (!file.exists()) {
				continue;
			}
			final UriFile bookFile = realBookFile(file, FormatDetector.instance(applicationContext).detectMime(file));
			if (bookFile == null) {
				throw new BookOpeningException(new BookOpeningError(BookOpeningError.Code.no_fb2_entry_in_archive, file.getDisplayName()));
			}
			final File toc = new File(BookFolders.getInstance(applicationContext).getAppFilesDir(), "TOC");
			final int code = readModelNative(model, bookFile, passphrase, toc.getPath());
			if (code != 0) {
				throw new BookOpeningException(new BookOpeningError(code, bookFile.getDisplayName()));
			}
			return;
		}
		throw new BookOpeningException(new BookOpeningError(BookOpeningError.Code.file_not_readable, model.book.getTitle()));
	}

	/**
	 * The first non-empty annotation among the book's files.
	 */
	@Override
	public String readAnnotation(AbstractBook book) {
		for (UriFile file : book.files(applicationContext)) {
			final String annotation = readAnnotationNative(file);
			if (annotation != null && annotation.length() != 0) {
				return annotation;
			}
		}
		return null;
	}

	/**
	 * Reads the book's first file that exists.
	 */
	@Override
	public void detectLanguageAndEncoding(AbstractBook book) {
		for (UriFile file : book.files(applicationContext)) {
			if (file.exists()) {
				detectLanguageAndEncodingNative(book, file);
				return;
			}
		}
	}

	/**
	 * Decodes the cover now; data that is no image gives null.
	 */
	@Override
	public Image readCover(UriFile file) {
		final byte[] data = readCoverNative(file);
		if (data == null || data.length == 0) {
			return null;
		}
		final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		return bitmap != null ? new BitmapImage(bitmap) : null;
	}

	/**
	 * A zipped FictionBook is read from its first ".fb2" entry; null when it has none.
	 */
	@Override
	public UriFile realBookFile(UriFile file, String mime) {
		if (!"fb2".equals(fileType) || file == null || !MimeType.FB2_ZIP.name.equals(mime)) {
			return file;
		}
		file.forceZipArchive();
		for (Object child : file.children()) {
			final UriFile entry = (UriFile) child;
			if (entry.getShortName().toLowerCase().endsWith(".fb2")) {
				return entry;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "TextFormatPlugin [" + fileType + "]";
	}
}
