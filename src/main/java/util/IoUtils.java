package util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stream helpers.
 */
public final class IoUtils {
	private IoUtils() {
	}

	/**
	 * Closes the object if there is one; an I/O error while closing is ignored.
	 */
	public static void close(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException ignored) {
		}
	}

	/**
	 * Closes the object if there is one; any error while closing is ignored.
	 */
	public static void closeQuietly(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Reads the stream to its end as UTF-8 text and closes it.
	 */
	public static String readString(InputStream stream) throws IOException {
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			copy(stream, bytes);
			return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			closeQuietly(stream);
		}
	}

	/**
	 * Writes the rest of the stream into the file at the path, replacing it. False (with no file
	 * left behind) when the file cannot be written; the stream is left open.
	 */
	public static boolean copyToPath(InputStream stream, String path) {
		final File file = new File(path);
		try {
			copyToFile(stream, file);
			return true;
		} catch (IOException e) {
			file.delete();
			return false;
		}
	}

	/**
	 * Writes the rest of the stream into the file, replacing it; the stream is left open.
	 */
	public static void copyToFile(InputStream stream, File file) throws IOException {
		try (OutputStream output = new FileOutputStream(file)) {
			copy(stream, output);
		}
	}

	/**
	 * The whole file at the path as UTF-8 text.
	 */
	public static String readText(String path) throws IOException {
		return readString(new java.io.FileInputStream(path));
	}

	/**
	 * Replaces the file at the path with the text in UTF-8. False when it cannot be written.
	 */
	public static boolean writeText(String path, String text) {
		try (OutputStream output = new FileOutputStream(path)) {
			output.write(text.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static void copy(InputStream input, OutputStream output) throws IOException {
		final byte[] buffer = new byte[65536];
		int count;
		while ((count = input.read(buffer)) != -1) {
			output.write(buffer, 0, count);
		}
	}
}
