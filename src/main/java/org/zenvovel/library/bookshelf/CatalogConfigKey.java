package org.zenvovel.library.bookshelf;

import android.content.Context;

import java.util.Objects;

import java.io.IOException;

/**
 * Cache key for catalogue settings. catalogList is blanked while custom is disabled, so a leftover
 * catalogue list does not make otherwise equal keys differ.
 */
final class CatalogConfigKey {
	private final String config;
	private final boolean customEnabled;
	private final String catalogList;

	private CatalogConfigKey(AppComponent appComponent) {
		this.config = appComponent.catalogConfig.getValue();
		this.customEnabled = appComponent.syncFlag.getValue();
		this.catalogList = customEnabled ? appComponent.catalogStore.getValue() : "";
	}

	static CatalogConfigKey create(Context context) {
		return new CatalogConfigKey(AppComponent.get(context));
	}

	CatalogConfig fetchConfig() throws IOException {
		return CatalogConfig.parseOrLegacy(config);
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof CatalogConfigKey)) {
			return false;
		}
		CatalogConfigKey other = (CatalogConfigKey) object;
		return customEnabled == other.customEnabled
			&& config.equals(other.config)
			&& catalogList.equals(other.catalogList);
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares.
		return Objects.hash(config, catalogList, customEnabled);
	}
}
