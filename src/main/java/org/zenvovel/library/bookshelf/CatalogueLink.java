/*
 * Recognises catalogue book links and builds them. parse accepts an https or app-scheme URI on one
 * of two known hosts. Its path must be catalogue, then for-sharing or purchased, then book, then a
 * non-empty id; anything else yields null. build2 turns an https publication URL on a known host
 * into the app-scheme purchased form, which parse accepts again.
 */
package org.zenvovel.library.bookshelf;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

final class CatalogueLink {
	final LinkSource source;
	final String bookId;

	enum LinkSource {
		sharing,
		purchased
	}

	private CatalogueLink(LinkSource source, String bookId) {
		this.source = source;
		this.bookId = bookId;
	}

	static CatalogueLink parse(Context context, Uri data) {
		if (data == null) {
			return null;
		}
		String scheme = data.getScheme();
		if (!isCatalogueScheme(context, scheme) || !isCatalogueHost(data.getHost())) {
			return null;
		}
		List<String> segments = data.getPathSegments();
		// Segments catalogue, for-sharing, book, abc give source sharing and bookId abc; a fifth
		// segment or an empty id is rejected.
		if (segments.size() != 4
				|| !"catalogue".equals(segments.get(0))
				|| !"book".equals(segments.get(2))
				|| TextUtils.isEmpty(segments.get(3))) {
			return null;
		}
		LinkSource source;
		if ("for-sharing".equals(segments.get(1))) {
			source = LinkSource.sharing;
		} else if ("purchased".equals(segments.get(1))) {
			source = LinkSource.purchased;
		} else {
			return null;
		}
		return new CatalogueLink(source, segments.get(3));
	}

	static Uri build2(Context context, String publicationUrl) {
		if (TextUtils.isEmpty(publicationUrl)) {
			return null;
		}
		Uri publicationUri = Uri.parse(publicationUrl);
		// Only the last path segment is kept; the rest of the publication path is dropped.
		String publicId = publicationUri.getLastPathSegment();
		if (!"https".equalsIgnoreCase(publicationUri.getScheme())
				|| !isCatalogueHost(publicationUri.getHost())
				|| TextUtils.isEmpty(publicId)) {
			return null;
		}
		return new Uri.Builder()
				.scheme(context.getString(ResourceIds.catalogue_scheme))
				.authority(publicationUri.getHost())
				.appendPath("catalogue")
				.appendPath("purchased")
				.appendPath("book")
				.appendPath(publicId)
				.build();
	}

	private static boolean isCatalogueScheme(Context context, String scheme) {
		return "https".equalsIgnoreCase(scheme)
				|| context.getString(ResourceIds.catalogue_scheme).equalsIgnoreCase(scheme);
	}

	private static boolean isCatalogueHost(String host) {
		return "catalogue.example".equalsIgnoreCase(host)
				|| "testing.catalogue.example".equalsIgnoreCase(host);
	}
}
