package filetype;

import mime.MimeType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The registry of book file types. The ids are the fileType names of the format plugins, so a
 * plugin collection finds the plugin for a detected MIME type through typeForMime.
 */
public final class FileTypes {
	private static volatile FileTypes ourInstance;

	private final List<FileType> myTypes = new ArrayList<>();

	public static FileTypes instance() {
		if (ourInstance == null) {
			synchronized (FileTypes.class) {
				if (ourInstance == null) {
					ourInstance = new FileTypes();
				}
			}
		}
		return ourInstance;
	}

	private FileTypes() {
		add("fb2",
			MimeType.FB2.name, "fb2",
			MimeType.FB2_ZIP.name, "fb2.zip"
		);
		add("ePub", MimeType.EPUB.name, "epub");
		add("txt", MimeType.TXT.name, "txt");
		add("html", MimeType.HTML.name, "html");
		add("CBZ", MimeType.CBZ.name, "cbz");
		add("PDF", MimeType.PDF.name, "pdf");
		add("LCPDF", MimeType.LCP_PDF.name, "lcpdf");
		add("DjVu", MimeType.DJVU.name, "djvu");
		add("LCPL", MimeType.LCP_LICENSE.name, "lcpl");
	}

	/**
	 * Pairs of MIME type and extension.
	 */
	private void add(String id, String... mimesAndExtensions) {
		final Map<String, String> extensions = new LinkedHashMap<>();
		for (int i = 0; i + 1 < mimesAndExtensions.length; i += 2) {
			extensions.put(mimesAndExtensions[i], mimesAndExtensions[i + 1]);
		}
		myTypes.add(new FileType(id, extensions));
	}

	/**
	 * The type listing this MIME type, or null for null, unknown and non-book types. Parameters
	 * such as "; charset=utf-8" and letter case do not count.
	 */
	public FileType typeForMime(String mime) {
		final MimeType mimeType = MimeType.get(mime);
		if (mimeType == null) {
			return null;
		}
		for (FileType type : myTypes) {
			if (type.acceptsMime(mimeType.name)) {
				return type;
			}
		}
		return null;
	}
}
