/*
 * Stand-in code (Robolectric host only): the Java replacement of the native engine's reading of a
 * comic book archive (CBZ), used by ShadowTextFormatPlugin. The archive's image entries, ordered
 * by their file names as a person reads them (sorting.FileNameComparator), are the pages: the
 * model gets one paragraph a page holding the page image, whose JSON names the entry's URI ("u")
 * and its path in the archive ("i"), as org.zenvovel.text.ContentCursor and FileImage read it.
 * The first page is the cover.
 */
package shadows.text.format;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.simple.JSONValue;
import org.zenvovel.filesystem.ArchiveEntryFile;
import org.zenvovel.filesystem.UriFile;
import sorting.FileNameComparator;

final class ComicReader {
	private static final String[] IMAGE_EXTENSIONS = {".jpg", ".jpeg", ".png", ".gif", ".bmp", ".tif"};

	private ComicReader() {
	}

	/**
	 * The archive's image entries in page order.
	 */
	static List<String> pages(UriFile archive) {
		final List<String> pages = new ArrayList<>();
		for (String name : UriFile.archiveEntryNames(archive)) {
			final String lower = name.toLowerCase(Locale.ROOT);
			for (String extension : IMAGE_EXTENSIONS) {
				if (lower.endsWith(extension)) {
					pages.add(name);
					break;
				}
			}
		}
		final FileNameComparator comparator = new FileNameComparator();
		pages.sort((a, b) -> comparator.compare(a.substring(a.lastIndexOf('/') + 1), b.substring(b.lastIndexOf('/') + 1)));
		return pages;
	}

	/**
	 * False for an archive without images.
	 */
	static boolean readModel(UriFile archive, ModelBuilder builder) {
		final List<String> pages = pages(archive);
		for (int i = 0; i < pages.size(); ++i) {
			final UriFile entry = ArchiveEntryFile.create(archive, pages.get(i));
			if (entry == null) {
				return false;
			}
			final Map<String, Object> image = new LinkedHashMap<>();
			image.put("u", entry.uri.toString());
			image.put("i", pages.get(i));
			builder.addPageImage(JSONValue.toJSONString(image), (short) i);
		}
		return !pages.isEmpty();
	}

	/**
	 * Null for an archive without images; the title is the file's name.
	 */
	static BookDescription read(UriFile archive, boolean withCover) throws IOException {
		final List<String> pages = pages(archive);
		if (pages.isEmpty()) {
			return null;
		}
		final BookDescription description = new BookDescription();
		if (withCover) {
			final UriFile entry = ArchiveEntryFile.create(archive, pages.get(0));
			if (entry != null) {
				try (InputStream stream = entry.openInputStream()) {
					description.cover = stream.readAllBytes();
				}
			}
		}
		return description;
	}
}
