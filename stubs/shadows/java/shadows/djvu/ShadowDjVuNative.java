/*
 * Stand-in (Robolectric shadow) for the native methods of org.zenvovel.djvu.DjVuNative, the JNI
 * binding of the DjVu decoder library "djvu-reader", which is not served and cannot load on the
 * host. No DjVu decoder is available, so this is a plain stand-in that reads what the file's IFF
 * chunks give without decoding:
 * - open reads the file behind the descriptor and finds its pages (a single-page FORM:DJVU, or the
 *   FORM:DJVU components of a bundled FORM:DJVM); indirect (multi-file) documents are refused;
 * - size gives each page's width and height from its INFO chunk (turned by its rotation flag);
 * - info gives the document JSON (page count; title, author and subject from uncompressed ANTa
 *   metadata; no bookmarks, since NAVM is compressed) and the page JSON (size; the text of an
 *   uncompressed TXTa layer, without word boxes; no links);
 * - render paints the requested band plain white.
 * Compressed chunks (BZZ) are not decoded. The static initializer, which loads the library, is
 * skipped. Needs the package org.zenvovel.djvu instrumented (robolectric.properties).
 */
package shadows.djvu;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "org.zenvovel.djvu.DjVuNative")
public class ShadowDjVuNative {
	private static final Map<Long, Document> documents = new ConcurrentHashMap<>();
	private static final AtomicLong nextHandle = new AtomicLong(1);

	@Implementation
	protected static void __staticInitializer__() {
		// the library load is skipped: this shadow replaces every native method
	}

	@Implementation
	protected static long open(int fd) throws IOException {
		final Document document;
		try {
			document = Document.parse(readDescriptor(fd));
		} catch (IndexOutOfBoundsException e) {
			throw new IOException("Damaged DjVu file", e);
		}
		final long handle = nextHandle.getAndIncrement();
		documents.put(handle, document);
		return handle;
	}

	@Implementation
	protected static void close(long handle) {
		documents.remove(handle);
	}

	@Implementation
	protected static void trim(long handle) {
		// nothing is cached beyond the parsed chunk list
	}

