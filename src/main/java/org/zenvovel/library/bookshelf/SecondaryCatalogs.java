package org.zenvovel.library.bookshelf;

import android.content.Context;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Static helpers over the catalog list. Every entry point is static synchronized, so all of them
 * lock on this class and one method's read-modify-write of catalogStore never interleaves with
 * another's. Urls are compared after normalizeUrl everywhere except setFlag.
 */
abstract class SecondaryCatalogs
{
	// True when the catalog with this url is a custom one, or a stored one that is missing from the
	// local list and is titled with its own host name.
	static synchronized boolean isActive(Context context, List<CatalogInfo> local, String href)
	{
		// Only the first catalog whose normalized url matches decides the answer.
		String normalizedHref = CatalogInfo.normalizeUrl(href);
		for(CatalogInfo c : getCatalogs(context, local)) {
			if (!normalizedHref.equals(CatalogInfo.normalizeUrl(c.href))) {
				continue;
			}
			return c.custom || isHostMatch(c, local);
		}
		return false;
	}

	/**
	 * Once syncFlag is set, the stored list is merged into local. Unparsable stored data counts as
	 * empty. The result is written back only when its JSON differs, and only enabled catalogs are
	 * returned.
	 */
	static synchronized List<CatalogInfo> saveAndGetCatalogs(Context context, List<CatalogInfo> local)
	{
		AppComponent appComponent = AppComponent.get(context);
		List<CatalogInfo> all;
		if (appComponent.syncFlag.getValue()) {
			List<CatalogInfo> stored;
			try {
				stored = CatalogInfo.parse(appComponent.catalogStore.getValue());
			} catch (IOException e) {
				stored = Collections.emptyList();
			}
			all = CatalogInfo.merge(local, stored);
		} else {
			all = local;
		}
		try {
			String newData = CatalogInfo.toJson(all);
			if (!newData.equals(appComponent.catalogStore.getValue())) {
				appComponent.catalogStore.setValue(newData);
			}
			// This is reached only if toJson succeeded, so a serialization failure leaves syncFlag
			// as it was.
			appComponent.syncFlag.setValue(true);
		} catch (IOException e) {
			// best effort - still show whatever we have
		}
		// This runs even when the store write above failed.
		CatalogSelection.saveEntries(context, local);
		return CatalogInfo.enabledOnly(all);
	}

	// Returns null when the store is already in use; otherwise works like saveAndGetCatalogs.
	static synchronized List<CatalogInfo> initializeCatalogs(Context context, List<CatalogInfo> local)
	{
		// A set syncFlag means the store is already in use, so nothing is written and null is
		// returned.
		if (AppComponent.get(context).syncFlag.getValue()) {
			return null;
		}
		return saveAndGetCatalogs(context, local);
	}

	// The local catalogs, merged with the stored ones once the store is in use.
	static synchronized List<CatalogInfo> getCatalogs(Context context, List<CatalogInfo> local)
	{
		AppComponent appComponent = AppComponent.get(context);
		if (!appComponent.syncFlag.getValue()) {
			// The caller's own list comes back here, not a copy. The mutating methods below copy
			// it before changing anything.
			return local;
		}
		return CatalogInfo.merge(local, loadStored(appComponent));
	}

	// Like getCatalogs, but only the enabled catalogs.
	static synchronized List<CatalogInfo> getEnabledCatalogs(Context context, List<CatalogInfo> local)
	{
		AppComponent appComponent = AppComponent.get(context);
		if (!appComponent.syncFlag.getValue()) {
			return CatalogInfo.enabledOnly(local);
		}
		return CatalogInfo.enabledOnly(CatalogInfo.merge(local, loadStored(appComponent)));
	}

	private static List<CatalogInfo> loadStored(AppComponent appComponent)
	{
		try {
			return CatalogInfo.parse(appComponent.catalogStore.getValue());
		} catch (IOException e) {
			return Collections.emptyList();
		}
	}

