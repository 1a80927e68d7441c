package org.zenvovel.image;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Base64InputStream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONValue;

import org.zenvovel.filesystem.UriFile;

import util.IoUtils;

/**
 * An image stored in a book file, rebuilt from the JSON that names it (the path of a text model's
 * image element, the image extra of the image view). Keys: "u" the URI of the file that holds the
 * image (an archive entry's URI for an image inside an EPUB or comic archive), "i" the image's
 * name in the book (a comic's page entry), optional "o" and "s" the offsets and sizes of the parts
 * of the file that hold the data (read back to back; the whole file without them), optional "e"
 * the encoding of that data: "hex", "base64" (plain base64 text) or "base64-data" (a data: URI:
 * the base64 text after ";base64," up to a double quote); raw bytes without it.
 */
public final class FileImage implements StreamImageSource {
	private final Context myContext;
	private final String myJson;
	private final Uri myUri;
	private final String myEncoding;
	private final long[] myOffsets;
	private final long[] mySizes;

	private FileImage(Context context, String json, Uri uri, String encoding, long[] offsets, long[] sizes) {
		myContext = context.getApplicationContext();
		myJson = json;
		myUri = uri;
		myEncoding = encoding;
		myOffsets = offsets;
		mySizes = sizes;
	}

	/**
	 * Null when the JSON is missing, malformed, has no "u", or its offsets and sizes do not pair.
	 */
	public static FileImage fromJson(Context context, String json) {
		if (json == null) {
			return null;
		}
		try {
			final Object parsed = JSONValue.parse(json);
			if (!(parsed instanceof Map)) {
				return null;
			}
			final Map map = (Map) parsed;
			final Object uri = map.get("u");
			if (!(uri instanceof String) || ((String) uri).isEmpty()) {
				return null;
			}
			final long[] offsets = longs(map.get("o"));
			final long[] sizes = longs(map.get("s"));
			if ((offsets == null) != (sizes == null) || offsets != null && offsets.length != sizes.length) {
				return null;
			}
			final Object encoding = map.get("e");
			return new FileImage(
				context,
				json,
				Uri.parse((String) uri),
				encoding instanceof String ? (String) encoding : null,
				offsets,
				sizes
			);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static long[] longs(Object value) {
		if (!(value instanceof List)) {
			return null;
		}
		final List list = (List) value;
		final long[] result = new long[list.size()];
		for (int i = 0; i < result.length; ++i) {
			final long number = ((Number) list.get(i)).longValue();
			if (number < 0) {
				throw new IllegalArgumentException("Negative image offset or size");
			}
			result[i] = number;
		}
		return result;
	}

	/**
	 * The JSON that this image was built from.
	 */
	public String json() {
		return myJson;
	}

	@Override
	public InputStream inputStream() {
		try {
			final UriFile file = UriFile.createFileByUri(myContext, myUri);
			InputStream stream;
			if (myOffsets == null) {
				stream = file.openInputStream();
			} else if (myOffsets.length == 0) {
				return null;
			} else {
				final InputStream[] parts = new InputStream[myOffsets.length];
				for (int i = 0; i < parts.length; ++i) {
					InputStream raw = null;
					try {
						raw = file.openInputStream();
						parts[i] = new PartInputStream(raw, myOffsets[i], mySizes[i]);
					} catch (IOException | RuntimeException e) {
						IoUtils.closeQuietly(raw);
						for (int j = 0; j < i; ++j) {
							IoUtils.closeQuietly(parts[j]);
						}
						throw e;
					}
				}
				stream = new ConcatInputStream(parts) {
					@Override
					public void close() throws IOException {
						// ConcatInputStream leaves its parts open.
						for (InputStream part : parts) {
							part.close();
						}
					}
				};
			}
			if ("hex".equals(myEncoding)) {
				stream = new HexInputStream(stream);
			} else if ("base64".equals(myEncoding)) {
				stream = new Base64InputStream(stream, Base64.DEFAULT);
			} else if ("base64-data".equals(myEncoding)) {
				stream = new Base64InputStream(new Base64DataInputStream(stream), Base64.DEFAULT);
			}
			return stream;
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	/**
	 * The size bytes of the stream that start at offset.
	 */
	private static final class PartInputStream extends FilterInputStream {
		private long myRemaining;

		PartInputStream(InputStream stream, long offset, long size) throws IOException {
			super(stream);
			long toSkip = offset;
			while (toSkip > 0) {
				final long skipped = stream.skip(toSkip);
				if (skipped > 0) {
					toSkip -= skipped;
				} else if (stream.read() >= 0) {
					--toSkip;
				} else {
					break;
				}
			}
			myRemaining = toSkip > 0 ? 0 : size;
		}

		@Override
		public int read() throws IOException {
			if (myRemaining <= 0) {
				return -1;
			}
			final int b = super.read();
			if (b >= 0) {
				--myRemaining;
			}
			return b;
		}

		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException {
			if (myRemaining <= 0) {
				return -1;
			}
			final int count = super.read(buffer, offset, (int) Math.min(length, myRemaining));
			if (count > 0) {
				myRemaining -= count;
			}
			return count;
		}

		@Override
		public long skip(long n) throws IOException {
			final long skipped = super.skip(Math.min(n, myRemaining));
			myRemaining -= skipped;
			return skipped;
		}

		@Override
		public int available() throws IOException {
			return (int) Math.min(super.available(), myRemaining);
		}

		@Override
		public boolean markSupported() {
			return false;
		}
	}
}
