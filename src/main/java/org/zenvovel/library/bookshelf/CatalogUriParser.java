package org.zenvovel.library.bookshelf;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

final class CatalogUriParser {
	enum Source {
		sharing,
		purchased
	}

	final Source source;
	final String bookId;

	private CatalogUriParser(Source source, String bookId) {
		this.source = source;
		this.bookId = bookId;
	}

	static CatalogUriParser parse(Context context, Uri uri) {
		if (uri == null || !isKnownScheme(context, uri.getScheme()) || !isKnownHost(uri.getHost())) {
			return null;
		}
		final List<String> segments = uri.getPathSegments();
		// Example: /catalogue/for-sharing/book/abc splits into [catalogue, for-sharing, book,
		// abc], giving source sharing and bookId abc; any extra or missing segment fails the size
		// check.
		if (segments.size() != 4
			|| !"catalogue".equals(segments.get(0))
			|| !"book".equals(segments.get(2))
			|| TextUtils.isEmpty(segments.get(3))) {
			return null;
		}
		final Source source;
		if ("for-sharing".equals(segments.get(1))) {
			source = Source.sharing;
		} else if ("purchased".equals(segments.get(1))) {
			source = Source.purchased;
		} else {
			return null;
		}
		return new CatalogUriParser(source, segments.get(3));
	}

	static Uri buildUri(Context context, String url) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		final Uri parsed = Uri.parse(url);
		final String bookId = parsed.getLastPathSegment();
		if (!"https".equalsIgnoreCase(parsed.getScheme())
			|| !isKnownHost(parsed.getHost())
			|| TextUtils.isEmpty(bookId)) {
			return null;
		}
		return new Uri.Builder()
			.scheme(context.getString(StringIds.stringLowerU1))
			.authority(parsed.getHost())
			.appendPath("catalogue")
			.appendPath("purchased")
			.appendPath("book")
			.appendPath(bookId)
			.build();
	}

	/**
	 * Case-insensitive match; a null host gives false because equalsIgnoreCase(null) returns
	 * false.
	 */
	private static boolean isKnownHost(String host) {
		return "library.example".equalsIgnoreCase(host)
			|| "staging.library.example".equalsIgnoreCase(host);
	}

	private static boolean isKnownScheme(Context context, String scheme) {
		return "https".equalsIgnoreCase(scheme)
			|| context.getString(StringIds.stringLowerU1).equalsIgnoreCase(scheme);
	}
}
