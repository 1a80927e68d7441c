/*
 * Drives the shelf header of a catalog screen. update stores the Catalog and root URL, resolves a
 * title and the shelf link, and binds them into the BookshelfController; notifyAdded,
 * notifyUpdated and reloadShelf then act only if that last update left the presenter active. A
 * title comes from the caller, then from stored catalog settings, then from the catalog's own
 * title when its identifier matches the root, then from the URL host. showShelf and createCallback
 * open a shelf by pushing a CATALOG entry onto NavigationHistory and opening it.
 */
package org.zenvovel.library.bookshelf;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;

import org.zenvovel.common.NavigationHistory;
import org.zenvovel.nativelib.network.Catalog;
import org.json.JSONException;
import org.json.JSONObject;

final class ShelfPresenter {
	interface ShelfCallback {
		void onShow(String root, String id, CharSequence title);
		void onAdd(String root, CharSequence title);
		void onFinished();
	}

	private final Context context;
	private final BookshelfController view;
	private final ShelfCallback callback;
	private Catalog catalog;
	private String root = "";
	private CharSequence title = "";
	private Catalog.CatalogLink rootLink;
	/**
	 * True only when the last update had canAdd, a catalog and a non-empty root; it guards every
	 * later action.
	 */
	private boolean active;

	ShelfPresenter(Context context, BookshelfController view, ShelfCallback callback) {
		this.context = context;
		this.view = view;
		this.callback = callback;
	}

	static void showShelf(Activity activity, String root, String id, CharSequence title, String relation) {
		launchCatalogShelf(activity, root, id, title, relation);
	}

	static ShelfCallback createCallback(Activity activity, Runnable onFinished) {
		return new ShelfCallback() {
			@Override public void onShow(String root, String id, CharSequence title) {
				// onShow passes the shelf relation, while onAdd uses the root as both root and id
				// and passes no relation.
				ShelfPresenter.showShelf(activity, root, id, title, "http://opds-spec.org/shelf");
			}
			@Override public void onAdd(String root, CharSequence title) {
				ShelfPresenter.showShelf(activity, root, root, title, null);
			}
			@Override public void onFinished() {
				if (onFinished != null) {
					onFinished.run();
				}
			}
		};
	}

	private static void launchCatalogShelf(Activity activity, String root, String id, CharSequence title, String relation) {
		final JSONObject json = new JSONObject();
		try {
			// JSONException is ignored, so a failed put just leaves that key out of the entry.
			json.put("root", root);
			json.put("identifier", id);
			if (!TextUtils.isEmpty(title))
				json.put("title", title.toString());
			if (!TextUtils.isEmpty(relation))
				json.put("relation", relation);
		} catch (JSONException ignored) {
		}
		final NavigationHistory.Entry entry = new NavigationHistory.Entry(
			NavigationHistory.EntryType.CATALOG,
			root + "\n" + id,
			json
		);
		final NavigationHistory history = NavigationHistory.getInstance(activity);
		// The entry is pushed before it is opened, so the history already holds it when the target
		// starts.
		history.push(entry);
		NavigationIntents.openEntry(activity, entry);
	}

	private static CharSequence resolveTitle(Context context, Catalog catalog, String url, CharSequence title) {
		if (!TextUtils.isEmpty(title)) {
			return title;
		}
		// Passing the URL as the id makes findTitle return the stored catalog's title rather than
		// a link title.
		final String linkTitle = findTitle(context, url, url);
		if (!TextUtils.isEmpty(linkTitle)) {
			return linkTitle;
		}
		final String catalogId = catalog.getIdentifier();
		if (!TextUtils.isEmpty(catalogId)
			&& CatalogInfo.normalizeUrl(url).equals(CatalogInfo.normalizeUrl(catalogId))) {
			final String catalogTitle = catalog.getTitle();
			if (!TextUtils.isEmpty(catalogTitle)) {
				return catalogTitle;
			}
		}
		final String host = Uri.parse(url).getHost();
		return !TextUtils.isEmpty(host) ? host : url;
	}