	@Implementation
	protected static byte[] info(long handle, int pageIndex) throws IOException {
		final Document document = document(handle);
		try {
			final JSONObject json = new JSONObject();
			if (pageIndex == -1) {
				json.put("pages", document.pages.size());
				json.put("title", document.metadata("title"));
				json.put("author", document.metadata("author"));
				json.put("subject", document.metadata("subject"));
				json.put("bookmarks", new JSONArray());
			} else {
				final Page page = document.page(pageIndex);
				json.put("width", page.width());
				json.put("height", page.height());
				json.put("text", page.text);
				json.put("boxes", new JSONArray());
				json.put("links", new JSONArray());
			}
			return json.toString().getBytes(StandardCharsets.UTF_8);
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Width in the upper 32 bits, height in the lower 32 bits.
	 */
	@Implementation
	protected static long size(long handle, int pageIndex) throws IOException {
		final Page page = document(handle).page(pageIndex);
		return ((long) page.width() << 32) | (page.height() & 0xffffffffL);
	}

	@Implementation
	protected static void render(long handle, int pageIndex, Bitmap bitmap, int x, int y, int width, int height) throws IOException {
		document(handle).page(pageIndex);
		bitmap.eraseColor(Color.WHITE);
	}

	private static Document document(long handle) throws IOException {
		final Document document = documents.get(handle);
		if (document == null) {
			throw new IOException("DjVu document is not open");
		}
		return document;
	}

	/**
	 * The file behind the descriptor, read from its start through /proc so that the descriptor's
	 * own position is left alone.
	 */
	private static byte[] readDescriptor(int fd) throws IOException {
		if (fd < 0) {
			throw new IOException("Cannot open DjVu file");
		}
		try (InputStream stream = new FileInputStream("/proc/self/fd/" + fd)) {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[65536];
			for (int count; (count = stream.read(buffer)) != -1; ) {
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		}
	}

	private static final class Page {
		final int width;
		final int height;
		final int rotation;
		final String text;

		Page(int width, int height, int rotation, String text) {
			this.width = width;
			this.height = height;
			this.rotation = rotation;
			this.text = text;
		}

		int width() {
			return rotation == 90 || rotation == 270 ? height : width;
		}

		int height() {
			return rotation == 90 || rotation == 270 ? width : height;
		}
	}

	private static final class Document {
		final List<Page> pages = new ArrayList<>();
		private final StringBuilder annotations = new StringBuilder();

		Page page(int index) throws IOException {
			if (index < 0 || index >= pages.size()) {
				throw new IOException("No DjVu page " + (index + 1));
			}
			return pages.get(index);
		}

		/**
		 * The value of a (metadata (key "value") ...) entry of the uncompressed annotations, or "".
		 */
		String metadata(String key) {
			final Matcher block = Pattern.compile("\\(\\s*metadata\\b").matcher(annotations);
			final Pattern entryPattern = Pattern.compile(
				"\\(\\s*" + Pattern.quote(key) + "\\s+(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^\\s()\"]+))\\s*\\)"
			);
			while (block.find()) {
				final Matcher entry = entryPattern.matcher(annotations);
				entry.region(block.end(), blockEnd(block.start()));
				if (entry.find()) {
					final String value = entry.group(1) != null ? entry.group(1) : entry.group(2);
					return value.replaceAll("\\\\(.)", "$1");
				}
			}
			return "";
		}

		/**
		 * End of the parenthesised expression that starts at start (strings may hold brackets).
		 */
		private int blockEnd(int start) {
			int depth = 0;
			boolean inString = false;
			for (int i = start; i < annotations.length(); ++i) {
				final char ch = annotations.charAt(i);
				if (inString) {
					if (ch == '\\') {
						++i;
					} else if (ch == '"') {
						inString = false;
					}
				} else if (ch == '"') {
					inString = true;
				} else if (ch == '(') {
					++depth;
				} else if (ch == ')' && --depth == 0) {
					return i + 1;
				}
			}
			return annotations.length();
		}

		static Document parse(byte[] data) throws IOException {
			// optional "AT&T" magic, then one FORM chunk
			final int start = data.length >= 4 && data[0] == 'A' && data[1] == 'T' && data[2] == '&' && data[3] == 'T' ? 4 : 0;
			if (data.length < start + 12 || !"FORM".equals(id(data, start))) {
				throw new IOException("Not a DjVu file");
			}
			final String type = id(data, start + 8);
			final Document document = new Document();
			if ("DJVU".equals(type)) {
				document.addPage(data, start);
			} else if ("DJVM".equals(type)) {
				document.addPages(data, start);
			} else {
				throw new IOException("Not a DjVu document: FORM:" + type);
			}
			if (document.pages.isEmpty()) {
				throw new IOException("DjVu document has no pages");
			}
			return document;
		}

		/**
		 * Bundled documents list the offsets of their components in DIRM; the FORM:DJVU ones are
		 * the pages, in that order. Shared components (FORM:DJVI) may hold annotations.
		 */
		private void addPages(byte[] data, int form) throws IOException {
			final int end = chunkEnd(data, form);
			final int first = form + 12;
			if (first + 8 > end || !"DIRM".equals(id(data, first))) {
				throw new IOException("DjVu document has no directory");
			}
			final int dirm = first + 8;
			if ((data[dirm] & 0x80) == 0) {
				throw new IOException("Indirect DjVu documents are not supported");
			}
			final int count = u16(data, dirm + 1);
			for (int i = 0; i < count; ++i) {
				final int offset = (int) u32(data, dirm + 3 + 4 * i);
				if (offset < 0 || offset + 12 > data.length || !"FORM".equals(id(data, offset))) {
					throw new IOException("Damaged DjVu directory");
				}
				final String type = id(data, offset + 8);
				if ("DJVU".equals(type)) {
					addPage(data, offset);
				} else if ("DJVI".equals(type)) {
					forEachChunk(data, offset, (chunk, body, size) -> {
						if ("ANTa".equals(chunk)) {
							annotations.append(new String(data, body, size, StandardCharsets.UTF_8)).append('\n');
						}
					});
				}
			}
		}

		private void addPage(byte[] data, int form) throws IOException {
			final int[] info = new int[3];
			final String[] text = {""};
			final boolean[] hasInfo = {false};
			forEachChunk(data, form, (chunk, body, size) -> {
				if ("INFO".equals(chunk) && size >= 4) {
					info[0] = u16(data, body);
					info[1] = u16(data, body + 2);
					info[2] = size >= 10 ? rotation(data[body + 9] & 0x07) : 0;
					hasInfo[0] = true;
				} else if ("TXTa".equals(chunk) && size >= 3) {
					final int length = (int) Math.min(((data[body] & 0xff) << 16) | u16(data, body + 1), size - 3);
					text[0] = new String(data, body + 3, length, StandardCharsets.UTF_8);
				} else if ("ANTa".equals(chunk)) {
					annotations.append(new String(data, body, size, StandardCharsets.UTF_8)).append('\n');
				}
			});
			if (!hasInfo[0]) {
				throw new IOException("DjVu page " + (pages.size() + 1) + " has no INFO chunk");
			}
			pages.add(new Page(info[0], info[1], info[2], text[0]));
		}

		/**
		 * Rotation flag of INFO: 1 upright, 6 turned 90 degrees counter-clockwise, 2 upside down,
		 * 5 turned 90 degrees clockwise.
		 */
		private static int rotation(int flag) {
			switch (flag) {
				case 6:
					return 90;
				case 2:
					return 180;
				case 5:
					return 270;
				default:
					return 0;
			}
		}
	}

	private interface ChunkVisitor {
		void visit(String id, int body, int size) throws IOException;
	}

	private static void forEachChunk(byte[] data, int form, ChunkVisitor visitor) throws IOException {
		final int end = chunkEnd(data, form);
		int position = form + 12;
		while (position + 8 <= end) {
			final String chunk = id(data, position);
			final long size = u32(data, position + 4);
			if (position + 8 + size > end) {
				throw new IOException("Damaged DjVu chunk " + chunk);
			}
			visitor.visit(chunk, position + 8, (int) size);
			// chunks start at even offsets
			position += 8 + (int) size + (int) (size & 1);
		}
	}

	private static int chunkEnd(byte[] data, int chunk) throws IOException {
		final long end = chunk + 8 + u32(data, chunk + 4);
		if (end > data.length) {
			throw new IOException("Truncated DjVu file");
		}
		return (int) end;
	}

	private static String id(byte[] data, int offset) {
		return new String(data, offset, 4, StandardCharsets.ISO_8859_1);
	}

	private static int u16(byte[] data, int offset) {
		return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
	}

	private static long u32(byte[] data, int offset) {
		return ((long) (data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
			| ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
	}
}
