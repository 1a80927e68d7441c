package org.zenvovel.text.format;

import android.content.Context;

import app.files.BookFolders;

import org.zenvovel.filesystem.UriFile;
import org.zenvovel.format.FormatPlugin;

/**
 * A collection of the text plugins alone, for the process that builds the text model.
 */
public final class TextOnlyPluginCollection extends TextPluginCollection {
	public TextOnlyPluginCollection(Context context) {
		super(context, BookFolders.getInstance(context).getAppFilesDir());
	}

	/**
	 * Null when the file is in no text format.
	 */
	public TextFormatPlugin pluginForFile(UriFile file) {
		final FormatPlugin plugin = pluginForFileInternal(file);
		return plugin instanceof TextFormatPlugin ? (TextFormatPlugin) plugin : null;
	}
}
