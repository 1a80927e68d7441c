/*
 * Pairs a regular file with a SHA-256 hex digest of its contents, and computes the digest by
 * streaming the file when the constructor receives null.
 */
package org.geometerplus.fbreader.plugin.base;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Formatter;

import org.zenvovel.filesystem.RegularFile;

public class FileDigest {
    public final RegularFile file;
    public final String digest;

    FileDigest(RegularFile file, String digest) {
        this.file = file;
        if (digest != null)  {
            this.digest = digest;
        } else {
            this.digest = computeDigest(file);
        }
    }

    /**
     * Reads the file in 2048-byte chunks and feeds the digest only the bytes each read returned.
     * It then formats the 32 hash bytes as a 64-character uppercase hex string. Any exception,
     * such as an I/O failure or the algorithm being unavailable, returns null.
     */
    static String computeDigest(RegularFile file) {
        try (final InputStream stream = file.openInputStream()) {
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            final byte[] buffer = new byte[2048];
            while (true) {
                final int nread = stream.read(buffer);
                if (nread == -1) {
                    break;
                }
                md.update(buffer, 0, nread);
            }

            final Formatter f = new Formatter();
            for (byte b : md.digest()) {
                // Masking with 0xff maps negative bytes into 0-255, so byte -1 prints as FF rather
                // than as a sign-extended value.
                f.format("%02X", (int) b & 0xff);
            }
            return f.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
