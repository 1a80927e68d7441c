/*
 * Stand-in (Robolectric shadow) for the native methods of org.zenvovel.format.LcpPDFPlugin, which
 * the native engine implements with its Readium LCP library (licence verification and decryption
 * of LCP-protected PDF packages). No LCP library is available on the host, so the licence check
 * refuses every licence:
 * - licenseStatusCodeNative answers 126 (lcp_status_not_verified: the licence could not be
 *   verified);
 * - openDocumentNative opens nothing: it returns null with errorCode[0] = 105
 *   (lcp_invalid_license), which LcpPDFPlugin reports as the book-opening error.
 * What needs no licence is read for real from the package (a ZIP with a Readium Web Publication
 * manifest.json, whose metadata is not encrypted):
 * - readMetainfoNative sets the title and authors from the manifest's metadata;
 * - coverEntryNameNative names the resource or link whose rel is "cover", or null.
 * Needs the package org.zenvovel.format instrumented (robolectric.properties).
 */
package shadows.format;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.zenvovel.book.AbstractBook;
import org.zenvovel.filesystem.UriFile;
import org.zenvovel.format.BookOpeningError;
import org.zenvovel.format.LcpPDFPlugin;

import com.shockwave.pdfium.PdfDocument;

@Implements(LcpPDFPlugin.class)
public class ShadowLcpPDFPlugin {
	private static final String MANIFEST = "manifest.json";

	@Implementation
	protected static int licenseStatusCodeNative(UriFile uriFile) {
		return BookOpeningError.Code.lcp_status_not_verified;
	}

	@Implementation
	protected static PdfDocument openDocumentNative(UriFile uriFile, String password, int[] errorCode, boolean interactiveOpening) {
		if (errorCode != null && errorCode.length > 0) {
			errorCode[0] = BookOpeningError.Code.lcp_invalid_license;
		}
		return null;
	}

	@Implementation
	protected static String coverEntryNameNative(UriFile uriFile) {
		final JSONObject manifest = readManifest(uriFile);
		if (manifest == null) {
			return null;
		}
		final String href = coverHref(manifest.optJSONArray("resources"));
		return href != null ? href : coverHref(manifest.optJSONArray("links"));
	}

	@Implementation
	protected static void readMetainfoNative(AbstractBook book, UriFile uriFile) {
		final JSONObject manifest = readManifest(uriFile);
		final JSONObject metadata = manifest != null ? manifest.optJSONObject("metadata") : null;
		if (metadata == null) {
			return;
		}
		final String title = localized(metadata.opt("title"));
		if (title != null && !title.isEmpty()) {
			book.setTitle(title);
		}
		final Object author = metadata.opt("author");
		if (author instanceof JSONArray) {
			final JSONArray authors = (JSONArray) author;
			for (int i = 0; i < authors.length(); ++i) {
				addAuthor(book, authors.opt(i));
			}
		} else {
			addAuthor(book, author);
		}
	}

	private static void addAuthor(AbstractBook book, Object contributor) {
		final String name = contributor instanceof JSONObject
			? localized(((JSONObject) contributor).opt("name"))
			: localized(contributor);
		if (name != null && !name.isEmpty()) {
			book.addAuthor(name);
		}
	}

	/**
	 * A plain string, or the first value of a language map.
	 */
	private static String localized(Object value) {
		if (value instanceof String) {
			return ((String) value).trim();
		}
		if (value instanceof JSONObject) {
			final JSONObject map = (JSONObject) value;
			final JSONArray names = map.names();
			if (names != null && names.length() > 0) {
				final Object first = map.opt(names.optString(0));
				return first instanceof String ? ((String) first).trim() : null;
			}
		}
		return null;
	}

	private static String coverHref(JSONArray links) {
		if (links == null) {
			return null;
		}
		for (int i = 0; i < links.length(); ++i) {
			final JSONObject link = links.optJSONObject(i);
			if (link == null || !link.has("href")) {
				continue;
			}
			final Object rel = link.opt("rel");
			boolean cover = "cover".equals(rel);
			if (rel instanceof JSONArray) {
				for (int j = 0; j < ((JSONArray) rel).length(); ++j) {
					cover |= "cover".equals(((JSONArray) rel).opt(j));
				}
			}
			if (cover) {
				final String href = link.optString("href");
				return href.startsWith("/") ? href.substring(1) : href;
			}
		}
		return null;
	}

	/**
	 * The package's manifest.json, or null when the file is no such package.
	 */
	private static JSONObject readManifest(UriFile uriFile) {
		try (InputStream stream = uriFile.openInputStream();
			 ZipInputStream zip = new ZipInputStream(stream)) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
				if (MANIFEST.equals(entry.getName())) {
					final ByteArrayOutputStream out = new ByteArrayOutputStream();
					final byte[] buffer = new byte[8192];
					for (int count; (count = zip.read(buffer)) != -1; ) {
						out.write(buffer, 0, count);
					}
					return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
				}
			}
		} catch (IOException | JSONException | RuntimeException e) {
			// not a readable package
		}
		return null;
	}
}
