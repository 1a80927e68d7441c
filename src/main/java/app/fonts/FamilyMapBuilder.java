/*
 * Reads each font file's family and style and files it into a per-family array of four style
 * slots. build sorts the files, asks readInfo for each one and keeps the first file found for a
 * slot. readInfo tries readNameTable on the file's bytes and falls back to parsing the short file
 * name. readNameTable reads the stream strictly forward, so the table directory must come before
 * the table it points to.
 */
package app.fonts;

import book.FontDescriptorParser;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.zenvovel.filesystem.UriFile;

import font.FontDescriptor;

/**
 * Groups font files into families: family name to UriFile[4], one file per style index (bit 0
 * bold, bit 1 italic). Names come from the font's 'name' table (family id 1, style id 2), or from
 * the file name when the table cannot be read. The first file found for a slot keeps it.
 */
final class FamilyMapBuilder {
    /**
     * Tag compared with each table directory entry to find the 'name' table.
     */
    private static final int TAG_NAME = 0x6E616D65;

    Map build(Set files) {
        final List<UriFile> sorted = new ArrayList<>((Set<UriFile>) files);
        // Files in path order, so the same set always gives the same map.
        sorted.sort((a, b) -> String.valueOf(a.getEntryPath()).compareTo(String.valueOf(b.getEntryPath())));
        final Map<String, UriFile[]> families = new HashMap<>();
        for (UriFile file : sorted) {
            final FontInfo info = readInfo(file);
            // Files whose family cannot be read are left out of the map.
            if (info == null || info.family == null || info.family.isEmpty()) {
                continue;
            }
            final String style = info.style != null ? info.style.toLowerCase(Locale.ROOT) : "";
            // The slot comes from words in the style: "Bold Oblique" gives 1 | 2 = 3 and "Regular"
            // gives 0. A style with neither word lands in slot 0.
            final int slot = (style.contains("bold") ? 1 : 0)
                    | (style.contains("italic") || style.contains("oblique") ? 2 : 0);
            UriFile[] slots = families.get(info.family);
            if (slots == null) {
                slots = new UriFile[4];
                families.put(info.family, slots);
            }
            if (slots[slot] == null) {
                slots[slot] = file;
            }
        }
        return families;
    }

    private static FontInfo readInfo(UriFile file) {
        // Read errors and decoding errors, such as an index past the array, fall through to the
        // file name.
        try (InputStream stream = file.openInputStream()) {
            final FontInfo info = readNameTable(new DataInputStream(stream));
            if (info != null) {
                return info;
            }
        } catch (IOException | RuntimeException ignored) {
        }
        final FontDescriptor descriptor = FontDescriptorParser.parse(file.getShortName());
        // A file name the parser cannot read leaves the file out.
        if (descriptor == null) {
            return null;
        }
        // The style string holds the words that build looks for.
        return new FontInfo(descriptor.family,
                descriptor.bold ? (descriptor.italic ? "Bold Italic" : "Bold") : (descriptor.italic ? "Italic" : "Regular"));
    }

    /**
     * Null when the stream holds no usable 'name' table. Windows Unicode names are preferred over
     * Macintosh Roman ones.
     */
    private static FontInfo readNameTable(DataInputStream in) throws IOException {
        // Skips the 4-byte version. The table count follows, then 6 bytes of search fields, which
        // puts the directory at byte 12.
        in.readInt();
        final int tableCount = in.readUnsignedShort();
        in.skipBytes(6);
        long position = 12;
        long offset = -1;
        long length = 0;
        // Each directory entry is 16 bytes: tag, checksum (skipped), offset and length, with
        // offset and length read unsigned. If the tag repeats, the last entry wins.
        for (int i = 0; i < tableCount; i++) {
            final int tag = in.readInt();
            in.readInt();
            final long tableOffset = in.readInt() & 0xFFFFFFFFL;
            final long tableLength = in.readInt() & 0xFFFFFFFFL;
            position += 16;
            if (tag == TAG_NAME) {
                offset = tableOffset;
                length = tableLength;
            }
        }
        // The table must start after the directory, because the stream cannot go back. It must
        // also be 6 bytes to 1 MiB long, so its header fits and the buffer stays bounded.
        if (offset < position || length < 6 || length > (1 << 20)) {
            return null;
        }
        // Skips from the end of the directory to the start of the table.
        skipFully(in, offset - position);
        final byte[] table = new byte[(int) length];
        in.readFully(table);
        final int count = u16(table, 2);
        final int storage = u16(table, 4);
        final String[] best = new String[3];
        final int[] rank = new int[3];
        // Name records are 12 bytes each, starting at byte 6. The loop stops early when a record
        // would run past the table; for example, a count of 3 needs 6 + 36 = 42 bytes.
        for (int i = 0; i < count && 6 + i * 12 + 12 <= table.length; i++) {
            final int record = 6 + i * 12;
            final int platform = u16(table, record);
            final int encoding = u16(table, record + 2);
            final int language = u16(table, record + 4);
            final int nameId = u16(table, record + 6);
            final int nameLength = u16(table, record + 8);
            // The storage offset plus the record's own offset gives where the text starts in the
            // table.
            final int start = storage + u16(table, record + 10);
            // Only family (1) and subfamily (2) names are kept, and only when their text lies
            // inside the table.
            if ((nameId != 1 && nameId != 2) || start + nameLength > table.length) {
                continue;
            }
            final int score;
            final String value;
            // Windows Unicode scores 4 for language 0x409 and 3 for other languages, the Unicode
            // platform scores 2 and Macintosh Roman scores 1. Other records are skipped.
            if (platform == 3 && (encoding == 1 || encoding == 0)) {
                score = language == 0x409 ? 4 : 3;
                value = new String(table, start, nameLength, StandardCharsets.UTF_16BE);
            } else if (platform == 0) {
                score = 2;
                value = new String(table, start, nameLength, StandardCharsets.UTF_16BE);
            } else if (platform == 1 && encoding == 0) {
                score = 1;
                value = new String(table, start, nameLength, StandardCharsets.ISO_8859_1);
            } else {
                continue;
            }
            // A higher score replaces the kept name, so on a tie the earlier record stays.
            if (score > rank[nameId]) {
                rank[nameId] = score;
                best[nameId] = value.trim();
            }
        }
        // Without a family name the result is null, so readInfo falls back to the file name. A
        // missing subfamily becomes Regular.
        return best[1] != null ? new FontInfo(best[1], best[2] != null ? best[2] : "Regular") : null;
    }

    private static int u16(byte[] data, int index) {
        // Big-endian unsigned 16-bit value: bytes 0x01, 0x02 give 258.
        return ((data[index] & 0xFF) << 8) | (data[index + 1] & 0xFF);
    }

    private static void skipFully(DataInputStream in, long count) throws IOException {
        while (count > 0) {
            // skip may return 0 before the end of the stream. Reading one byte then forces
            // progress, and it throws EOFException once the stream ends.
            final long skipped = in.skip(count);
            if (skipped <= 0) {
                in.readByte();
                count--;
            } else {
                count -= skipped;
            }
        }
    }
}