	private static String findLinkTitle(Context context, String url, String id) {
		final String normalizedUrl = CatalogInfo.normalizeUrl(url);
		try {
			for (CatalogInfo catalog : SecondaryCatalogs.getCatalogs(
				context,
				CatalogInfo.parseStored(AppComponent.get(context).catalogConfig.getValue())
			)) {
				// The first stored catalog whose href matches decides the result: its link title,
				// or "" when it has no link with that id.
				if (normalizedUrl.equals(CatalogInfo.normalizeUrl(catalog.href))) {
					final CatalogInfo.CatalogLink catalogLink = catalog.findLink(id);
					return catalogLink != null ? catalogLink.title : "";
				}
			}
		} catch (IOException ignored) {}
		return "";
	}

	static String findTitle(Context context, String url, String id) {
		final String normalizedUrl = CatalogInfo.normalizeUrl(url);
		final String normalizedId = !TextUtils.isEmpty(id) ? CatalogInfo.normalizeUrl(id) : "";
		try {
			for (CatalogInfo catalog : SecondaryCatalogs.getCatalogs(
				context,
				CatalogInfo.parseStored(AppComponent.get(context).catalogConfig.getValue())
			)) {
				if (normalizedUrl.equals(CatalogInfo.normalizeUrl(catalog.href))) {
					// With no id, or an id equal to the URL, the catalog's own title is returned.
					// Otherwise a link is matched by exact id or normalized href, and "" is
					// returned when none matches.
					if (!TextUtils.isEmpty(id) && !normalizedUrl.equals(normalizedId)) {
						for (CatalogInfo.CatalogLink link : catalog.links) {
							if (id.equals(link.id) || normalizedId.equals(CatalogInfo.normalizeUrl(link.href))) {
								return link.title;
							}
						}
						return "";
					}
					return catalog.title;
				}
			}
		} catch (IOException ignored) {}
		return "";
	}

	void notifyAdded() {
		if (active)
			callback.onAdd(root, title);
	}

	void notifyUpdated() {
		if (active && rootLink != null && !TextUtils.isEmpty(rootLink.getHref())) {
			final CharSequence linkTitle = rootLink.getTitle().trim();
			// A blank link title falls back to the default shelf string resource.
			callback.onShow(root, rootLink.getHref(), TextUtils.isEmpty(linkTitle) ? context.getText(ResourceIds.defaultShelfTitle) : linkTitle);
		}
	}

	void reloadShelf() {
		// Signs out, rebuilds the header with canAdd true and the title already resolved, and then
		// reports that it finished.
		if (active && catalog.isSignedIn()) {
			catalog.signOut();
			update(catalog, root, title, true);
			callback.onFinished();
		}
	}

	void update(Catalog catalog, String root, CharSequence title, boolean canAdd) {
		this.catalog = catalog;
		this.root = root != null ? root : "";
		active = canAdd && catalog != null && !TextUtils.isEmpty(this.root);
		this.title = active ? resolveTitle(context, catalog, this.root, title) : "";
		rootLink = active ? catalog.getLink("http://opds-spec.org/shelf") : null;
		final CharSequence linkTitle = rootLink != null ? rootLink.getTitle().trim() : "";
		// The header's secondary text is the stored "root" link title, or null when there is none.
		final String catalogTitle = active ? findLinkTitle(context, this.root, "root") : "";
		// With no shelf link the button text is null.
		final CharSequence buttonText = rootLink != null
			? (!TextUtils.isEmpty(linkTitle) ? linkTitle : context.getText(ResourceIds.defaultShelfTitle))
			: null;
		view.bindHeaderInfo(
			this.title,
			TextUtils.isEmpty(catalogTitle) ? null : catalogTitle,
			buttonText,
			active && catalog.isSignedIn()
		);
	}
}
