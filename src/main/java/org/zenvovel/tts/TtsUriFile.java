/*
 * Wraps a UriFile as a media data source, adding nothing to UriMediaDataSource.
 */
package org.zenvovel.tts;

import java.io.IOException;

import org.zenvovel.filesystem.UriFile;
import org.zenvovel.filesystem.UriMediaDataSource;

final class TtsUriFile extends UriMediaDataSource {
	TtsUriFile(UriFile delegate) throws IOException {
		super(delegate);
	}
}
