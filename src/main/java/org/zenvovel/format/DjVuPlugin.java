package org.zenvovel.format;

import android.content.Context;

import java.io.File;

import org.zenvovel.djvu.DjVuDocument;
import org.zenvovel.djvu.DjVuPlugin2;

/**
 * Format plugin for DjVu files. Metadata and covers are read by DjVuPlugin2, pages by
 * DjVuDocument; both open only physical files.
 */
public class DjVuPlugin extends ImageFormatPlugin {
	public DjVuPlugin(Context context, File externalCacheDirectory) {
		super(context, externalCacheDirectory, "DjVu", FormatResources.string.fbreader_format_djvu);
	}

	@Override
	public DjVuPlugin2 createMetainfoReader() {
		return new DjVuPlugin2(applicationContext);
	}

	@Override
	public DjVuDocument createDocument() {
		return new DjVuDocument(applicationContext);
	}
}
