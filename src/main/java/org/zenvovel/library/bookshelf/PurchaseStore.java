/*
 * Keeps a persisted list of book purchase operations and one operation selected for same-device
 * checkout. Each operation records its status polling, checkout progress and whether it is tied to
 * an account or is anonymous. A single shared instance loads everything from a Keychain as one
 * JSON document when it is built. Mutating methods change the in-memory list and then rewrite the
 * whole document through save, and lookups return copies of stored rows. Operations are matched by
 * account (authentication document id plus user id) with a purchase key taken from ISBN or
 * canonical URL, or, when anonymous, by catalog root URL plus that key.
 */
package org.zenvovel.library.bookshelf;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.zenvovel.text.keychain.Keychain;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Synchronized instance methods guard operations and sameDevicePurchase, while the static helpers
 * work only on their arguments and take no lock.
 */
final class PurchaseStore {
	/**
	 * Volatile so that a thread passing the unlocked null check in getInstance sees a fully
	 * constructed store.
	 */
	private static volatile PurchaseStore instance;

	private final Keychain keychain;
	/**
	 * Raw list of PurchaseOperation in insertion order, with new rows appended at the end;
	 * findByProduct and findSucceeded scan it backwards to reach the newest match first.
	 */
	private final List operations;
	/**
	 * Stored as its own copy in the JSON document next to the list, so replace has to refresh it
	 * when the row with the same id changes.
	 */
	private PurchaseOperation sameDevicePurchase;

	private PurchaseStore(Context context) {
        keychain = new Keychain(context,
                context.getPackageName() + ".readinoPurchaseOperations");
		// load also assigns sameDevicePurchase as a side effect, so it has to run after keychain
		// is set.
		operations = load();
	}

	static PurchaseStore getInstance(Context context) {
		if (instance == null) {
			synchronized (PurchaseStore.class) {
				if (instance == null) {
					// The application context keeps the long-lived singleton from holding a
					// shorter-lived context such as an Activity.
					instance = new PurchaseStore(context.getApplicationContext());
				}
			}
		}
		return instance;
	}

	/**
	 * The ISBN wins whenever it keeps at least one digit or X. For example, isbn "0-306-40615-x"
	 * gives "isbn:030640615X", while a null isbn with canonicalUrl "  /books/7 " gives
	 * "url:/books/7". With no usable ISBN and a null URL the key is "url:".
	 */
	static String purchaseKey(String isbn, String canonicalUrl) {
		String normalizedIsbn = normalizeIsbn(isbn);
		if (!normalizedIsbn.isEmpty()) {
			return "isbn:" + normalizedIsbn;
		}
		return "url:" + (canonicalUrl != null ? canonicalUrl.trim() : "");
	}

