package org.zenvovel.book;

import android.content.Context;

import org.zenvovel.filesystem.UriFile;
import org.zenvovel.format.BookException;
import org.zenvovel.format.BookFormatException;
import org.zenvovel.format.FormatPlugin;
import org.zenvovel.format.PluginCollection;

/**
 * Reads what a book file tells about the book (metainfo and annotation) through the format
 * plugins.
 */
public abstract class BookInfoReader {
	/**
	 * Fills the book from the file. A file that gives no title leaves the file name without its
	 * extension as the title.
	 */
	static void read(AbstractBook book, UriFile file, FormatPlugin plugin) throws BookFormatException {
		plugin.readMetainfo(book, file);
		if (book.isTitleEmpty()) {
			final String name = file.getShortName();
			if (name != null) {
				final int slash = name.lastIndexOf('/');
				final String shortName = name.substring(slash + 1);
				final int dot = shortName.lastIndexOf('.');
				book.setTitle(dot > 0 ? shortName.substring(0, dot) : shortName);
			}
		}
	}

	/**
	 * Reads the metainfo again from the book's first file that has a plugin and puts it in place
	 * of the book's (title, encoding, language, authors, tags, series). A book with no readable
	 * file is left as it is.
	 */
	static void readMetainfo(Context context, AbstractBook book) {
		final Book fromFile = new Book(-1L, null, null, null);
		try {
			final PluginCollection.FileAndPlugin fileAndPlugin =
				PluginCollection.instance(context).fileAndPluginForBook(book, true);
			read(fromFile, fileAndPlugin.file, fileAndPlugin.plugin);
		} catch (Throwable t) {
			// no file to read the metainfo from
			return;
		}
		book.updateFrom(fromFile, AbstractBook.TITLE | AbstractBook.ENCODING | AbstractBook.LANGUAGE
			| AbstractBook.AUTHORS | AbstractBook.TAGS | AbstractBook.SERIES, true);
	}

	/**
	 * True for an existing, readable file that some plugin can open.
	 */
	static boolean isReadable(Context context, UriFile file) {
		if (file == null || !file.exists() || !file.isReadable()) {
			return false;
		}
		try {
			return PluginCollection.instance(context).pluginForFile(file) != null;
		} catch (BookException e) {
			return false;
		}
	}

	/**
	 * The annotation read from the book's files, or null.
	 */
	public static String readAnnotation(Context context, AbstractBook book) {
		if (book == null) {
			return null;
		}
		try {
			return PluginCollection.instance(context).pluginForBook(book, true).readAnnotation(book);
		} catch (Throwable t) {
			return null;
		}
	}
}
