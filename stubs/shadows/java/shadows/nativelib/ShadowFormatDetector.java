/*
 * Stand-in (Robolectric shadow) for the native method detectMimeNative(UriFile) of
 * org.zenvovel.format.FormatDetector, the native engine's MIME detection. The type is told by the
 * file's first bytes (magic numbers, markup and text tests) together with its extension, and is
 * reported by the names of the MIME registry mime.MimeType: ZIP archives are looked into (EPUB by
 * its mimetype entry or container, LCP PDF and audiobook packages, FB2.ZIP, CBZ), RAR and 7z by
 * their signatures (CBR and CB7 by extension), PDF, DjVu, PNG, JPEG and GIF by signature, LCP
 * licences, JSON, RTF, FB2, HTML, XML and plain text by their content. An empty file is
 * "application/x-empty" and anything else, or a file that cannot be read, "application/unknown".
 * The steps are reported to the logger set on the file (UriFile.setLogger), as the engine reports
 * them. Needs the package org.zenvovel.format instrumented (robolectric.properties).
 */
package shadows.nativelib;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import mime.MimeType;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.zenvovel.filesystem.UriFile;
import org.zenvovel.format.FormatDetector;

@Implements(FormatDetector.class)
public class ShadowFormatDetector {
	/**
	 * How much of the file the content tests look at.
	 */
	private static final int HEAD_SIZE = 64 * 1024;

	private static final List<String> IMAGE_EXTENSIONS =
		Arrays.asList("jpg", "jpeg", "png", "gif", "webp", "bmp");
	private static final List<String> AUDIO_EXTENSIONS =
		Arrays.asList("mp3", "m4a", "m4b", "aac", "ogg", "opus", "flac", "wav");
	private static final List<String> HTML_EXTENSIONS =
		Arrays.asList("htm", "html", "xhtml", "shtml");

	private static final Pattern FICTION_BOOK = Pattern.compile("<\\s*([A-Za-z0-9_-]+:)?FictionBook[\\s>/]");
	private static final Pattern HTML_ROOT = Pattern.compile("<!doctype\\s+html|<html[\\s>]");

	@Implementation
	protected String detectMimeNative(UriFile file) {
		final UriFile.UriLogger logger = UriFile.loggers.get(file.uri);
		final String mime = detect(file, logger);
		log(logger, "mime " + mime);
		return mime;
	}

	private static void log(UriFile.UriLogger logger, String message) {
		if (logger != null) {
			logger.log(message);
		}
	}

	private static String detect(UriFile file, UriFile.UriLogger logger) {
		final byte[] head;
		try (InputStream stream = file.openInputStream()) {
			if (stream == null) {
				log(logger, "no stream");
				return MimeType.UNKNOWN.name;
			}
			head = readUpTo(stream, HEAD_SIZE);
		} catch (IOException | RuntimeException e) {
			log(logger, "read failure " + e);
			return MimeType.UNKNOWN.name;
		}
		log(logger, "read " + head.length + " bytes");
		if (head.length == 0) {
			return MimeType.EMPTY.name;
		}

		final String extension = file.extension().toLowerCase(Locale.ROOT);
		if (startsWith(head, 'P', 'K', 3, 4) || startsWith(head, 'P', 'K', 5, 6) || startsWith(head, 'P', 'K', 7, 8)) {
			return zipType(file, extension, logger);
		}
		if (startsWith(head, 'R', 'a', 'r', '!', 0x1a, 0x07)) {
			return ("cbr".equals(extension) ? MimeType.CBR : MimeType.RAR).name;
		}
		if (startsWith(head, '7', 'z', 0xbc, 0xaf, 0x27, 0x1c)) {
			return ("cb7".equals(extension) ? MimeType.CB7 : MimeType.SEVEN_ZIP).name;
		}
		if (indexOf(head, "%PDF-".getBytes(StandardCharsets.US_ASCII), 1024) >= 0) {
			return MimeType.PDF.name;
		}
		if (startsWith(head, 'A', 'T', '&', 'T', 'F', 'O', 'R', 'M') && head.length >= 16
			&& new String(head, 12, 3, StandardCharsets.US_ASCII).equals("DJV")) {
			return MimeType.DJVU.name;
		}
		if (startsWith(head, 0x89, 'P', 'N', 'G', 0x0d, 0x0a, 0x1a, 0x0a)) {
			return "image/png";
		}
		if (startsWith(head, 0xff, 0xd8, 0xff)) {
			return "image/jpeg";
		}
		if (startsWith(head, 'G', 'I', 'F', '8')) {
			return "image/gif";
		}

		final String text = decodeText(head);
		if (text == null) {
			log(logger, "binary content");
			return MimeType.UNKNOWN.name;
		}
		return textType(text, extension);
	}

