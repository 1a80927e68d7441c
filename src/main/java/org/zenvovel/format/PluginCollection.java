/*
 * Keeps one process-wide collection of format plugins and picks the plugin for a book or file. The
 * superclass constructor supplies the text plugins, then DjVu, PDF and LCP PDF plugins are added.
 * fileAndPluginForBook walks a book's files through pluginForFile, which rejects empty regular
 * files, files with no plugin, and archived files for non-text plugins.
 */
package org.zenvovel.format;

import android.content.Context;

import app.files.BookFolders;

import java.io.File;

import org.zenvovel.book.AbstractBook;
import org.zenvovel.filesystem.RegularFile;
import org.zenvovel.filesystem.UriFile;
import org.zenvovel.statistics.Statistics;
import org.zenvovel.text.format.TextFormatPlugin;
import org.zenvovel.text.format.TextPluginCollection;

public final class PluginCollection extends TextPluginCollection {
	private static volatile PluginCollection _instance;

	private PluginCollection(Context context, File externalCacheDirectory) {
		super(context, externalCacheDirectory);
		register(new DjVuPlugin(context, externalCacheDirectory));
		register(new PDFPlugin(context, externalCacheDirectory));
		register(new LcpPDFPlugin(context, externalCacheDirectory));
	}

	/**
	 * Only the first call's context is used; later calls return the same collection whatever
	 * context they pass.
	 */
	public static synchronized PluginCollection instance(Context context) {
		if (_instance == null) {
			_instance = new PluginCollection(context, BookFolders.getInstance(context).getAppFilesDir());
		}
		return _instance;
	}

	public static class FileAndPlugin {
		public final UriFile file;
		public final FormatPlugin plugin;

		public FileAndPlugin(UriFile file, FormatPlugin plugin) {
			this.file = file;
			this.plugin = plugin;
		}

		@Override
		public String toString() {
			return "file: " + file + "; plugin = " + plugin;
		}
	}

	public FileAndPlugin fileAndPluginForBook(AbstractBook book, boolean skipLcpl) {
		try {
			BookException exception = null;
			// Files are tried in the order book.files returns them and the first with a plugin
			// wins; with skipLcpl an LCPL plugin is passed over and the next file is tried.
			for (UriFile bookFile : book.files(applicationContext)) {
				try {
					FormatPlugin plugin = pluginForFile(bookFile);
					FileAndPlugin fileAndPlugin = new FileAndPlugin(bookFile, plugin);
					if (!skipLcpl || !"LCPL".equals(fileAndPlugin.plugin.fileType)) {
						return fileAndPlugin;
					}
				} catch (BookException e) {
					// Only the last failure is kept, to be rethrown if no file qualifies.
					exception = e;
				}
			}
			if (exception != null) {
				throw exception;
			}
			// Reached when the book has no files or every resolved file was an LCPL skip; the
			// message is formatted with the book title.
			throw new BookNotOpenableException(applicationContext.getResources().getString(FormatResources.string.fbreader_error_no_file_for_book, book.getTitle()));
		} catch (Throwable t) {
			// Rethrows the BookException, or any other throwable, as it is.
			throw sneakyThrow(t);
		}
	}

	public FormatPlugin pluginForBook(AbstractBook book, boolean skipLcpl) {
		return fileAndPluginForBook(book, skipLcpl).plugin;
	}

	public FormatPlugin pluginForFile(UriFile file) throws BookFormatException, BookNotOpenableException {
		if (file instanceof RegularFile && file.size() == 0) {
			throw new BookNotOpenableException(applicationContext.getResources().getString(FormatResources.string.fbreader_error_empty_file, file.getDisplayName()));
		}
		FormatPlugin plugin = pluginForFileInternal(file);
		if (plugin == null) {
			try {
				// Diagnostic only: for a .fb2 name detected as unknown MIME type, detection runs
				// again with a logger reporting each message to Statistics, then the logger is
				// cleared; errors here are ignored and the format error below is still thrown.
				if (file.getShortName().endsWith(".fb2") && "application/unknown".equals(FormatDetector.instance(applicationContext).detectMime(file))) {
					file.setLogger(message -> new Statistics(applicationContext).reportError("Apr5 " + file.uri + ":: " + message));
					FormatDetector.instance(applicationContext).detectMime(file);
					file.setLogger(null);
				}
			} catch (Exception e) {
				// do nothing
			}
			throw new BookFormatException(applicationContext.getResources().getString(FormatResources.string.fbreader_error_no_plugin_for_file, file.getDisplayName()));
		}
		// Non-text plugins need a standalone file, so a file inside a container is refused; text
		// plugins accept either.
		if (!(plugin instanceof TextFormatPlugin)) {
			if (file != file.containingRegularFile()) {
				throw new BookNotOpenableException(applicationContext.getResources().getString(FormatResources.string.fbreader_error_archive_not_supported, file.getDisplayName()));
			}
		}
		return plugin;
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is unchecked and erased, so the original throwable propagates unchanged; the
		// RuntimeException return type lets callers write throw sneakyThrow(t).
		throw (T) thrown;
	}
}
