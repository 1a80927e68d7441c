/*
 * Stand-in code (Robolectric host only): the plain text and HTML readers that replace the native
 * engine's ones for ShadowTextFormatPlugin. A text file's encoding is told by its byte order mark,
 * else by whether it is valid UTF-8, else by its share of letters in the upper half of a one-byte
 * code page (Cyrillic windows-1251 or Western windows-1252). An HTML file's title, language and
 * declared charset are read from its head. readModel puts a text file into the book's model,
 * one paragraph a line.
 */
package shadows.text.format;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PlainTextReader {
	/**
	 * Bytes read from the start of a file; enough for an HTML head and an encoding guess.
	 */
	private static final int HEAD_SIZE = 64 * 1024;

	private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern HTML_LANG = Pattern.compile("<html\\b[^>]*?\\blang\\s*=\\s*[\"']?([A-Za-z][A-Za-z0-9\\-_]*)", Pattern.CASE_INSENSITIVE);
	private static final Pattern META_CHARSET = Pattern.compile("<meta\\b[^>]*?charset\\s*=\\s*[\"']?([A-Za-z0-9_.:\\-]+)", Pattern.CASE_INSENSITIVE);
	private static final Pattern XML_ENCODING = Pattern.compile("<\\?xml[^>]*?encoding\\s*=\\s*[\"']([A-Za-z0-9_.:\\-]+)", Pattern.CASE_INSENSITIVE);
	private static final Pattern NUMERIC_ENTITY = Pattern.compile("&#([xX]?)([0-9A-Fa-f]+);");

	private PlainTextReader() {
	}

	static byte[] readHead(InputStream stream) throws IOException {
		final byte[] buffer = new byte[HEAD_SIZE];
		int size = 0;
		for (int count; size < buffer.length && (count = stream.read(buffer, size, buffer.length - size)) > 0; ) {
			size += count;
		}
		return Arrays.copyOf(buffer, size);
	}

	/**
	 * Plain text: the title is the file name, the encoding is guessed from the head.
	 */
	static BookDescription readText(byte[] head) {
		final BookDescription description = new BookDescription();
		description.encoding = detectEncoding(head);
		return description;
	}

	static BookDescription readHtml(byte[] head) {
		final BookDescription description = new BookDescription();
		// ISO-8859-1 keeps one char per byte, so offsets found in it are byte offsets
		final String text = new String(head, StandardCharsets.ISO_8859_1);
		String charset = declaredCharset(text, XML_ENCODING);
		if (charset == null) {
			charset = declaredCharset(text, META_CHARSET);
		}
		description.encoding = charset != null ? charset : detectEncoding(head);
		description.encodingDeclared = charset != null;
		final Matcher lang = HTML_LANG.matcher(text);
		if (lang.find()) {
			description.language = lang.group(1);
		}
		final Matcher title = TITLE.matcher(text);
		if (title.find()) {
			final String raw = new String(head, title.start(1), title.end(1) - title.start(1), Charset.forName(description.encoding));
			description.title = BookDescription.clean(unescape(raw.replaceAll("<[^>]*>", "")));
		}
		return description;
	}

	private static String declaredCharset(String text, Pattern pattern) {
		final Matcher matcher = pattern.matcher(text);
		if (matcher.find()) {
			final String name = matcher.group(1).toLowerCase();
			try {
				if (Charset.isSupported(name)) {
					return name;
				}
			} catch (IllegalArgumentException e) {
				// an illegal name is not declared
			}
		}
		return null;
	}

	private static String unescape(String text) {
		final Matcher matcher = NUMERIC_ENTITY.matcher(text);
		final StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			String replacement;
			try {
				final int code = Integer.parseInt(matcher.group(2), matcher.group(1).isEmpty() ? 10 : 16);
				replacement = new String(Character.toChars(code));
			} catch (IllegalArgumentException e) {
				replacement = matcher.group();
			}
			matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(result);
		return result.toString()
			.replace("&nbsp;", " ")
			.replace("&lt;", "<")
			.replace("&gt;", ">")
			.replace("&quot;", "\"")
			.replace("&apos;", "'")
			.replace("&amp;", "&");
	}

	/**
	 * Each line of the text is one paragraph, kept as it is; a blank line is an empty paragraph.
	 * encoding is the book's, else the one the text's start tells.
	 */
	static void readModel(byte[] data, String encoding, ModelBuilder builder) {
		Charset charset;
		try {
			charset = Charset.forName(encoding != null && !encoding.isEmpty() ? encoding : detectEncoding(Arrays.copyOf(data, Math.min(data.length, HEAD_SIZE))));
		} catch (IllegalArgumentException e) {
			charset = Charset.forName(detectEncoding(Arrays.copyOf(data, Math.min(data.length, HEAD_SIZE))));
		}
		String text = new String(data, charset);
		if (text.startsWith("\uFEFF")) {
			text = text.substring(1);
		}
		final String[] lines = text.split("\r\n|\r|\n", -1);
		// the line break that ends the file starts no line
		final int count = lines.length > 0 && lines[lines.length - 1].isEmpty() ? lines.length - 1 : lines.length;
		for (int i = 0; i < count; ++i) {
			if (lines[i].trim().isEmpty()) {
				builder.addEmptyLine();
			} else {
				builder.startParagraph(textmodel.TextModel.KIND_TEXT);
				builder.addRawText(lines[i]);
				builder.endParagraph();
			}
		}
	}

	static String detectEncoding(byte[] head) {
		if (head.length >= 3 && (head[0] & 0xFF) == 0xEF && (head[1] & 0xFF) == 0xBB && (head[2] & 0xFF) == 0xBF) {
			return "utf-8";
		}
		if (head.length >= 2 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xFE) {
			return "utf-16le";
		}
		if (head.length >= 2 && (head[0] & 0xFF) == 0xFE && (head[1] & 0xFF) == 0xFF) {
			return "utf-16be";
		}
		// text without a mark in UTF-16 has a zero byte in most pairs
		int evenZeros = 0, oddZeros = 0;
		for (int i = 0; i + 1 < head.length; i += 2) {
			if (head[i] == 0) {
				evenZeros++;
			}
			if (head[i + 1] == 0) {
				oddZeros++;
			}
		}
		final int pairs = head.length / 2;
		if (pairs > 0 && oddZeros > pairs * 0.4 && evenZeros < pairs * 0.05) {
			return "utf-16le";
		}
		if (pairs > 0 && evenZeros > pairs * 0.4 && oddZeros < pairs * 0.05) {
			return "utf-16be";
		}
		if (isUtf8(head)) {
			return "utf-8";
		}
		// Russian text in windows-1251 has most letters in 0xC0-0xFF; Western text has few there
		int letters = 0, upper = 0;
		for (byte b : head) {
			final int c = b & 0xFF;
			if (c >= 0xC0) {
				upper++;
				letters++;
			} else if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z') {
				letters++;
			}
		}
		return letters > 0 && upper > letters * 0.3 ? "windows-1251" : "windows-1252";
	}

	/**
	 * A sequence cut off by the end of the head still counts as valid.
	 */
	private static boolean isUtf8(byte[] data) {
		int i = 0;
		while (i < data.length) {
			final int c = data[i] & 0xFF;
			int following;
			if (c < 0x80) {
				following = 0;
			} else if (c >= 0xC2 && c <= 0xDF) {
				following = 1;
			} else if (c >= 0xE0 && c <= 0xEF) {
				following = 2;
			} else if (c >= 0xF0 && c <= 0xF4) {
				following = 3;
			} else {
				return false;
			}
			for (int k = 1; k <= following; k++) {
				if (i + k >= data.length) {
					return true;
				}
				if ((data[i + k] & 0xC0) != 0x80) {
					return false;
				}
			}
			i += following + 1;
		}
		return true;
	}
}