	// An operation blocks a new purchase if it has succeeded or is already being processed/paid.
	static boolean hasBlockingOperation(Iterable operations, AccountKey accountKey, String catalogRootUrl, String purchaseKey) {
		for (Object element : operations) {
			PurchaseOperation operation = (PurchaseOperation) element;
			// With no account only anonymous rows from the same catalog root count; with an
			// account only that account's non-anonymous rows count.
			boolean sameProduct = accountKey == null ? matchesAnonymous(operation, catalogRootUrl, purchaseKey)
				: accountKey.matches(operation) && purchaseKey.equals(operation.key);
			if (!sameProduct) {
				continue;
			}
			// && binds tighter than ||, so this reads as succeeded, or in progress and either
			// processing or payment started. A pending row whose checkout never reached payment
			// does not block.
			if (operation.status == OperationStatus.succeeded
					|| operation.status.isInProgress()
						&& (operation.status == OperationStatus.processing
					|| operation.checkoutState == CheckoutState.payment_started)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Uppercases each character and keeps only digits and X, so "0-306-40615-x" becomes
	 * "030640615X" and null becomes "".
	 */
	static String normalizeIsbn(String isbn) {
		if (isbn == null) {
			return "";
		}
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < isbn.length(); ++i) {
			char c = Character.toUpperCase(isbn.charAt(i));
			if (c >= '0' && c <= '9' || c == 'X') {
				result.append(c);
			}
		}
		return result.toString();
	}

	/**
	 * A null account gives a null key, which hasBlockingOperation treats as the anonymous case.
	 */
	static AccountKey accountKeyOf(StringPair account) {
		return account != null ? new AccountKey(account.first, account.second) : null;
	}

	private static boolean matchesAnonymous(
		PurchaseOperation operation, String catalogRootUrl, String purchaseKey
	) {
		return operation.anonymousOrigin
			&& equalsNonEmpty(operation.catalogRootUrl, catalogRootUrl)
			&& purchaseKey.equals(operation.key);
	}

	/**
	 * An empty or null stored catalog root never matches, so such anonymous rows cannot be found
	 * by any catalog-based lookup.
	 */
	private static boolean equalsNonEmpty(String left, String right) {
		return left != null && !left.isEmpty() && left.equals(right);
	}

	/**
	 * A null canonicalUrl matches any URL, but a null account key always fails.
	 */
	static boolean matchesAccountAndUrl(
		PurchaseOperation operation, AccountKey accountKey, String canonicalUrl
	) {
		return accountKey != null
			&& accountKey.matches(operation)
			&& (canonicalUrl == null || canonicalUrl.equals(operation.canonicalUrl));
	}

	/**
	 * If the root JSON cannot be parsed, the result is an empty list. A damaged array entry is
	 * skipped on its own, and a damaged selection leaves sameDevicePurchase null without losing
	 * the list.
	 */
	private List load() {
		ArrayList result = new ArrayList();
		String json = keychain.get("operations");
		if (TextUtils.isEmpty(json)) {
			return result;
		}
		try {
			JSONObject root = new JSONObject(json);
			JSONObject selected = root.optJSONObject("sameDevicePurchase");
			if (selected != null) {
				try {
					sameDevicePurchase = PurchaseOperation.fromJson(selected);
				} catch (JSONException ignored) {
				}
			}
			JSONArray array = root.optJSONArray("operations");
			if (array == null) {
				return result;
			}
			for (int i = 0; i < array.length(); i++) {
				try {
					result.add(PurchaseOperation.fromJson(array.getJSONObject(i)));
				} catch (JSONException ignored) {
					// Skip damaged rows.
                }
				}
		} catch (JSONException ignored) {
			// Start with clean state when damaged.
        }
		return result;
	}

	/**
	 * Rewrites the full state each time. If building the JSON throws, the write is dropped and the
	 * previously stored document stays while memory keeps the new state.
	 */
	private void save() {
		try {
			JSONArray array = new JSONArray();
			for (Object operation : operations) {
				array.put(PurchaseOperation.toJson((PurchaseOperation) operation));
			}
			// The version field is written here but load never reads it.
			JSONObject root = new JSONObject()
				.put("version", 6)
					.put("sameDevicePurchase", sameDevicePurchase != null
						? PurchaseOperation.toJson(sameDevicePurchase) : JSONObject.NULL)
						.put("operations", array);
			keychain.put("operations", root.toString());
		} catch (JSONException ignored) {
        }
	}

	/**
	 * Drops only failed, cancelled and expired rows; succeeded and in-progress rows stay.
	 */
	synchronized void clear() {
		if (operations.removeIf(element -> isFinishedWithoutSuccess((PurchaseOperation) element))) {
			save();
		}
	}

		/**
		 * Clears only when the id matches, so a caller holding an older id cannot clear a newer
		 * selection.
		 */
		synchronized void clearSameDevicePurchase(String operationId) {
			if (sameDevicePurchase != null && sameDevicePurchase.id.equals(operationId)) {
				sameDevicePurchase = null;
				save();
			}
		}

	/**
	 * Finds the anonymous row with this id, then flags every anonymous row sharing its catalog
	 * root and key, including itself. Returns true once that row is found even if every flag was
	 * already set, and false for an unknown or account-bound id.
	 */
	synchronized boolean dismissAuthenticationPrompts(String operationId) {
		PurchaseOperation selected = null;
		for (Object element : operations) {
			PurchaseOperation operation = (PurchaseOperation) element;
			if (operation.id.equals(operationId) && operation.anonymousOrigin) {
				selected = operation;
				break;
			}
		}
		if (selected == null) {
			return false;
		}
		boolean changed = false;
		for (Object element : operations) {
			PurchaseOperation operation = (PurchaseOperation) element;
			if (!matchesAnonymous(operation, selected.catalogRootUrl, selected.key)) {
				continue;
			}
			if (!operation.authenticationPromptDismissed) {
				operation.authenticationPromptDismissed = true;
				changed = true;
			}
		}
		if (changed) {
			save();
		}
		return true;
	}

	/**
	 * Predicate used by removeById's removeIf.
	 */
	static boolean hasId(String operationId, PurchaseOperation operation) {
		return operation.id.equals(operationId);
	}

	/**
	 * Expects a non-null accountKey; callers check isComplete first.
	 */
	static boolean matchesAccountAndKey(
		AccountKey accountKey, String purchaseKey,
		PurchaseOperation operation
	) {
		return accountKey.matches(operation) && purchaseKey.equals(operation.key);
	}

	static boolean isFinishedWithoutSuccess(PurchaseOperation operation) {
		return operation.status.isFinal()
			&& operation.status != OperationStatus.succeeded;
	}

	/**
	 * The first argument supplies the catalog root and key, and the second is the row being
	 * tested.
	 */
	static boolean matchesProduct(PurchaseOperation after, PurchaseOperation operation) {
		return matchesAnonymous(operation, after.catalogRootUrl, after.key);
	}

	/**
	 * An empty or null id returns null without scanning.
	 */
	synchronized PurchaseOperation findById(String operationId) {
		if (TextUtils.isEmpty(operationId)) {
			return null;
		}
		for (Object element : operations) {
			PurchaseOperation operation = (PurchaseOperation) element;
			if (operation.id.equals(operationId)) {
				return operation.copy();
			}
		}
		return null;
	}

	// Prefers the latest in-progress operation, then the latest succeeded one.
	synchronized PurchaseOperation findByProduct(String catalogRootUrl, String purchaseId) {
		PurchaseOperation succeeded = null;
		for (int i = operations.size() - 1; i >= 0; --i) {
			PurchaseOperation operation = (PurchaseOperation) operations.get(i);
			if (!operation.anonymousOrigin
				|| !equalsNonEmpty(operation.catalogRootUrl, catalogRootUrl)) {
				continue;
			}
			// Compares against the last path segment of canonicalUrl, not the purchaseId field, so
			// a URL path ending in "/books/42" matches purchaseId "42".
			if (purchaseId.equals(Uri.parse(operation.canonicalUrl).getLastPathSegment())) {
				if (operation.status.isInProgress()) {
					return operation.copy();
				}
				// The backward scan keeps the first succeeded row it meets, which is the newest,
				// but an in-progress row found later in the scan still wins.
				if (succeeded == null && operation.status == OperationStatus.succeeded) {
					succeeded = operation;
				}
			}
		}
		return succeeded != null ? succeeded.copy() : null;
	}

	/**
	 * Looks only at anonymous rows in the given catalog.
	 */
	synchronized boolean hasActiveProduct(String catalogRootUrl, String purchaseKey) {
		for (Object element : operations) {
			PurchaseOperation operation = (PurchaseOperation) element;
			if (matchesAnonymous(operation, catalogRootUrl, purchaseKey) && operation.status.isInProgress()) {
				return true;
			}
		}
		return false;
	}

	synchronized boolean hasSucceeded(String catalogRootUrl, String purchaseKey) {
		return findSucceeded(catalogRootUrl, purchaseKey) != null;
	}

	/**
	 * Runs the shared static check under this store's lock.
	 */
	synchronized boolean hasLiveOperation(AccountKey accountKey, String catalogRootUrl, String purchaseKey) {
		return hasBlockingOperation(operations, accountKey, catalogRootUrl, purchaseKey);
	}

	/**
	 * A null or incomplete key returns false without scanning.
	 */
	synchronized boolean hasSucceededForAccount(AccountKey accountKey, String purchaseKey) {
		if (accountKey == null || !accountKey.isComplete()) {
			return false;
		}
		for (Object element : operations) {
			PurchaseOperation operation = (PurchaseOperation) element;
			if (accountKey.matches(operation) && purchaseKey.equals(operation.key)
				&& operation.status == OperationStatus.succeeded) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns a snapshot of copies, so later changes to the store do not show up in it.
	 */
	synchronized List getAll() {
		ArrayList result = new ArrayList(operations.size());
		for (Object operation : operations) {
			result.add(((PurchaseOperation) operation).copy());
		}
		return result;
	}

	/**
	 * Scanning from the end returns the newest succeeded anonymous row for this catalog and key.
	 */
	synchronized PurchaseOperation findSucceeded(String catalogRootUrl, String purchaseKey) {
		for (int i = operations.size() - 1; i >= 0; --i) {
			PurchaseOperation operation = (PurchaseOperation) operations.get(i);
			if (matchesAnonymous(operation, catalogRootUrl, purchaseKey) && operation.status == OperationStatus.succeeded) {
				return operation.copy();
			}
		}
		return null;
	}

	/**
	 * Same account guard as hasSucceededForAccount, but it looks for pending or processing rows.
	 */
	synchronized boolean hasActivePurchaseForAccount(AccountKey accountKey, String purchaseKey) {
		if (accountKey == null || !accountKey.isComplete()) {
			return false;
		}
		for (Object element : operations) {
			PurchaseOperation operation = (PurchaseOperation) element;
			if (accountKey.matches(operation) && purchaseKey.equals(operation.key) && operation.status.isInProgress()) {
				return true;
			}
		}
		return false;
	}

	synchronized PurchaseOperation getSameDevicePurchase() {
		return sameDevicePurchase != null ? sameDevicePurchase.copy() : null;
	}

	/**
	 * findById already returns a copy, which becomes the selection. An unknown id or an anonymous
	 * row clears the selection, and the state is saved either way.
	 */
	synchronized void selectSameDevicePurchase(String operationId) {
		PurchaseOperation selected = findById(operationId);
		sameDevicePurchase = selected != null && !selected.anonymousOrigin ? selected : null;
		save();
	}

	/**
	 * The copy with nextPollAt set to 0 goes through upsert, which replaces the list row with the
	 * same id.
	 */
	synchronized void resetSameDeviceNextPoll() {
		if (sameDevicePurchase == null) {
			return;
		}
		PurchaseOperation updated = sameDevicePurchase.copy();
		updated.nextPollAt = 0;
		upsert(updated);
	}

	/**
	 * Unlike upsert, this never adds a row and does no field checks. It returns false when no row
	 * has this id, and refreshes the selection when its id matches.
	 */
	synchronized boolean replace(PurchaseOperation operation) {
		if (operation == null) {
			return false;
		}
		for (int i = 0; i < operations.size(); ++i) {
			if (((PurchaseOperation) operations.get(i)).id.equals(operation.id)) {
				operations.set(i, operation.copy());
				if (sameDevicePurchase != null && sameDevicePurchase.id.equals(operation.id)) {
					sameDevicePurchase = operation.copy();
				}
				save();
				return true;
			}
		}
		return false;
	}

	/**
	 * Uses isSamePurchaseAs, so anonymous rows match only by id and account rows match by account
	 * plus key.
	 */
	synchronized List findMatching(PurchaseOperation after) {
		ArrayList result = new ArrayList();
		for (Object element : operations) {
			PurchaseOperation operation = (PurchaseOperation) element;
			if (after.isSamePurchaseAs(operation)) {
				result.add(operation.copy());
			}
		}
		return result;
	}

	/**
	 * Rejects rows without a status URL, credential or key. Each stored row is tested first for
	 * the same id, which replaces it, then for the same account with the same status URL and
	 * credential, which returns the stored row unchanged. Because both tests run per row in list
	 * order, an earlier row with the same endpoint wins over a later row with the same id.
	 * Otherwise the row is appended.
	 */
	synchronized PurchaseOperation upsert(PurchaseOperation operation) {
		if (operation == null
			|| TextUtils.isEmpty(operation.statusUrl)
			|| TextUtils.isEmpty(operation.statusCredential)
			|| TextUtils.isEmpty(operation.key)) {
			return null;
		}
		for (int i = 0; i < operations.size(); ++i) {
			PurchaseOperation current = (PurchaseOperation) operations.get(i);
			if (current.id.equals(operation.id)) {
				operations.set(i, operation.copy());
				save();
				return operation.copy();
			}
			boolean sameAccount = current.authenticationDocumentId.equals(operation.authenticationDocumentId)
				&& current.userId.equals(operation.userId);
			if (sameAccount && current.statusUrl.equals(operation.statusUrl) && current.statusCredential.equals(operation.statusCredential)) {
				return current.copy();
			}
		}
		operations.add(operation.copy());
		save();
		return operation.copy();
	}

	/**
	 * Removes every anonymous row sharing this one's catalog root and key, not just the row with
	 * this id.
	 */
	synchronized boolean removeAnonymous(PurchaseOperation operation) {
		if (operation == null || !operation.anonymousOrigin) {
			return false;
		}
		boolean changed = operations.removeIf(element -> matchesProduct(operation, (PurchaseOperation) element));
		if (changed) {
			save();
		}
		return changed;
	}

	// Marks the same-device purchase as succeeded and drops all operations for the same purchase.
	synchronized boolean completePurchase(PurchaseOperation operation) {
		// isSamePurchaseAs returns false for a null selection. The new status reaches storage at
		// the next save, which here runs only if a row was removed.
		if (operation.isSamePurchaseAs(sameDevicePurchase)) {
			sameDevicePurchase.status = OperationStatus.succeeded;
		}
		boolean changed = operations.removeIf(element -> operation.isSamePurchaseAs((PurchaseOperation) element));
		if (changed) {
			save();
		}
		return changed;
	}

	/**
	 * Removes every row of that account with this key, whatever its status.
	 */
	synchronized boolean removeForAccount(AccountKey accountKey, String purchaseKey) {
		if (accountKey == null || !accountKey.isComplete()) {
			return false;
		}
		boolean changed = operations.removeIf(
			element -> matchesAccountAndKey(accountKey, purchaseKey, (PurchaseOperation) element)
		);
		if (changed) {
			save();
		}
		return changed;
	}

	synchronized void removeById(final String operationId) {
		if (operations.removeIf(element -> hasId(operationId, (PurchaseOperation) element))) {
			save();
		}
	}

	/**
	 * Identifies a signed-in user by authentication document id and user id; anonymous rows never
	 * match it.
	 */
	static final class AccountKey {
		final String authenticationDocumentId;
		final String userId;

		AccountKey(String authenticationDocumentId, String userId) {
			this.authenticationDocumentId = authenticationDocumentId;
			this.userId = userId;
		}

		boolean isComplete() {
			return !TextUtils.isEmpty(authenticationDocumentId) && !TextUtils.isEmpty(userId);
		}

		boolean matches(PurchaseOperation operation) {
			return operation != null
				&& !operation.anonymousOrigin
				&& authenticationDocumentId.equals(operation.authenticationDocumentId)
				&& userId.equals(operation.userId);
		}
	}

	/**
	 * The id, origin, account fields, key and status endpoint are fixed at creation, while status,
	 * checkout and polling fields change over time and are saved with the rest.
	 */
	static final class PurchaseOperation {
		final String id;
		final boolean anonymousOrigin;
		final String authenticationDocumentId;
		final String userId;
		/**
		 * Computed in the constructor by purchaseKey from isbn and canonicalUrl, never read from
		 * JSON.
		 */
		final String key;
		final String isbn;
		String canonicalUrl;
		final String catalogRootUrl;
		final String statusUrl;
		final String statusCredential;
		OperationStatus status;
		String purchaseId;
		CheckoutMode checkoutMode;
		CheckoutState checkoutState;
		boolean authenticationRequired;
		String purchaserHint;
		String authenticationUrl;
		boolean authenticationPromptDismissed;
		long lastSuccessfulStatusAt;
		/**
		 * Milliseconds since the epoch; new rows start at creation time, so they are due for
		 * polling right away.
		 */
		long nextPollAt;

		/**
		 * Builds an account-bound row with a fresh random id, status pending, checkout not opened
		 * and no successful status yet.
		 */
		PurchaseOperation(
			AccountKey accountKey, String isbn, String canonicalUrl,
			String catalogRootUrl, String statusUrl, String statusCredential
		) {
			this(
				UUID.randomUUID().toString(), false, accountKey.authenticationDocumentId,
				accountKey.userId, normalizeIsbn(isbn), canonicalUrl, catalogRootUrl,
				statusUrl, statusCredential, OperationStatus.pending, "",
				CheckoutMode.none, CheckoutState.not_opened, false, "", "", false,
				0, System.currentTimeMillis()
			);
		}

		static JSONObject toJson(PurchaseOperation operation) throws JSONException {
			return operation.buildJson();
		}

		/**
		 * Required fields read with getString throw JSONException when missing, which load catches
		 * to skip that row.
		 */
		static PurchaseOperation fromJson(JSONObject result) throws JSONException {
			return PurchaseOperation.parseFields(result);
		}

		/**
		 * Same defaults as the account constructor, but anonymous with empty account ids.
		 */
		static PurchaseOperation createAnonymous(
			String isbn, String canonicalUrl, String catalogRootUrl,
			String statusUrl, String statusCredential
		) {
			return new PurchaseOperation(
				UUID.randomUUID().toString(), true, "", "", normalizeIsbn(isbn),
				canonicalUrl, catalogRootUrl, statusUrl, statusCredential,
				OperationStatus.pending, "", CheckoutMode.none,
				CheckoutState.not_opened, false, "", "", false, 0,
				System.currentTimeMillis()
			);
		}

		/**
		 * Optional fields fall back to defaults: status pending, checkout state not_opened and
		 * timestamps 0.
		 */
		private static PurchaseOperation parseFields(JSONObject result) throws JSONException {
			return new PurchaseOperation(
				result.getString("id"), result.optBoolean("anonymousOrigin", false),
				result.getString("authenticationDocumentId"), result.getString("userId"),
				result.optString("isbn", ""), result.getString("canonicalUrl"),
				result.getString("catalogRootUrl"), result.getString("statusUrl"),
				result.getString("statusCredential"),
				OperationStatus.parse(result.optString("status", "pending")),
				result.optString("purchaseId", ""), CheckoutMode.parse(result.optString("checkoutMode", "")),
				CheckoutState.parse(result.optString("checkoutState", "not_opened")),
				result.optBoolean("authenticationRequired", false),
				result.optString("purchaserHint", ""), result.optString("authenticationUrl", ""),
				result.optBoolean("authenticationPromptDismissed", false),
				result.optLong("lastSuccessfulStatusAt", 0),
				result.optLong("nextPollAt", 0)
			);
		}

		/**
		 * checkoutMode none is written as JSON null. It reads back as none because parse falls
		 * back to none for any value that is not a constant name.
		 */
		private JSONObject buildJson() throws JSONException {
			JSONObject result = new JSONObject();
			result.put("id", id);
			result.put("anonymousOrigin", anonymousOrigin);
			result.put("authenticationDocumentId", authenticationDocumentId);
			result.put("userId", userId);
			result.put("isbn", isbn);
			result.put("canonicalUrl", canonicalUrl);
			result.put("catalogRootUrl", catalogRootUrl);
			result.put("statusUrl", statusUrl);
			result.put("statusCredential", statusCredential);
			result.put("status", status.name());
			result.put("purchaseId", purchaseId);
			result.put("checkoutMode", checkoutMode == CheckoutMode.none
				? JSONObject.NULL : checkoutMode.name());
			result.put("checkoutState", checkoutState.name());
			result.put("authenticationRequired", authenticationRequired);
			result.put("purchaserHint", purchaserHint);
			result.put("authenticationUrl", authenticationUrl);
			result.put("authenticationPromptDismissed", authenticationPromptDismissed);
			result.put("lastSuccessfulStatusAt", lastSuccessfulStatusAt);
			result.put("nextPollAt", nextPollAt);
			return result;
		}

		/**
		 * Goes through the private constructor, which recomputes key from isbn and canonicalUrl.
		 * If canonicalUrl was changed and isbn is empty, the copy's key follows the new URL.
		 */
		PurchaseOperation copy() {
			return new PurchaseOperation(
				id, anonymousOrigin, authenticationDocumentId, userId, isbn, canonicalUrl,
				catalogRootUrl, statusUrl, statusCredential, status, purchaseId,
				checkoutMode, checkoutState, authenticationRequired, purchaserHint,
				authenticationUrl, authenticationPromptDismissed, lastSuccessfulStatusAt,
				nextPollAt
			);
		}

		/**
		 * An anonymous row with id "a1" gives "anonymous\na1"; an account row gives its document
		 * id, user id and key joined by newlines.
		 */
		String identityKey() {
			return anonymousOrigin
				? "anonymous\n" + id
				: authenticationDocumentId + "\n" + userId + "\n" + key;
		}

			/**
			 * If either side is anonymous, only identical ids match. Otherwise account and key
			 * must all be equal, so two account rows with different ids can still be the same
			 * purchase.
			 */
			boolean isSamePurchaseAs(PurchaseOperation other) {
				if (other == null) {
					return false;
				}
				if (anonymousOrigin || other.anonymousOrigin) {
					return id.equals(other.id);
				}
				return authenticationDocumentId.equals(other.authenticationDocumentId)
					&& userId.equals(other.userId)
					&& this.key.equals(other.key);
			}

			private PurchaseOperation(
				String id, boolean anonymousOrigin, String authenticationDocumentId,
				String userId, String isbn, String canonicalUrl, String catalogRootUrl,
				String statusUrl, String statusCredential, OperationStatus status,
				String purchaseId, CheckoutMode checkoutMode,
				CheckoutState checkoutState, boolean authenticationRequired,
				String purchaserHint, String authenticationUrl,
				boolean authenticationPromptDismissed, long lastSuccessfulStatusAt,
				long nextPollAt
			) {
				this.id = id;
				this.anonymousOrigin = anonymousOrigin;
				this.authenticationDocumentId = authenticationDocumentId;
				this.userId = userId;
				this.key = purchaseKey(isbn, canonicalUrl);
				this.isbn = isbn;
				this.canonicalUrl = canonicalUrl;
				this.catalogRootUrl = catalogRootUrl;
				this.statusUrl = statusUrl;
				this.statusCredential = statusCredential;
				this.status = status;
				this.purchaseId = purchaseId;
				this.checkoutMode = checkoutMode;
				this.checkoutState = checkoutState;
				this.authenticationRequired = authenticationRequired;
				this.purchaserHint = purchaserHint;
				this.authenticationUrl = authenticationUrl;
				this.authenticationPromptDismissed = authenticationPromptDismissed;
				this.lastSuccessfulStatusAt = lastSuccessfulStatusAt;
				this.nextPollAt = nextPollAt;
			}
		}

	enum CheckoutMode {
		none,
		same_device,
		qr;

		/**
		 * Compares exact, case-sensitive names; anything else, including null, gives none.
		 */
		static CheckoutMode parse(String value) {
			for (CheckoutMode mode : values()) {
				if (mode.name().equals(value)) {
					return mode;
				}
			}
			return none;
		}
	}

	enum CheckoutState {
		not_opened,
		opened,
		payment_started;

		/**
		 * Unknown or null values give not_opened.
		 */
		static CheckoutState parse(String value) {
			for (CheckoutState state : values()) {
				if (state.name().equals(value)) {
					return state;
				}
			}
			return not_opened;
		}
	}

	enum OperationStatus {
		pending,
		processing,
		succeeded,
		failed,
		cancelled,
		expired;

		/**
		 * Lowercases first, so "SUCCEEDED" parses as succeeded; null, empty or unknown values give
		 * pending.
		 */
		static OperationStatus parse(String value) {
			try {
				return OperationStatus.valueOf(value != null ? value.toLowerCase(Locale.ROOT) : "");
			} catch (IllegalArgumentException ignored) {
				return pending;
			}
		}

		/**
		 * Pending and processing are the only in-progress states, and they are exactly the states
		 * isFinal rejects, so each status is either in progress or final.
		 */
		boolean isInProgress() {
			return this == pending || this == processing;
		}

		boolean isFinal() {
			return this == succeeded || this == failed || this == cancelled || this == expired;
		}
	}
}
