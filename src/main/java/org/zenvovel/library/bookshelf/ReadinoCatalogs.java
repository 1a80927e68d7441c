package org.zenvovel.library.bookshelf;

import android.content.Context;

/**
 * The app's own home catalog ("readino") among the configured catalogues: which entry it is and
 * the address its shelf opens.
 */
final class ReadinoCatalogs {
	private static final String CATALOG_ID = "readino";

	private ReadinoCatalogs() {
	}

	static boolean isSupportedEntry(CatalogInfo info) {
		return info != null && CATALOG_ID.equals(info.id) && info.enabled;
	}

	/** The root link of the first enabled home catalogue, its own href without one, "" when none is configured. */
	static String getCatalogUrl(Context context) {
		for (CatalogInfo info : CatalogueManager.getConfig(context).catalogues) {
			if (!isSupportedEntry(info)) {
				continue;
			}
			final CatalogInfo.CatalogLink root = info.findRootLink();
			if (root != null && root.href != null && !root.href.isEmpty()) {
				return root.href;
			}
			return info.href != null ? info.href : "";
		}
		return "";
	}
}
