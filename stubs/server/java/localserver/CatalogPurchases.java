/*
 * Part of the local server stand-in (CatalogService): book purchases. A checkout operation stays
 * unpaid ("pending") until a test's own call marks its book paid (markPaid); opening a checkout
 * page records the checkout's state and mode, as the shop's status reports them.
 */
package localserver;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class CatalogPurchases {
	private static final Set<String> PAID = ConcurrentHashMap.newKeySet();
	private static final Map<String, Operation> OPERATIONS = new ConcurrentHashMap<>();

	/** One checkout of a book. */
	static final class Operation {
		final String id = UUID.randomUUID().toString();
		final String credential = UUID.randomUUID().toString();
		final String bookId;
		volatile String state = "not_opened";
		volatile String mode;
		volatile int statusAnswers;

		Operation(String bookId) {
			this.bookId = bookId;
		}

		void open(String mode) {
			this.state = "opened";
			this.mode = "qr".equals(mode) ? "qr" : "same_device";
		}
	}

	private CatalogPurchases() {
	}

	/** Marks the book (its id: the file name without extension) paid, as the shop would after a payment. */
	public static void markPaid(String bookId) {
		PAID.add(bookId);
	}

	/** Forgets every payment and checkout. */
	public static void reset() {
		PAID.clear();
		OPERATIONS.clear();
	}

	/** How many times the shop answered the status of the book's checkouts. */
	public static int statusAnswers(String bookId) {
		int answers = 0;
		for (Operation operation : OPERATIONS.values()) {
			answers += operation.bookId.equals(bookId) ? operation.statusAnswers : 0;
		}
		return answers;
	}

	static boolean isPaid(String bookId) {
		return PAID.contains(bookId);
	}

	static Operation start(String bookId) {
		final Operation operation = new Operation(bookId);
		OPERATIONS.put(operation.id, operation);
		return operation;
	}

	static Operation operation(String id) {
		return OPERATIONS.get(id);
	}
}