	/**
	 * Types of ZIP archives, told by their entries and the extension.
	 */
	private static String zipType(UriFile file, String extension, UriFile.UriLogger logger) {
		final List<String> names = ZipArchive.entryNames(file);
		log(logger, "zip with " + names.size() + " entries");
		if (names.contains("mimetype")) {
			// A package names its own type in a first entry "mimetype" (EPUB, OpenDocument).
			final byte[] declared = ZipArchive.readStart(file, "mimetype", 256);
			if (declared != null) {
				final String type = new String(declared, StandardCharsets.US_ASCII).trim();
				if (type.matches("[A-Za-z0-9.+-]+/[A-Za-z0-9.+-]+")) {
					return MimeType.get(type).name;
				}
			}
		}
		if (names.contains("META-INF/container.xml")) {
			return MimeType.EPUB.name;
		}
		if ("lcpdf".equals(extension)) {
			return MimeType.LCP_PDF.name;
		}
		if ("lcpa".equals(extension)) {
			return MimeType.LCP_AUDIOBOOK.name;
		}
		if (names.contains("META-INF/license.lcpl") || names.contains("license.lcpl")) {
			for (String name : names) {
				final String entryExtension = extensionOf(name);
				if ("pdf".equals(entryExtension)) {
					return MimeType.LCP_PDF.name;
				}
				if (AUDIO_EXTENSIONS.contains(entryExtension)) {
					return MimeType.LCP_AUDIOBOOK.name;
				}
			}
		}
		if ("cbz".equals(extension)) {
			return MimeType.CBZ.name;
		}
		if (names.size() == 1 && "fb2".equals(extensionOf(names.get(0)))) {
			return MimeType.FB2_ZIP.name;
		}
		if (!names.isEmpty()) {
			boolean allImages = true;
			for (String name : names) {
				allImages &= IMAGE_EXTENSIONS.contains(extensionOf(name));
			}
			if (allImages) {
				return MimeType.CBZ.name;
			}
		}
		return MimeType.ZIP.name;
	}

	/**
	 * Types of text content: JSON (an LCP licence when it names a provider and an encryption),
	 * RTF, FB2, HTML, other XML, and plain text.
	 */
	private static String textType(String text, String extension) {
		final String start = text.startsWith("\ufeff") ? text.substring(1).trim() : text.trim();
		if (start.startsWith("{\\rtf")) {
			return "application/rtf";
		}
		if (start.startsWith("{") || start.startsWith("[")) {
			if (start.contains("\"provider\"") && start.contains("\"encryption\"")) {
				return MimeType.LCP_LICENSE.name;
			}
			return "application/json";
		}
		if (start.startsWith("<")) {
			if (FICTION_BOOK.matcher(start).find()) {
				return MimeType.FB2.name;
			}
			if (HTML_ROOT.matcher(start.toLowerCase(Locale.ROOT)).find() || HTML_EXTENSIONS.contains(extension)) {
				return MimeType.HTML.name;
			}
			if (start.startsWith("<?xml")) {
				return "text/xml";
			}
		}
		if (HTML_EXTENSIONS.contains(extension)) {
			return MimeType.HTML.name;
		}
		return MimeType.TXT.name;
	}

	/**
	 * The text of the bytes when they look like text (a Unicode byte order mark, or no NUL and
	 * hardly any control characters); null for binary content. Text without a mark is read as
	 * UTF-8 when it is valid UTF-8 and byte by byte otherwise, which keeps the ASCII markup.
	 */
	private static String decodeText(byte[] head) {
		if (startsWith(head, 0xef, 0xbb, 0xbf)) {
			return new String(head, 3, head.length - 3, StandardCharsets.UTF_8);
		}
		if (startsWith(head, 0xfe, 0xff)) {
			return new String(head, 2, head.length - 2, StandardCharsets.UTF_16BE);
		}
		if (startsWith(head, 0xff, 0xfe)) {
			return new String(head, 2, head.length - 2, StandardCharsets.UTF_16LE);
		}
		int control = 0;
		for (byte b : head) {
			final int c = b & 0xff;
			if (c == 0) {
				return null;
			}
			if (c < 0x20 && c != '\t' && c != '\n' && c != '\r' && c != '\f' && c != 0x1b) {
				control++;
			}
		}
		if (control * 100 > head.length * 2) {
			return null;
		}
		return decode(head, StandardCharsets.UTF_8);
	}

	private static String decode(byte[] bytes, Charset charset) {
		try {
			return charset.newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT)
				.decode(ByteBuffer.wrap(bytes))
				.toString();
		} catch (CharacterCodingException e) {
			// An 8-bit code page (or UTF-8 cut at the end of the head): byte by byte.
			return new String(bytes, StandardCharsets.ISO_8859_1);
		}
	}

	private static String extensionOf(String name) {
		final int slash = name.lastIndexOf('/');
		final int dot = name.lastIndexOf('.');
		return dot > slash ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
	}

	private static byte[] readUpTo(InputStream stream, int limit) throws IOException {
		final byte[] buffer = new byte[limit];
		int total = 0;
		int n;
		while (total < limit && (n = stream.read(buffer, total, limit - total)) > 0) {
			total += n;
		}
		return Arrays.copyOf(buffer, total);
	}

	private static boolean startsWith(byte[] data, int... prefix) {
		if (data.length < prefix.length) {
			return false;
		}
		for (int i = 0; i < prefix.length; ++i) {
			if ((data[i] & 0xff) != (prefix[i] & 0xff)) {
				return false;
			}
		}
		return true;
	}

	private static int indexOf(byte[] data, byte[] pattern, int within) {
		final int end = Math.min(data.length - pattern.length, within);
		outer:
		for (int i = 0; i <= end; ++i) {
			for (int j = 0; j < pattern.length; ++j) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
