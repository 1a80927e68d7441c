/*
 * Keeps the shelf header in step with the catalogue on screen. update records the catalog, URL and
 * title, works out whether the shelf is active, looks up the shelf-relation link and the stored
 * "root" link title, and pushes them to ShelfView. The notify methods and refresh do nothing until
 * update has made the presenter active, and they report through ShelfCallback. The callback built
 * by createCallback turns those reports into addCatalogToShelf, which records a CATALOG item in
 * BookshelfHelper before opening it. Titles come from stored catalogue configuration read through
 * CatalogEntry.catalogsFromJson, with URLs compared in normalizeUrl form.
 */
package org.zenvovel.library.bookshelf;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.zenvovel.common.BookshelfHelper;
import org.zenvovel.nativelib.network.Catalog;
import org.json.JSONException;
import org.json.JSONObject;

final class CatalogShelfPresenter {
	interface ShelfCallback {
		void onCatalogOpen(String root, String identifier, CharSequence title);

		void onRefresh();

		void onTitleChanged(String url, CharSequence title);
	}

	private final Context context;
	private final ShelfView view;
	private final ShelfCallback callback;
	private String currentUrl = "";
	private CharSequence currentTitle = "";
	private Catalog catalog;
	private Catalog.CatalogLink rootLink;
	/**
	 * True only after an update with the shelf flag set, a non-null catalog and a non-empty URL;
	 * while false, catalog may be null and is never dereferenced.
	 */
	private boolean active;

	CatalogShelfPresenter(Context context, ShelfView view, ShelfCallback callback) {
		this.context = context;
		this.view = view;
		this.callback = callback;
	}

	static void openCatalog(Activity activity,
							String root,
							String identifier,
							CharSequence title,
							String relation) {
		addCatalogToShelf(activity, root, identifier, title, relation);
	}

	private static void addCatalogToShelf(Activity activity,
										  String root,
										  String identifier,
										  CharSequence title,
										  String relation) {
		JSONObject shelfData = new JSONObject();
		try {
			shelfData.put("root", root);
			shelfData.put("identifier", identifier);
			if (!TextUtils.isEmpty(title)) {
				shelfData.put("title", title.toString());
			}
			if (!TextUtils.isEmpty(relation)) {
				shelfData.put("relation", relation);
			}
		} catch (JSONException exception) {
		}
		// The item key is root and identifier joined by a newline, so reopening the same pair
		// gives the same key.
		BookshelfHelper.Item item = new BookshelfHelper.Item(
				BookshelfHelper.Kind.CATALOG,
				root + '\n' + identifier,
				shelfData);
		BookshelfHelper.instance(activity).add(item);
		ShelfNavigator.open(activity, item);
	}

	static ShelfCallback createCallback(Activity activity, Runnable refresh) {
		return new ShelfCallback() {
			@Override
			public void onCatalogOpen(String root, String identifier,
									  CharSequence title) {
				openCatalog(
						activity,
						root,
						identifier,
						title,
						"http://opds-spec.org/shelf");
			}

			@Override
			public void onRefresh() {
				if (refresh != null) {
					refresh.run();
				}
			}

			@Override
			public void onTitleChanged(String url, CharSequence title) {
				// Uses the URL as both root and identifier and passes no relation.
				openCatalog(activity, url, url, title, null);
			}
		};
	}

	void notifyTitleChanged() {
		if (active) {
			callback.onTitleChanged(currentUrl, currentTitle);
		}
	}

	void notifyRootLinkChanged() {
		// Opens the shelf link's href under the current URL, labelled with the link's trimmed
		// type, or with the shelfTitle string when the type is blank.
		if (!active || rootLink == null || TextUtils.isEmpty(rootLink.getHref())) {
			return;
		}
		CharSequence type = rootLink.getType().trim();
		callback.onCatalogOpen(
				currentUrl,
				rootLink.getHref(),
				TextUtils.isEmpty(type)
						? context.getText(StringIds.shelfTitle)
						: type);
	}

	void refresh() {
		// Acts only when signed in: it signs out, re-runs update with the shelf flag set so the
		// header drops its signed-in state, and then reports the refresh.
		if (active && catalog.isSignedIn()) {
			catalog.signOut();
			update(catalog, currentUrl, currentTitle, true);
			callback.onRefresh();
		}
	}