	private static boolean isHostMatch(CatalogInfo c, List<CatalogInfo> local)
	{
		String key = CatalogInfo.normalizeUrl(c.href);
		for(CatalogInfo b : local) {
			if (key.equals(CatalogInfo.normalizeUrl(b.href))) {
				return false;
			}
		}
		try {
			String host = new URI(c.href).getHost();
			return host != null && host.equalsIgnoreCase(c.title.trim());
		} catch (URISyntaxException e) {
			return false;
		}
	}

	/** Whether a catalog with this url already exists (urls are compared normalized).
	 *  excludeHref, if not null, is a url to ignore. */
	static synchronized boolean containsCatalog(Context context, List<CatalogInfo> local, String href, String excludeHref)
	{
		String normalizedHref = CatalogInfo.normalizeUrl(href);
		// With a null exclude, key.equals(null) is false, so no url is excluded.
		String normalizedExclude = excludeHref != null ? CatalogInfo.normalizeUrl(excludeHref) : null;
		for(CatalogInfo c : getCatalogs(context, local)) {
			String key = CatalogInfo.normalizeUrl(c.href);
			if (normalizedHref.equals(key) && !key.equals(normalizedExclude)) {
				return true;
			}
		}
		return false;
	}

	/** All custom catalogs and stored catalogs titled with their own host name. */
	static synchronized List<CatalogInfo> getSecondaryCatalogs(Context context, List<CatalogInfo> local)
	{
		List<CatalogInfo> result = new ArrayList<>();
		for(CatalogInfo c : getCatalogs(context, local)) {
			if (!c.custom && !isHostMatch(c, local)) {
				continue;
			}
			result.add(c);
		}
		return result;
	}

