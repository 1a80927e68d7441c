/* Part of the local server stand-in (LocalServer): the catalogue list, OPDS 2 feeds and publications, search, acquisition downloads, OAuth device flow, purchase status, loans (CatalogLoans), saved books (CatalogSaved). */
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class CatalogService {
	/** Publications per page of a feed. */
	static final int PAGE_SIZE = 3;
	static final String ROOT = "/api/v2/opds2";
	static final String FEED = "application/opds+json";
	static final String STATUS_TYPE = "application/vnd.readino.opds-purchase-status+json";
	static final String CREDENTIAL = "https://readino.com/opds/properties/purchase-status-credential";

	/** Device codes and how often each was polled; issued access tokens. */
	private static final Map<String, Integer> DEVICE_CODES = new ConcurrentHashMap<>();
	private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

	private CatalogService() {
	}

	/** The signed-in user whose bearer token the request carries, or null. */
	static String user(HttpExchange exchange) {
		final String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		return authorization.startsWith("Bearer ") ? TOKENS.get(authorization.substring(7)) : null;
	}

	static void install(LocalServer server) {
		server.register("/api/v1/catalogues/", exchange -> serve(exchange, () -> catalogues(server, exchange)));
		server.register(ROOT, exchange -> serve(exchange, () -> opds(server, exchange)));
		server.register("/books/", exchange -> serve(exchange, () -> book(server, exchange)));
		server.register("/licenses/", exchange -> serve(exchange, () -> answer(exchange, 403, "application/json",
				"{\"error\":\"LCP licences are not issued\"}")));
		server.register("/oauth/", exchange -> serve(exchange, () -> oauth(exchange)));
		server.register("/purchase/", exchange -> serve(exchange, () -> purchase(server, exchange)));
		server.register("/purchase-status/", exchange -> serve(exchange, () -> purchaseStatus(exchange)));
		server.register("/checkout/", exchange -> serve(exchange, () -> checkout(exchange)));
		server.register("/loans/", exchange -> serve(exchange, () -> CatalogLoans.serve(server, exchange, user(exchange))));
	}

	interface Handler {
		void handle() throws IOException;
	}

	private static void serve(HttpExchange exchange, Handler handler) throws IOException {
		try {
			handler.handle();
		} catch (RuntimeException e) {
			answer(exchange, 500, "text/plain", String.valueOf(e));
		} finally {
			exchange.close();
		}
	}

	static void answer(HttpExchange exchange, int status, String type, String body) throws IOException {
		final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.getResponseHeaders().set("Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.now().atOffset(ZoneOffset.UTC)));
		exchange.sendResponseHeaders(status, status == 304 ? -1 : bytes.length);
		if (status != 304) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		}
	}

	/** The address the client asked for (the catalog's host, as a proxy reports it), without a trailing slash. */
	static String base(HttpExchange exchange) {
		final String host = exchange.getRequestHeaders().getFirst("X-Forwarded-Host");
		final String proto = exchange.getRequestHeaders().getFirst("X-Forwarded-Proto");
		return host != null ? (proto != null ? proto : "https") + "://" + host
			: "http://" + exchange.getRequestHeaders().getFirst("Host");
	}

	static Map<String, String> query(String raw) {
		final Map<String, String> values = new HashMap<>();
		if (raw == null) {
			return values;
		}
		for (String pair : raw.split("&")) {
			final int eq = pair.indexOf('=');
			if (eq > 0) {
				values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	static Map<String, String> form(HttpExchange exchange) throws IOException {
		try (InputStream in = exchange.getRequestBody()) {
			final ByteArrayOutputStream body = new ByteArrayOutputStream();
			final byte[] chunk = new byte[4096];
			for (int n; (n = in.read(chunk)) > 0 && body.size() < 65536; ) {
				body.write(chunk, 0, n);
			}
			return query(body.toString(StandardCharsets.UTF_8));
		}
	}

	private static String title(LocalServer server) {
		return server.dataFolder.getName().replace('_', ' ');
	}

	// the catalogue list

	private static void catalogues(LocalServer server, HttpExchange exchange) throws IOException {
		if (!exchange.getRequestURI().getPath().endsWith("/default.json")) {
			answer(exchange, 404, "application/json", "{}");
			return;
		}
		final String language = String.valueOf(exchange.getRequestHeaders().getFirst("Accept-Language")).split("[,;]")[0].trim();
		final String catalogues = "[{\"id\":\"main\",\"role\":\"main\",\"title\":" + CatalogBooks.q(title(server))
			+ ",\"enabled_by_default\":true,\"links\":[{\"id\":\"root\",\"type\":\"" + FEED
			+ "\",\"href\":\"https://catalog.example" + ROOT + "\",\"title\":" + CatalogBooks.q(title(server))
			// a widget link makes this the app's home catalog (CatalogSelection): its feed of all books
			+ "},{\"id\":\"widget\",\"type\":\"" + FEED + "\",\"href\":\"https://catalog.example" + ROOT + "/all\",\"title\":\"All books\"}]}]";
		final String revision = digest(catalogues);
		final String body = "{\"version\":1,\"language\":" + CatalogBooks.q(language.isEmpty() || "null".equals(language) ? "en" : language)
			+ ",\"revision\":" + CatalogBooks.q(revision) + ",\"catalogues\":" + catalogues + ",\"promotions\":[]}";
		final String etag = "\"" + digest(body) + "\"";
		exchange.getResponseHeaders().set("ETag", etag);
		if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
			answer(exchange, 304, "application/json", "");
			return;
		}
		answer(exchange, 200, "application/json; charset=utf-8", body);
	}

	static String digest(String text) {
		try {
			final byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			final StringBuilder hex = new StringBuilder();
			for (int i = 0; i < 8; i++) {
				hex.append(String.format("%02x", hash[i]));
			}
			return hex.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// the OPDS 2 catalog

	private static void opds(LocalServer server, HttpExchange exchange) throws IOException {
		final String path = exchange.getRequestURI().getPath().substring(ROOT.length());
		final Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		final String base = base(exchange);
		final List<CatalogBooks.Book> books = CatalogBooks.list(server.dataFolder);
		final String caller = user(exchange);
		final String authLink = CatalogBooks.link("http://opds-spec.org/auth/document", base + ROOT + "/auth",
				"application/opds-authentication+json", null);
		final String searchLink = "{\"rel\":\"search\",\"href\":\"" + ROOT + "/search{?query}\",\"type\":\"" + FEED + "\",\"templated\":true}";
		if (path.isEmpty() || path.equals("/")) {
			final StringBuilder group = new StringBuilder();
			for (int i = 0; i < Math.min(PAGE_SIZE, books.size()); i++) {
				group.append(i > 0 ? "," : "").append(CatalogBooks.publication(books.get(i), base, CatalogPurchases.isPaid(books.get(i).id), caller));
			}
			answer(exchange, 200, FEED, "{\"metadata\":{\"title\":" + CatalogBooks.q(title(server)) + "},\"links\":["
				+ CatalogBooks.link("self", base + ROOT, FEED, null) + "," + searchLink + "," + authLink
				+ "],\"navigation\":[" + CatalogBooks.link("subsection", base + ROOT + "/all", FEED, "All books")
				+ "],\"groups\":[{\"metadata\":{\"title\":\"New\"},\"links\":[" + CatalogBooks.link("self", base + ROOT + "/all", FEED, null)
				+ "],\"publications\":[" + group + "]}]}");
		} else if (path.equals("/all") || path.equals("/search")) {
			final boolean search = path.equals("/search");
			final String pattern = String.valueOf(query.getOrDefault("query", "")).trim();
			final List<CatalogBooks.Book> found = new ArrayList<>();
			for (CatalogBooks.Book book : books) {
				if (!search || (!pattern.isEmpty() && book.matches(pattern))) {
					found.add(book);
				}
			}
			int page = 1;
			try {
				page = Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
			} catch (NumberFormatException ignored) {
			}
			final String self = base + ROOT + path + "?" + (search ? "query=" + java.net.URLEncoder.encode(pattern, StandardCharsets.UTF_8) + "&" : "");
			final StringBuilder publications = new StringBuilder();
			final int from = (page - 1) * PAGE_SIZE;
			for (int i = from; i < Math.min(from + PAGE_SIZE, found.size()); i++) {
				publications.append(i > from ? "," : "").append(CatalogBooks.publication(found.get(i), base, CatalogPurchases.isPaid(found.get(i).id), caller));
			}
			final String next = from + PAGE_SIZE < found.size() ? "," + CatalogBooks.link("next", self + "page=" + (page + 1), FEED, null) : "";
			answer(exchange, 200, FEED, "{\"metadata\":{\"title\":" + CatalogBooks.q(search ? "Search: " + pattern : "All books")
				+ ",\"numberOfItems\":" + found.size() + ",\"itemsPerPage\":" + PAGE_SIZE + ",\"currentPage\":" + page
				+ "},\"links\":[" + CatalogBooks.link("self", self + "page=" + page, FEED, null) + "," + searchLink + next
				+ "],\"publications\":[" + publications + "]}");
		} else if (path.startsWith("/publications/")) {
			final CatalogBooks.Book book = CatalogBooks.find(server.dataFolder, path.substring("/publications/".length()));
			if (book == null) {
				answer(exchange, 404, "application/json", "{}");
			} else {
				answer(exchange, 200, "application/opds-publication+json", CatalogBooks.publication(book, base, CatalogPurchases.isPaid(book.id), caller));
			}
		} else if (path.equals("/saved") || path.startsWith("/saved/")) {
			CatalogSaved.serve(server, exchange, path.substring("/saved".length()), base, caller);
		} else if (path.equals("/auth")) {
			answer(exchange, 200, "application/opds-authentication+json", authDocument(server, base));
		} else if (path.equals("/profile")) {
			// a device that has not signed in gets the profile without a user
			final String user = user(exchange);
			answer(exchange, 200, "application/opds-profile+json", user == null ? "{\"links\":[]}"
				: "{\"name\":" + CatalogBooks.q("Reader " + user) + ",\"identifier\":" + CatalogBooks.q(user) + ",\"numberOfItems\":"
					+ CatalogSaved.count(user) + ",\"links\":[" + CatalogSaved.feedLink(base) + "]}");
		} else {
			answer(exchange, 404, "application/json", "{}");
		}
	}

	private static String authDocument(LocalServer server, String base) {
		return "{\"id\":" + CatalogBooks.q(base + ROOT + "/auth") + ",\"title\":" + CatalogBooks.q(title(server))
			+ ",\"authentication\":[{\"type\":\"urn:ietf:params:oauth:grant-type:device_code\","
			+ "\"properties\":{\"client_id\":\"reader\",\"scope\":\"catalog\"},\"links\":["
			+ CatalogBooks.link("device_authorization", base + "/oauth/device", "application/json", null) + ","
			+ CatalogBooks.link("token", base + "/oauth/token", "application/json", null) + ","
			+ CatalogBooks.link("verification", base + "/oauth/activate", "text/html", null) + "]}],\"links\":["
			+ CatalogBooks.link("profile", base + ROOT + "/profile", "application/opds-profile+json", null) + "]}";
	}

	// acquisition downloads

	private static void book(LocalServer server, HttpExchange exchange) throws IOException {
		final String name = exchange.getRequestURI().getPath().substring("/books/".length());
		final java.io.File file = new java.io.File(server.dataFolder, name);
		final String type = CatalogBooks.typeOf(name);
		if (name.contains("/") || type == null || !file.isFile()) {
			answer(exchange, 404, "text/plain", "no such book");
			return;
		}
		final CatalogBooks.Book book = CatalogBooks.find(server.dataFolder, name.substring(0, name.lastIndexOf('.')).replaceAll("[^A-Za-z0-9_-]", "_"));
		if (book != null && CatalogLoans.copies(book) >= 0) {
			answer(exchange, 403, "text/plain", "lent only: borrow it");
			return;
		}
		if (book != null && book.price != null && !CatalogPurchases.isPaid(book.id)) {
			answer(exchange, 402, "text/plain", "not paid");
			return;
		}
		final byte[] bytes = Files.readAllBytes(file.toPath());
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	// OAuth 2.0 device authorization grant (RFC 8628)

	private static void oauth(HttpExchange exchange) throws IOException {
		final String path = exchange.getRequestURI().getPath();
		final String json = "application/json";
		if (!"POST".equals(exchange.getRequestMethod())) {
			answer(exchange, path.endsWith("/activate") ? 200 : 405, "text/html", "<html><body>Enter the code shown on your device.</body></html>");
			return;
		}
		final Map<String, String> form = form(exchange);
		if (path.endsWith("/device")) {
			final String deviceCode = UUID.randomUUID().toString();
			final String userCode = deviceCode.substring(0, 4).toUpperCase() + "-" + deviceCode.substring(4, 8).toUpperCase();
			DEVICE_CODES.put(deviceCode, 0);
			final String base = base(exchange);
			answer(exchange, 200, json, "{\"device_code\":" + CatalogBooks.q(deviceCode) + ",\"user_code\":" + CatalogBooks.q(userCode)
				+ ",\"verification_uri\":" + CatalogBooks.q(base + "/oauth/activate") + ",\"verification_uri_complete\":"
				+ CatalogBooks.q(base + "/oauth/activate?user_code=" + userCode) + ",\"expires_in\":600,\"interval\":1}");
		} else if (path.endsWith("/token")) {
			final String deviceCode = form.get("device_code");
			if (!"urn:ietf:params:oauth:grant-type:device_code".equals(form.get("grant_type"))) {
				answer(exchange, 400, json, "{\"error\":\"unsupported_grant_type\"}");
			} else if (deviceCode == null || !DEVICE_CODES.containsKey(deviceCode)) {
				answer(exchange, 400, json, "{\"error\":\"expired_token\"}");
			} else if (DEVICE_CODES.merge(deviceCode, 1, Integer::sum) == 1) {
				// the user has not confirmed the code yet at the first poll
				answer(exchange, 400, json, "{\"error\":\"authorization_pending\"}");
			} else {
				DEVICE_CODES.remove(deviceCode);
				final String token = UUID.randomUUID().toString();
				TOKENS.put(token, "user-" + digest(deviceCode).substring(0, 6));
				answer(exchange, 200, json, "{\"access_token\":" + CatalogBooks.q(token)
					+ ",\"token_type\":\"Bearer\",\"expires_in\":3600,\"refresh_token\":" + CatalogBooks.q(UUID.randomUUID().toString()) + "}");
			}
		} else {
			answer(exchange, 404, json, "{}");
		}
	}

	// purchases

	private static void purchase(LocalServer server, HttpExchange exchange) throws IOException {
		final String id = exchange.getRequestURI().getPath().substring("/purchase/".length());
		final CatalogBooks.Book book = CatalogBooks.find(server.dataFolder, id);
		if (book == null || book.price == null) {
			answer(exchange, 404, "application/json", "{}");
			return;
		}
		final String base = base(exchange);
		if (CatalogPurchases.isPaid(id)) {
			answer(exchange, 200, "application/opds-publication+json", CatalogBooks.publication(book, base, true, user(exchange)));
			return;
		}
		final CatalogPurchases.Operation operation = CatalogPurchases.start(id);
		final String expires = Instant.now().plusSeconds(300).toString();
		answer(exchange, 200, "application/opds-publication+json", "{\"metadata\":{\"title\":" + CatalogBooks.q(book.title) + "},\"links\":["
			+ "{\"rel\":\"https://readino.com/opds/rel/action/purchase-same-device\",\"type\":\"text/html\",\"href\":"
			+ CatalogBooks.q(base + "/checkout/" + operation.id + "?mode=same_device") + ",\"properties\":{\"expiresAt\":" + CatalogBooks.q(expires) + "}},"
			+ "{\"rel\":\"http://opds-spec.org/acquisition/buy\",\"type\":\"text/html\",\"href\":"
			+ CatalogBooks.q(base + "/checkout/" + operation.id + "?mode=qr") + ",\"properties\":{\"expiresAt\":" + CatalogBooks.q(expires) + "}},"
			+ "{\"rel\":\"https://readino.com/opds/rel/purchase-status\",\"type\":\"" + STATUS_TYPE + "\",\"href\":"
			+ CatalogBooks.q(base + "/purchase-status/" + operation.id) + ",\"properties\":{\"" + CREDENTIAL + "\":" + CatalogBooks.q(operation.credential) + "}}]}");
	}

	private static void checkout(HttpExchange exchange) throws IOException {
		final CatalogPurchases.Operation operation = CatalogPurchases.operation(exchange.getRequestURI().getPath().substring("/checkout/".length()));
		if (operation == null) {
			answer(exchange, 404, "text/html", "<html><body>Unknown checkout</body></html>");
			return;
		}
		operation.open(query(exchange.getRequestURI().getRawQuery()).get("mode"));
		answer(exchange, 200, "text/html", "<html><body>Checkout of " + operation.bookId + "</body></html>");
	}

	private static void purchaseStatus(HttpExchange exchange) throws IOException {
		final CatalogPurchases.Operation operation = CatalogPurchases.operation(exchange.getRequestURI().getPath().substring("/purchase-status/".length()));
		if (operation == null || !operation.credential.equals(exchange.getRequestHeaders().getFirst("Readino-Purchase-Status"))) {
			answer(exchange, 404, "application/json", "{}");
			return;
		}
		final boolean paid = CatalogPurchases.isPaid(operation.bookId);
		operation.statusAnswers++;
		answer(exchange, 200, STATUS_TYPE, "{\"status\":" + CatalogBooks.q(paid ? "succeeded" : "pending")
			+ ",\"purchaseId\":" + CatalogBooks.q(operation.id) + ",\"checkout\":{\"state\":" + CatalogBooks.q(operation.state)
			+ ",\"mode\":" + CatalogBooks.q(operation.mode) + "},\"pollAfter\":1}");
	}
}
