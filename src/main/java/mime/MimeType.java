package mime;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The MIME registry: one interned instance per type name, so instances compare with equals (or
 * ==). The constants are the names the format detector reports for the files it recognizes.
 */
public final class MimeType {
	private static final Map<String, MimeType> ourTypes = new ConcurrentHashMap<>();

	public static final MimeType TXT = get("text/plain");
	public static final MimeType HTML = get("text/html");
	public static final MimeType FB2 = get("application/x-fictionbook+xml");
	public static final MimeType FB2_ZIP = get("application/fb2+zip");
	public static final MimeType EPUB = get("application/epub+zip");
	public static final MimeType ZIP = get("application/zip");
	public static final MimeType PDF = get("application/pdf");
	public static final MimeType DJVU = get("image/vnd.djvu");
	public static final MimeType CBZ = get("application/vnd.comicbook+zip");
	public static final MimeType CBR = get("application/vnd.comicbook-rar");
	public static final MimeType CB7 = get("application/x-cb7");
	public static final MimeType RAR = get("application/vnd.rar");
	public static final MimeType SEVEN_ZIP = get("application/x-7z-compressed");
	public static final MimeType LCP_LICENSE = get("application/vnd.readium.lcp.license.v1.0+json");
	public static final MimeType LCP_PDF = get("application/pdf+lcp");
	public static final MimeType LCP_AUDIOBOOK = get("application/audiobook+lcp");
	/**
	 * A file with no content.
	 */
	public static final MimeType EMPTY = get("application/x-empty");
	/**
	 * A file of no recognized type.
	 */
	public static final MimeType UNKNOWN = get("application/unknown");
	/**
	 * Files of this type hold books as entries and are rescanned, entries included, before their
	 * books are looked up: ZIP archives.
	 */
	public static final MimeType RESCAN_TYPE = ZIP;

	/**
	 * The type name without parameters, in lower case, for example "application/epub+zip".
	 */
	public final String name;

	private MimeType(String name) {
		this.name = name;
	}

	/**
	 * The type for a MIME string such as "text/plain; charset=utf-8" (parameters and letter case
	 * do not count); null for null or blank text.
	 */
	public static MimeType get(String text) {
		if (text == null) {
			return null;
		}
		final int semicolon = text.indexOf(';');
		final String name = (semicolon >= 0 ? text.substring(0, semicolon) : text).trim().toLowerCase(Locale.ROOT);
		if (name.isEmpty()) {
			return null;
		}
		return ourTypes.computeIfAbsent(name, MimeType::new);
	}

	@Override
	public boolean equals(Object other) {
		return this == other || (other instanceof MimeType && name.equals(((MimeType) other).name));
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
