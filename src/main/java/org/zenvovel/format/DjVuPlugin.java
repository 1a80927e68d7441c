package org.zenvovel.format;

import android.content.Context;

import java.io.File;

import org.zenvovel.djvu.DjVuDocument;
import org.zenvovel.djvu.DjVuMetainfoReader;

/**
 * Format plugin for DjVu files. Metadata and covers are read by DjVuMetainfoReader, pages by
 * DjVuDocument; both open only physical files.
 */
public class DjVuPlugin extends ImageFormatPlugin {
	public DjVuPlugin(Context context, File externalCacheDirectory) {
		super(context, externalCacheDirectory, "DjVu", FormatResources.string.fbreader_format_djvu);
	}

	@Override
	public DjVuMetainfoReader createMetainfoReader() {
		return new DjVuMetainfoReader(applicationContext);
	}

	@Override
	public DjVuDocument createDocument() {
		return new DjVuDocument(applicationContext);
	}
}
