/*
 * Computes a hex SHA-1 fingerprint of a book file's contents. It returns null for a null file or
 * for a read or algorithm failure, and returns the EMPTY_HASH constant when the file has no
 * containing regular file.
 */
package org.zenvovel.book;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;

import org.zenvovel.filesystem.UriFile;

public abstract class BookHasher {

	public static final String EMPTY_HASH = String.format("%040d", 0);

	public static String computeHash(UriFile file) {
		if (file == null) {
			return null;
		}

		final UriFile baseFile = file.containingRegularFile();
		if (baseFile == null) {
			// no regular file behind it: fall back to the all-zero hash
			return EMPTY_HASH;
		}

		// Only the existence of the containing file is checked. The bytes hashed come from the
		// given file's own stream, read in 2048-byte chunks until read returns -1.
		try (InputStream stream = file.openInputStream()) {
			final MessageDigest hasher = MessageDigest.getInstance("SHA-1");
			final byte[] buffer = new byte[2048];
			while (true) {
				final int count = stream.read(buffer);
				if (count == -1) {
					break;
				}
				hasher.update(buffer, 0, count);
			}
			final Formatter formatter = new Formatter();
			for (byte b : hasher.digest()) {
				// Masking with 0xFF turns a negative byte such as -1 into 255, printed as "ff", so
				// each of the 20 digest bytes gives exactly two digits.
				formatter.format("%02x", b & 0xFF);
			}
			return formatter.toString();
		} catch (IOException | NoSuchAlgorithmException e) {
			return null;
		}
	}
}
