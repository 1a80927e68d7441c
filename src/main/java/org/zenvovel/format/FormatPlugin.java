package org.zenvovel.format;

import android.content.Context;

import java.io.File;

import org.zenvovel.book.AbstractBook;
import org.zenvovel.encoding.EncodingSet;
import org.zenvovel.filesystem.UriFile;
import org.zenvovel.image.Image;

/**
 * Base of the format plugins. A plugin serves the files of one file type (its fileType is the id
 * of a filetype.FileType): it reads their description, annotation and cover, and names the file
 * that really holds the book.
 */
public abstract class FormatPlugin {
	protected final Context applicationContext;
	/**
	 * Folder where a plugin may keep files it derives from books.
	 */
	protected final File cacheDirectory;
	/**
	 * "LCPL" marks license files, which PluginCollection can skip.
	 */
	public final String fileType;
	/**
	 * String resource naming the format for the user.
	 */
	public final int titleResource;

	protected FormatPlugin(Context context, File cacheDirectory, String fileType, int titleResource) {
		final Context appContext = context.getApplicationContext();
		this.applicationContext = appContext != null ? appContext : context;
		this.cacheDirectory = cacheDirectory;
		this.fileType = fileType;
		this.titleResource = titleResource;
	}

	/**
	 * When several plugins take the same file type, the one with the lower value is chosen.
	 */
	public abstract int priority();

	/**
	 * The encodings the user can choose for a book of this format; empty when the file decides.
	 */
	public abstract EncodingSet supportedEncodings();

	/**
	 * Fills the book's title, authors, language, encoding, series and tags from the file.
	 */
	public abstract void readMetainfo(AbstractBook book, UriFile file) throws BookFormatException;

	/**
	 * The book's annotation, or null when none of its files has one.
	 */
	public abstract String readAnnotation(AbstractBook book);

	public abstract void detectLanguageAndEncoding(AbstractBook book);

	/**
	 * The cover stored in the file, or null.
	 */
	public abstract Image readCover(UriFile file);

	/**
	 * The file that holds the book for a file of the given MIME type. Most formats are their own
	 * file; a plugin that reads books packed in an archive returns the entry, or null when the
	 * archive holds none.
	 */
	public UriFile realBookFile(UriFile file, String mime) {
		return file;
	}
}
