/*
 * Copies the URL, enabled flag and label from the LinkStorage options once, at construction. It
 * passes the stored URL text to CatalogFeedParser.parseOrLegacy and compares instances by those
 * three values.
 */
package org.zenvovel.library.bookshelf;

import android.content.Context;

import java.util.Objects;

import java.io.IOException;

final class CatalogueSource {
	private final String url;
	private final boolean enabled;
	private final String label;

	private CatalogueSource(LinkStorage source) {
		url = source.urlOption.getValue();
		enabled = source.enabledOption.getValue();
		// A disabled source stores an empty label, so two disabled sources that differ only in
		// label are equal.
		label = enabled ? source.labelOption.getValue() : "";
	}

	static CatalogueSource load(Context context) {
		return new CatalogueSource(LinkStorage.instance(context));
	}

	CatalogFeedParser readCatalogueConfig() throws IOException {
		// The url field's text itself is what gets parsed.
		return CatalogFeedParser.parseOrLegacy(url);
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof CatalogueSource)) {
			return false;
		}
		final CatalogueSource other = (CatalogueSource) object;
		return enabled == other.enabled && url.equals(other.url) && label.equals(other.label);
	}

	@Override
	public int hashCode() {
		return Objects.hash(url, label, enabled);
	}
}