	void update(Catalog catalog,
				String url,
				CharSequence title,
				boolean shelf) {
		this.catalog = catalog;
		currentUrl = url != null ? url : "";
		// active is computed first because the title, the shelf link and the root title are all
		// looked up only when it is true.
		active = shelf && catalog != null && !TextUtils.isEmpty(currentUrl);
		currentTitle = active
				? resolveTitle(context, catalog, currentUrl, title)
				: "";
		rootLink = active
				? catalog.getLink("http://opds-spec.org/shelf")
				: null;
		String rootKind = rootLink != null ? rootLink.getType().trim() : "";
		String rootTitle = active
				? CatalogShelfPresenter
				.findLinkTitle(context, currentUrl, "root")
				: "";
		// The header receives a null root title when none is stored, and a null shelf label when
		// the feed has no shelf link.
		view.updateHeader(
				currentTitle,
				TextUtils.isEmpty(rootTitle) ? null : rootTitle,
				rootLink != null ? (TextUtils.isEmpty(rootKind)
								? context.getText(StringIds.shelfTitle)
								: rootKind)
						: null,
				active && catalog.isSignedIn());
	}

	private static CharSequence resolveTitle(Context context,
											 Catalog catalog,
											 String url,
											 CharSequence title) {
		if (!TextUtils.isEmpty(title)) {
			return title;
		}
		String catalogueTitle = findCatalogTitle(context, url, url);
		if (!TextUtils.isEmpty(catalogueTitle)) {
			return catalogueTitle;
		}
		String feedIdentifier = catalog.getIdentifier();
		if (!TextUtils.isEmpty(feedIdentifier)
				&& CatalogEntry.normalizeUrl(url)
				.equals(CatalogEntry.normalizeUrl(feedIdentifier))) {
			String feedTitle = catalog.getTitle();
			if (!TextUtils.isEmpty(feedTitle)) {
				return feedTitle;
			}
		}
		String host = Uri.parse(url).getHost();
		return !TextUtils.isEmpty(host) ? host : url;
	}

	private static String findLinkTitle(Context context,
										String url,
										String linkId) {
		String targetUrl = CatalogEntry.normalizeUrl(url);
		try {
			List links = LinkCatalog.getLinks(
					context,
					CatalogEntry.catalogsFromJson(
							AppComponentHolder
									.instance(context)
									.catalogsOption
									.getValue()));
			Iterator iterator = links.iterator();
			while (iterator.hasNext()) {
				// Stops at the first catalogue whose normalized href matches, returning "" when
				// that entry lacks the link; a read failure also gives "".
				CatalogEntry entry = (CatalogEntry) iterator.next();
				if (!targetUrl.equals(
						CatalogEntry.normalizeUrl(entry.href))) {
					continue;
				}
				CatalogEntry.CatalogLink link = entry.findLink(linkId);
				return link != null ? link.linkTitle : "";
			}
		} catch (IOException exception) {
		}
		return "";
	}

	static String findCatalogTitle(Context context,
								   String url,
								   String child) {
		String targetUrl = CatalogEntry.normalizeUrl(url);
		String normalizedChild = TextUtils.isEmpty(child)
				? ""
				: CatalogEntry.normalizeUrl(child);
		try {
			List links = LinkCatalog.getLinks(
					context,
					CatalogEntry.catalogsFromJson(
							AppComponentHolder
									.instance(context)
									.catalogsOption
									.getValue()));
			Iterator iterator = links.iterator();
			while (iterator.hasNext()) {
				CatalogEntry parent = (CatalogEntry) iterator.next();
				if (!targetUrl.equals(
						CatalogEntry.normalizeUrl(parent.href))) {
					continue;
				}
				// An empty child, or a child equal to the catalogue URL, asks for the catalogue's
				// own title. Otherwise a link matches by exact id or by normalized href. The first
				// URL match decides, even if none of its links match.
				if (TextUtils.isEmpty(child)
						|| targetUrl.equals(normalizedChild)) {
					return parent.title;
				}
				Iterator parentLinks =
						parent.links.iterator();
				while (parentLinks.hasNext()) {
					CatalogEntry.CatalogLink link =
							(CatalogEntry.CatalogLink) parentLinks.next();
					if (child.equals(link.linkId)
							|| normalizedChild.equals(
							CatalogEntry.normalizeUrl(link.linkHref))) {
						return link.linkTitle;
					}
				}
				return "";
			}
		} catch (IOException exception) {
		}
		return "";
	}
}
