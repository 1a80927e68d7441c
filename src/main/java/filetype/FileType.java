package filetype;

import mime.MimeType;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A kind of book file: its id (the fileType of the plugin that reads it) and the MIME types it
 * comes under, each with the extension a file of that MIME type is given.
 */
public final class FileType {
	public final String id;
	/**
	 * MIME type to file extension, in the order the type was built with.
	 */
	private final Map<String, String> myExtensions;

	FileType(String id, Map<String, String> extensionsByMime) {
		this.id = id;
		myExtensions = Collections.unmodifiableMap(new LinkedHashMap<>(extensionsByMime));
	}

	boolean acceptsMime(String mime) {
		return mime != null && myExtensions.containsKey(mime);
	}

	/**
	 * The extension for a file of the given MIME type, for example "fb2.zip" for a zipped
	 * FictionBook; a MIME type this type does not list gives its first extension.
	 */
	public String defaultExtension(String mime) {
		final MimeType mimeType = MimeType.get(mime);
		final String extension = mimeType != null ? myExtensions.get(mimeType.name) : null;
		return extension != null ? extension : myExtensions.values().iterator().next();
	}

	@Override
	public String toString() {
		return "FileType [" + id + "]";
	}
}
