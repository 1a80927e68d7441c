package org.zenvovel.text.format;

import android.content.Context;

import filetype.FileType;
import filetype.FileTypes;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.zenvovel.filesystem.UriFile;
import org.zenvovel.format.FormatDetector;
import org.zenvovel.format.FormatPlugin;
import org.zenvovel.format.FormatResources;

/**
 * The plugins of the text pipeline: FictionBook, ePub, plain text, HTML and CBZ comics. A plugin is
 * found for a MIME type through its file type; subclasses register further plugins.
 */
public class TextPluginCollection {
	protected final Context applicationContext;
	/**
	 * Kept in ascending priority order.
	 */
	private final List<FormatPlugin> plugins = new ArrayList<>();

	protected TextPluginCollection(Context context, File externalCacheDirectory) {
		final Context appContext = context.getApplicationContext();
		applicationContext = appContext != null ? appContext : context;
		register(new TextFormatPlugin(context, externalCacheDirectory, "fb2", FormatResources.string.fbreader_format_fb2));
		register(new TextFormatPlugin(context, externalCacheDirectory, "ePub", FormatResources.string.fbreader_format_epub));
		register(new TextFormatPlugin(context, externalCacheDirectory, "txt", FormatResources.string.fbreader_format_txt));
		register(new TextFormatPlugin(context, externalCacheDirectory, "html", FormatResources.string.fbreader_format_html));
		register(new TextFormatPlugin(context, externalCacheDirectory, "CBZ", FormatResources.string.fbreader_format_cbz));
	}

	/**
	 * A plugin goes after those of equal or lower priority.
	 */
	protected void register(FormatPlugin plugin) {
		synchronized (plugins) {
			int index = plugins.size();
			while (index > 0 && plugins.get(index - 1).priority() > plugin.priority()) {
				index--;
			}
			plugins.add(index, plugin);
		}
	}

	/**
	 * The plugin of the file type listing this MIME type; null for unknown types, archives that
	 * are no book, and types no registered plugin reads.
	 */
	public FormatPlugin pluginForMime(String mime) {
		final FileType type = FileTypes.instance().typeForMime(mime);
		if (type == null) {
			return null;
		}
		synchronized (plugins) {
			for (FormatPlugin plugin : plugins) {
				if (type.id.equalsIgnoreCase(plugin.fileType)) {
					return plugin;
				}
			}
		}
		return null;
	}

	/**
	 * Detects the file's MIME type by its content and looks the plugin up by it; null when none.
	 */
	protected FormatPlugin pluginForFileInternal(UriFile file) {
		return pluginForMime(FormatDetector.instance(applicationContext).detectMime(file));
	}
}
