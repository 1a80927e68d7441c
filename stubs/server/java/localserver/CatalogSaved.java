/*
 * Part of the local server stand-in (CatalogService): each signed-in reader's saved books ("save for
 * later"). A publication served to a signed-in caller carries the action that fits the caller's list
 * (save-for-later, or remove-from-saved once saved) and a link to the caller's saved-books feed; the
 * action's request (POST) adds or removes the book and answers the updated publication. A signed-out
 * caller has no list: its publications carry neither, and the feed and actions answer 401. The lists
 * are kept in memory, per user of the catalog sign-in.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class CatalogSaved {
	static final String SAVE = "https://readino.com/opds/rel/action/save-for-later";
	static final String REMOVE = "https://readino.com/opds/rel/action/remove-from-saved";
	static final String SAVED_BOOKS = "https://readino.com/opds/rel/saved-books";
	private static final String PUBLICATION = "application/opds-publication+json";
	private static final Map<String, Set<String>> SAVED = new ConcurrentHashMap<>();

	private CatalogSaved() {
	}

	private static Set<String> of(String user) {
		return SAVED.computeIfAbsent(user, u -> ConcurrentHashMap.newKeySet());
	}

	/** The publication's links for the caller: the action that fits its list and its saved-books feed; none when signed out. */
	static List<String> links(CatalogBooks.Book book, String base, String user) {
		final List<String> links = new ArrayList<>();
		if (user != null) {
			final boolean saved = of(user).contains(book.id);
			links.add(CatalogBooks.link(saved ? REMOVE : SAVE, base + CatalogService.ROOT + "/saved/" + (saved ? "remove/" : "add/") + book.id,
					PUBLICATION, null));
			links.add(feedLink(base));
		}
		return links;
	}

	/** The number of the user's saved books, for the profile. */
	static int count(String user) {
		return of(user).size();
	}

	/** The link to the saved books' feed, in publications and in the profile. */
	static String feedLink(String base) {
		return CatalogBooks.link(SAVED_BOOKS, base + CatalogService.ROOT + "/saved", CatalogService.FEED, "Saved books");
	}

	/** {@code /saved}: the caller's saved books as a feed; {@code /saved/add/<id>}, {@code /saved/remove/<id>} (POST): the actions. */
	static void serve(LocalServer server, HttpExchange exchange, String path, String base, String user) throws IOException {
		if (user == null) {
			CatalogService.answer(exchange, 401, "application/json", "{\"error\":\"sign in to save books\"}");
			return;
		}
		if (path.isEmpty()) {
			final StringBuilder publications = new StringBuilder();
			int count = 0;
			for (CatalogBooks.Book book : CatalogBooks.list(server.dataFolder)) {
				if (of(user).contains(book.id)) {
					publications.append(count++ > 0 ? "," : "").append(CatalogBooks.publication(book, base, CatalogPurchases.isPaid(book.id), user));
				}
			}
			CatalogService.answer(exchange, 200, CatalogService.FEED, "{\"metadata\":{\"title\":\"Saved books\",\"numberOfItems\":" + count
				+ "},\"links\":[" + CatalogBooks.link("self", base + CatalogService.ROOT + "/saved", CatalogService.FEED, null)
				+ "],\"publications\":[" + publications + "]}");
			return;
		}
		final boolean add = path.startsWith("/add/");
		final CatalogBooks.Book book = CatalogBooks.find(server.dataFolder, path.substring(path.lastIndexOf('/') + 1));
		if (book == null || !(add || path.startsWith("/remove/"))) {
			CatalogService.answer(exchange, 404, "application/json", "{}");
		} else if (!"POST".equals(exchange.getRequestMethod())) {
			CatalogService.answer(exchange, 405, "application/json", "{}");
		} else {
			if (add) {
				of(user).add(book.id);
			} else {
				of(user).remove(book.id);
			}
			CatalogService.answer(exchange, 200, PUBLICATION, CatalogBooks.publication(book, base, CatalogPurchases.isPaid(book.id), user));
		}
	}
}
