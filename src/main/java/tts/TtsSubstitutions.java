/*
 * Keeps an insertion-ordered map of substitutions in memory. The map is loaded from
 * tts_substitutions.txt in the files folder when the singleton is first built, and importFrom
 * replaces it and rewrites that file. Public methods synchronize on the instance, and all() hands
 * out a copy.
 */
package tts;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Pronunciation substitutions for reading aloud: "text=spoken form" (or tab-separated) lines
 * imported from a file, kept in the app's files folder. Blank lines and lines starting with "#"
 * are skipped.
 */
public final class TtsSubstitutions {
	private static TtsSubstitutions ourInstance;

	private final Context context;
	private final File storage;
	private final Map<String, String> substitutions = new LinkedHashMap<>();

	private TtsSubstitutions(Context context) {
		this.context = context;
		storage = new File(context.getFilesDir(), "tts_substitutions.txt");
		if (storage.exists()) {
			try (InputStream stream = new FileInputStream(storage)) {
				read(stream, substitutions);
			} catch (Exception e) {
				// A stored file that fails partway leaves an empty map, not the entries read
				// before the failure.
				substitutions.clear();
			}
		}
	}

	public static synchronized TtsSubstitutions getInstance(Context context) {
		if (ourInstance == null) {
			ourInstance = new TtsSubstitutions(context.getApplicationContext());
		}
		return ourInstance;
	}

	public synchronized int count() {
		return substitutions.size();
	}

	public synchronized Map<String, String> all() {
		return new LinkedHashMap<>(substitutions);
	}

	/**
	 * Replaces the substitutions by those of the file; an unreadable file leaves them unchanged.
	 */
	public synchronized boolean importFrom(Uri uri) {
		final Map<String, String> imported = new LinkedHashMap<>();
		try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
			if (stream == null) {
				return false;
			}
			read(stream, imported);
		} catch (Exception e) {
			return false;
		}
		// The map changes only after the whole source was read, so a failed read keeps the old
		// entries.
		substitutions.clear();
		substitutions.putAll(imported);
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(storage), StandardCharsets.UTF_8)) {
			for (Map.Entry<String, String> entry : substitutions.entrySet()) {
				// Entries are written tab-separated, so keys holding '=' come back intact when the
				// constructor reads the file.
				writer.write(entry.getKey() + "\t" + entry.getValue() + "\n");
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	private static void read(InputStream stream, Map<String, String> into) throws Exception {
		final BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
		String line;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			// A tab wins over '=': for "a=b<tab>c" the key is "a=b". sep > 0 drops lines with an
			// empty key, and a repeated key keeps its first position but takes its last value.
			int sep = line.indexOf('\t');
			if (sep < 0) {
				sep = line.indexOf('=');
			}
			if (sep > 0) {
				into.put(line.substring(0, sep).trim(), line.substring(sep + 1).trim());
			}
		}
	}
}
