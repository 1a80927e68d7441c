/*
 * Part of the local server stand-in (CatalogService): library loans. A file "<book>.copies" next to a
 * book, holding a number, makes the library lend that many copies of it. A reader is the user of the
 * bearer token of a catalog sign-in. While a copy is free, the book's publication carries a borrow
 * link, else a reserve link (reserved once the reader has placed a hold), with the availability:
 * the state and the date that the first loan ends. Borrowing takes a copy for LOAN_DAYS days and
 * answers the loan's publication, whose acquisition link serves the book file while the loan runs;
 * reserving records the hold and answers the publication as reserved.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class CatalogLoans {
	static final String BORROW = "http://opds-spec.org/acquisition/borrow";
	static final String RESERVE = "http://opds-spec.org/acquisition/reserve";
	static final long LOAN_DAYS = 14;

	private static final Map<String, Loan> LOANS = new ConcurrentHashMap<>();
	/** Holds, as "<book id> <user>". */
	private static final Set<String> HOLDS = ConcurrentHashMap.newKeySet();

	/** One copy of a book lent to a reader until a date. */
	static final class Loan {
		final String id = UUID.randomUUID().toString();
		final String bookId;
		final String user;
		final Instant until = Instant.now().plusSeconds(LOAN_DAYS * 24 * 3600);

		Loan(String bookId, String user) {
			this.bookId = bookId;
			this.user = user;
		}
	}

	private CatalogLoans() {
	}

	/** The number of copies that the library lends, or -1 when the book is not lent. */
	static int copies(CatalogBooks.Book book) {
		final java.io.File file = new java.io.File(book.file.getPath() + ".copies");
		try {
			return file.isFile() ? Integer.parseInt(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim()) : -1;
		} catch (IOException | NumberFormatException e) {
			return -1;
		}
	}

	/** The running loans of the book, the first to end first. */
	private static List<Loan> loans(String bookId) {
		final List<Loan> loans = new ArrayList<>();
		for (Loan loan : LOANS.values()) {
			if (loan.bookId.equals(bookId) && loan.until.isAfter(Instant.now())) {
				loans.add(loan);
			}
		}
		loans.sort((a, b) -> a.until.compareTo(b.until));
		return loans;
	}

	private static Loan loanOf(String bookId, String user) {
		for (Loan loan : loans(bookId)) {
			if (loan.user.equals(user)) {
				return loan;
			}
		}
		return null;
	}

	/** Adds the links of a lent book for the reader (null when signed out) to links; false when the book is not lent. */
	static boolean addLinks(CatalogBooks.Book book, String base, String user, List<String> links) {
		final int copies = copies(book);
		if (copies < 0) {
			return false;
		}
		final List<Loan> loans = loans(book.id);
		final Loan own = user != null ? loanOf(book.id, user) : null;
		if (own != null) {
			links.add("{\"rel\":\"http://opds-spec.org/acquisition\",\"href\":" + CatalogBooks.q(base + "/loans/file/" + own.id)
				+ ",\"type\":" + CatalogBooks.q(book.type) + ",\"properties\":" + availability("available", own.until) + "}");
		} else if (loans.size() < copies) {
			links.add("{\"rel\":\"" + BORROW + "\",\"href\":" + CatalogBooks.q(base + "/loans/borrow/" + book.id)
				+ ",\"type\":\"application/opds-publication+json\",\"properties\":" + availability("available", null) + "}");
		} else {
			final boolean held = user != null && HOLDS.contains(book.id + " " + user);
			links.add("{\"rel\":\"" + RESERVE + "\",\"href\":" + CatalogBooks.q(base + "/loans/reserve/" + book.id)
				+ ",\"type\":\"application/opds-publication+json\",\"properties\":"
				+ availability(held ? "reserved" : "unavailable", loans.isEmpty() ? null : loans.get(0).until) + "}");
		}
		return true;
	}

	private static String availability(String state, Instant until) {
		return "{\"availability\":{\"state\":" + CatalogBooks.q(state) + (until != null ? ",\"until\":" + CatalogBooks.q(until.toString()) : "") + "}}";
	}

	/** /loans/borrow/<book>, /loans/reserve/<book> (a signed-in reader's requests) and /loans/file/<loan>. */
	static void serve(LocalServer server, HttpExchange exchange, String user) throws IOException {
		final String[] path = exchange.getRequestURI().getPath().substring("/loans/".length()).split("/", 2);
		if (path.length < 2) {
			CatalogService.answer(exchange, 404, "application/json", "{}");
			return;
		}
		if (path[0].equals("file")) {
			final Loan loan = LOANS.get(path[1]);
			if (loan == null || !loan.until.isAfter(Instant.now())) {
				CatalogService.answer(exchange, 403, "text/plain", "no such loan");
				return;
			}
			final CatalogBooks.Book book = CatalogBooks.find(server.dataFolder, loan.bookId);
			final byte[] bytes = Files.readAllBytes(book.file.toPath());
			exchange.getResponseHeaders().set("Content-Type", book.type);
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
			return;
		}
		final CatalogBooks.Book book = CatalogBooks.find(server.dataFolder, path[1]);
		if (book == null || copies(book) < 0 || !(path[0].equals("borrow") || path[0].equals("reserve"))) {
			CatalogService.answer(exchange, 404, "application/json", "{}");
			return;
		}
		if (user == null) {
			CatalogService.answer(exchange, 401, "application/json", "{\"error\":\"sign in to borrow\"}");
			return;
		}
		synchronized (LOANS) {
			if (loanOf(book.id, user) == null) {
				if (path[0].equals("reserve")) {
					HOLDS.add(book.id + " " + user);
				} else if (loans(book.id).size() < copies(book)) {
					HOLDS.remove(book.id + " " + user);
					final Loan loan = new Loan(book.id, user);
					LOANS.put(loan.id, loan);
				} else {
					CatalogService.answer(exchange, 409, "application/json", "{\"error\":\"no copy is free\"}");
					return;
				}
			}
		}
		CatalogService.answer(exchange, 200, "application/opds-publication+json",
				CatalogBooks.publication(book, CatalogService.base(exchange), false, user));
	}
}
