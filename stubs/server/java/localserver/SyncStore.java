/*
 * Part of the local server stand-in (LocalServer): what the cloud sync server keeps for its one local
 * account, in the server's data folder (sync/), so that a restarted server still has it: the
 * reading positions, bookmarks and shelves that devices sent, keyed by book hash, and the uploaded
 * book files with their descriptions. Records are lines of tab-separated, URL-encoded fields.
 */
package localserver;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class SyncStore {
	private final File folder;
	/** Each table: key to record fields; the file of the same name keeps it. */
	private final Map<String, Map<String, String[]>> tables = new LinkedHashMap<>();

	SyncStore(File dataFolder) {
		folder = new File(dataFolder, "sync");
	}

	synchronized Map<String, String[]> table(String name) {
		Map<String, String[]> table = tables.get(name);
		if (table == null) {
			table = new LinkedHashMap<>();
			final File file = new File(folder, name + ".tsv");
			if (file.isFile()) {
				try {
					for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
						if (!line.isEmpty()) {
							final String[] fields = split(line);
							table.put(fields[0], fields);
						}
					}
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}
			tables.put(name, table);
		}
		return table;
	}

	synchronized void save(String name) throws IOException {
		folder.mkdirs();
		final StringBuilder text = new StringBuilder();
		for (String[] fields : table(name).values()) {
			text.append(join(fields)).append('\n');
		}
		Files.write(new File(folder, name + ".tsv").toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
	}

	File bookFile(String hash) {
		return new File(new File(folder, "books"), encode(hash));
	}

	static String encode(String value) {
		return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
	}

	static String decode(String value) {
		return URLDecoder.decode(value, StandardCharsets.UTF_8);
	}

	static String join(String... fields) {
		final StringBuilder line = new StringBuilder();
		for (int i = 0; i < fields.length; ++i) {
			if (i > 0) {
				line.append('\t');
			}
			line.append(encode(fields[i]));
		}
		return line.toString();
	}

	static String[] split(String line) {
		final String[] parts = line.split("\t", -1);
		for (int i = 0; i < parts.length; ++i) {
			parts[i] = decode(parts[i]);
		}
		return parts;
	}

	static List<String[]> lines(String body) {
		final List<String[]> records = new ArrayList<>();
		for (String line : body.split("\n")) {
			if (!line.isEmpty()) {
				records.add(split(line));
			}
		}
		return records;
	}
}
