package org.zenvovel.library.bookshelf;

import android.content.Context;

import java.util.Objects;

import java.io.IOException;

/**
 * Cache key for catalogue settings. customUrl is blanked while custom is disabled, so a leftover
 * custom URL does not make otherwise equal keys differ.
 */
final class CatalogConfigKey {
	private final String url;
	private final boolean customEnabled;
	private final String customUrl;

	private CatalogConfigKey(AppComponent appComponent) {
		this.url = appComponent.catalogConfig.getValue();
		this.customEnabled = appComponent.syncFlag.getValue();
		this.customUrl = customEnabled ? appComponent.catalogStore.getValue() : "";
	}

	static CatalogConfigKey create(Context context) {
		return new CatalogConfigKey(AppComponent.get(context));
	}

	CatalogConfig fetchConfig() throws IOException {
		return CatalogConfig.parseOrLegacy(url);
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof CatalogConfigKey)) {
			return false;
		}
		CatalogConfigKey other = (CatalogConfigKey) object;
		return customEnabled == other.customEnabled
			&& url.equals(other.url)
			&& customUrl.equals(other.customUrl);
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares.
		return Objects.hash(url, customUrl, customEnabled);
	}
}