	/** Adds a custom catalog. Returns false if this url already exists or the store cannot be written.
	 */
	static synchronized boolean addSecondary(Context context, List<CatalogInfo> local, String href, String title, boolean gate)
	{
		AppComponent appComponent = AppComponent.get(context);
		// This is a copy, because getCatalogs may return the caller's local list itself.
		List<CatalogInfo> all = new ArrayList<>(getCatalogs(context, local));
		String normalizedHref = CatalogInfo.normalizeUrl(href);
		for(CatalogInfo c : all) {
			if (normalizedHref.equals(CatalogInfo.normalizeUrl(c.href))) {
				return false;
			}
		}
		// The new entry is enabled and custom, and gate goes into the customTitle slot. A catalog
		// with customTitle set is refused by renameSecondary.
		all.add(new CatalogInfo("", "secondary", "application/atom+xml;profile=opds", href, title, true, false,
				Collections.emptyList(), true, gate));
		try {
			// The whole merged list is written, so local entries land in the store, and from here
			// on the store is in use even if it was not before.
			appComponent.catalogStore.setValue(CatalogInfo.toJson(all));
			appComponent.syncFlag.setValue(true);
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	/** Edits a secondary catalog: url + title + gate. Matching is by the old url; fails if that
	 *  catalog is not a secondary one or if the new url belongs to a different catalog.
	 *  enabled stays unchanged. */
	static synchronized boolean replaceSecondary(Context context, List<CatalogInfo> local, String oldHref, String newHref, String newTitle, boolean gate)
	{
		AppComponent appComponent = AppComponent.get(context);
		List<CatalogInfo> all = new ArrayList<>(getCatalogs(context, local));
		String oldN = CatalogInfo.normalizeUrl(oldHref);
		String newN = CatalogInfo.normalizeUrl(newHref);
		int index = -1;
		// The whole list is scanned so a clash with newHref is caught wherever it sits. A newHref
		// that normalizes to oldHref hits the first branch, so keeping the same url is allowed.
		for (int i = 0; i < all.size(); i++) {
			CatalogInfo c = all.get(i);
			String key = CatalogInfo.normalizeUrl(c.href);
			if (oldN.equals(key)) {
				if (!c.custom && !isHostMatch(c, local)) {
					return false;
				}
				index = i;
			} else if (newN.equals(key)) {
				return false;
			}
		}
		if (index < 0) {
			return false;
		}
		CatalogInfo existing = all.get(index);
		// The rebuilt entry keeps only enabled. Its id, role, links and enabledByDefault are
		// reset, and it becomes custom.
		all.set(index, new CatalogInfo("", "secondary", "application/atom+xml;profile=opds", newHref,
				newTitle, existing.enabled, false, Collections.emptyList(), true, gate));
		try {
			appComponent.catalogStore.setValue(CatalogInfo.toJson(all));
			appComponent.syncFlag.setValue(true);
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	/** Removes a secondary catalog. Returns false if it is unknown or not a secondary one. */
	static synchronized boolean removeSecondary(Context context, List<CatalogInfo> local, String href)
	{
		AppComponent appComponent = AppComponent.get(context);
		List<CatalogInfo> all = new ArrayList<>(getCatalogs(context, local));
		String key = CatalogInfo.normalizeUrl(href);
		for (int index = 0; index < all.size(); index++) {
			CatalogInfo c = all.get(index);
			if (!key.equals(CatalogInfo.normalizeUrl(c.href))) {
				continue;
			}
			if (!c.custom && !isHostMatch(c, local)) {
				return false;
			}
			// Only the first matching entry is removed before returning.
			all.remove(index);
			try {
				appComponent.catalogStore.setValue(CatalogInfo.toJson(all));
				appComponent.syncFlag.setValue(true);
				return true;
			} catch (IOException e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Sets the enabled flag of the catalog whose href equals this one exactly, without
	 * normalizing. Returns false if there is no such catalog or the write fails.
	 */
	static synchronized boolean setFlag(Context context, List<CatalogInfo> local, String href, boolean enabled)
	{
		AppComponent appComponent = AppComponent.get(context);
		List<CatalogInfo> all = new ArrayList<>(getCatalogs(context, local));
		for (int index = 0; index < all.size(); index++) {
			CatalogInfo c = all.get(index);
			if (!c.href.equals(href)) {
				continue;
			}
			// Only the 'enabled' flag changes; all other fields and the list position stay.
			all.set(index, new CatalogInfo(c.id, c.role, c.type, c.href, c.title,
					enabled, c.enabledByDefault, c.links, c.custom, c.customTitle));
			try {
				appComponent.catalogStore.setValue(CatalogInfo.toJson(all));
				appComponent.syncFlag.setValue(true);
				return true;
			} catch (IOException e) {
				return false;
			}
		}
		return false;
	}

	/** Renames a catalog. Returns false for an empty title, an unknown url, a locked title or a
	 *  failed write; true if the title is already that one.
	 */
	static synchronized boolean renameSecondary(Context context, List<CatalogInfo> local, String href, String title)
	{
		// Blank titles are refused; the stored title is trimmed.
		if (title == null || title.trim().length() == 0) {
			return false;
		}
		AppComponent appComponent = AppComponent.get(context);
		List<CatalogInfo> all = new ArrayList<>(getCatalogs(context, local));
		String key = CatalogInfo.normalizeUrl(href);
		for (int index = 0; index < all.size(); index++) {
			CatalogInfo c = all.get(index);
			if (!key.equals(CatalogInfo.normalizeUrl(c.href))) {
				continue;
			}
			if (c.customTitle) {
				return false;
			}
			// Renaming a host-titled entry would break its host match. Marking it custom keeps it
			// listed as secondary afterwards.
			boolean explicitSecondary = c.custom || isHostMatch(c, local);
			if (title.trim().equals(c.title) && c.custom == explicitSecondary) {
				return true; // already that title & secondary (do not materialize the 'custom' flag for no reason)
			}
			all.set(index, new CatalogInfo(c.id, c.role, c.type, c.href, title.trim(),
					c.enabled, c.enabledByDefault, c.links, explicitSecondary));
			try {
				appComponent.catalogStore.setValue(CatalogInfo.toJson(all));
				appComponent.syncFlag.setValue(true);
			} catch (IOException e) {
				return false;
			}
			return true;
		}
		return false;
	}
}
