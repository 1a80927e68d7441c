/*
 * Polls a remote purchase-status endpoint for the purchase operations kept in PurchaseStore and
 * reports progress to one listener on the main thread. start() opens a ten-minute session and
 * schedules a tick on a three-thread scheduler. Each tick picks the due operations, allows at most
 * three operation ids in flight, and either requests their status or resolves the purchased book
 * entry in its catalog. The response handlers release the id through releaseAndWake, forget or a
 * retry helper, and these schedule the next tick. start() and stop() bump a generation counter so
 * that ticks scheduled for an earlier session exit without work.
 */
package org.zenvovel.library.bookshelf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.zenvovel.library.bookshelf.PurchaseStore.CheckoutMode;
import org.zenvovel.library.bookshelf.PurchaseStore.CheckoutState;
import org.zenvovel.library.bookshelf.PurchaseStore.OperationStatus;
import org.zenvovel.library.bookshelf.PurchaseStore.PurchaseOperation;
import org.zenvovel.nativelib.network.BookEntry;
import org.zenvovel.nativelib.network.Catalog;
import org.zenvovel.nativelib.network.ErrorResponse;
import org.zenvovel.nativelib.network.NetworkRequests;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The session fields, pendingTask and inFlightIds are guarded by the instance lock, while network
 * and catalog calls run outside it.
 */
final class PurchaseStatusPoller {
	/**
	 * Once this much time has passed since start(), ticks return without polling or rescheduling,
	 * so polling halts until start() sets a new deadline.
	 */
	private static final long SESSION_MILLIS = TimeUnit.MINUTES.toMillis(10);
	/**
	 * Applies only on the 404 path: an operation whose last good status is at least this old is
	 * dropped instead of retried.
	 */
	private static final long STALE_AFTER_MILLIS = TimeUnit.DAYS.toMillis(7);
	/**
	 * Base and cap for exponential retry backoff; see backoffMillis for the doubling.
	 */
	private static final long BASE_BACKOFF_MILLIS = TimeUnit.SECONDS.toMillis(5);
	private static final long MAX_BACKOFF_MILLIS = TimeUnit.MINUTES.toMillis(5);
	/**
	 * Upper bound on operation ids handled at once; it matches the scheduler's thread count.
	 */
	private static final int FREE_WORKERS = 3;

	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(3);
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Ids currently being polled or resolved; a tick skips them so one operation never has two
	 * requests running.
	 */
	private final Set<String> inFlightIds = new HashSet<>();
	/**
	 * Consecutive failure count per operation id, read by the backoff and cleared on a good status
	 * or in forget().
	 */
	private final Map<String, Integer> retryCounts = new ConcurrentHashMap<>();
	private final PurchaseStore store;

	private boolean active;
	private Object owner;
	private PurchaseListener listener;
	private String catalogKey = "";
	/**
	 * Incremented by start() and stop(); each scheduled tick carries the value it saw and exits
	 * when the value has moved on.
	 */
	private long generation;
	private long sessionDeadline;
	/**
	 * The single queued tick, replaced whenever a new tick is scheduled.
	 */
	private ScheduledFuture pendingTask;

	private static volatile PurchaseStatusPoller instance;

	private PurchaseStatusPoller(Context context) {
		store = PurchaseStore.getInstance(context);
	}

	/**
	 * Double-checked locking on the volatile field gives one instance per process; the application
	 * context is stored so the singleton holds no short-lived context.
	 */
	static PurchaseStatusPoller getInstance(Context context) {
		if (instance == null) {
			synchronized (PurchaseStatusPoller.class) {
				if (instance == null) {
					instance = new PurchaseStatusPoller(context.getApplicationContext());
				}
			}
		}
		return instance;
	}

	/**
	 * Takes over from any previous owner without calling stop(); bumping the generation
	 * invalidates ticks queued for the earlier session, and the first tick runs at once.
	 */
	synchronized void start(Object owner, String catalogRootUrl, PurchaseListener listener) {
		this.active = true;
		this.owner = owner;
		this.listener = listener;
		this.catalogKey = catalogRootUrl != null ? catalogRootUrl : "";
		sessionDeadline = System.currentTimeMillis() + SESSION_MILLIS;
		generation++;
		scheduleTick(0);
	}

	/**
	 * Only the current owner may stop, so an owner already replaced by a later start() cannot end
	 * the newer session.
	 */
	synchronized void stop(Object owner) {
		if (this.owner != owner) {
			return;
		}
		active = false;
		this.owner = null;
		listener = null;
		catalogKey = "";
		generation++;
		// cancel(false) does not interrupt a running tick; that tick sees active false or a
		// changed generation at its next check and stops.
		if (pendingTask != null) {
			pendingTask.cancel(false);
			pendingTask = null;
		}
	}

	/**
	 * Moves the store's poll times forward, then asks for an immediate tick so the reset takes
	 * effect without waiting for the queued delay.
	 */
	synchronized void refreshNow() {
		store.resetSameDeviceNextPoll();
		if (active) {
			scheduleTick(0);
		}
	}

	private synchronized void scheduleTick(long delay) {
		if (!active) {
			return;
		}
		// Cancelling first keeps at most one tick queued; a request for an earlier tick replaces a
		// later one.
		if (pendingTask != null) {
			pendingTask.cancel(false);
		}
		final long expectedGeneration = generation;
		// Negative delays, such as a poll time already in the past, are clamped to zero.
		pendingTask = scheduler.schedule(() -> onScheduledTick(expectedGeneration), Math.max(0, delay), TimeUnit.MILLISECONDS);
	}

	private void onScheduledTick(long expectedGeneration) {
		pollDueEntries(expectedGeneration);
	}

	private void pollDueEntries(long expectedGeneration) {
		final long now = System.currentTimeMillis();
		final String snapshotKey;
		final boolean expired;
		// Session state is copied under the lock so the catalog and store work below runs without
		// holding it.
		synchronized (this) {
			pendingTask = null;
			if (!active || expectedGeneration != generation) {
				return;
			}
			expired = now >= sessionDeadline;
			snapshotKey = catalogKey;
		}
		// An expired session neither polls nor schedules another tick.
		if (expired) {
			return;
		}
		store.clear();
		final List<PurchaseOperation> all = store.getAll();
		// putIfAbsent keeps the first succeeded operation per identity key in getAll() order as
		// the book's representative.
		final Map<String, PurchaseOperation> successByBook = new HashMap<>();
		for (PurchaseOperation operation : all) {
			if (operation.status == OperationStatus.succeeded) {
				successByBook.putIfAbsent(operation.identityKey(), operation);
			}
		}
		final List<PurchaseOperation> dueEntries = new ArrayList<>();
		final Map<String, StringPair> catalogs = new HashMap<>();
		long nextDueMillis = Long.MAX_VALUE;
		for (PurchaseOperation operation : all) {
			PurchaseOperation representative = successByBook.get(operation.identityKey());
			// If a book has a succeeded representative, only that operation passes and its
			// siblings are skipped; otherwise only in-progress operations pass.
			if (representative != null ? !operation.id.equals(representative.id) : !operation.status.isInProgress()) {
				continue;
			}
			// Signed-in operations count only while the catalog's current sign-in matches the one
			// recorded; the map caches each catalog's identity for this tick, including a null
			// result, which is why containsKey is used rather than a null check.
			if (!operation.anonymousOrigin) {
				StringPair identity = catalogs.get(operation.catalogRootUrl);
				if (!catalogs.containsKey(operation.catalogRootUrl)) {
					identity = loadCatalogIdentity(operation.catalogRootUrl);
					catalogs.put(operation.catalogRootUrl, identity);
				}
				if (identity == null || !operation.authenticationDocumentId.equals(identity.first)
						|| !operation.userId.equals(identity.second)) {
					continue;
				}
			}
			// Operations not yet due only feed the wake time for the next tick.
			if (operation.nextPollAt <= now) {
				dueEntries.add(operation);
			} else {
				nextDueMillis = Math.min(nextDueMillis, operation.nextPollAt);
			}
		}
		// entries for the currently shown key first, then the earliest due, then by id
		dueEntries.sort(
				Comparator
						.comparing((PurchaseOperation operation) -> !operation.key.equals(snapshotKey))
						.thenComparingLong(operation -> operation.nextPollAt)
						.thenComparing(operation -> operation.id));
		// Slots are computed once; ids still in flight from earlier ticks reduce them, so with two
		// busy only one new operation starts.
		int slots;
		synchronized (this) {
			slots = FREE_WORKERS - inFlightIds.size();
		}
		for (PurchaseOperation operation : dueEntries) {
			if (slots <= 0) {
				break;
			}
			synchronized (this) {
				// An id already in flight is skipped without using a slot.
				if (!inFlightIds.add(operation.id)) {
					continue;
				}
			}
			slots--;
			// A succeeded operation is announced again and then sent to entry resolution instead
			// of being polled.
			if (operation.status == OperationStatus.succeeded) {
				notifyStatus(operation);
				notifyStatusChanged(operation.key, operation.status);
				if (operation.anonymousOrigin) {
					afterPurchase(operation);
				} else {
					resolveEntry(operation, false);
				}
			} else if (operation.status.isInProgress()) {
				pollPurchaseStatus(operation);
			}
		}
		// When all slots are busy the tick is not rescheduled here, because each in-flight
		// operation schedules one when it releases its id. Example: next due 10 s ahead gives
		// 10000 ms; a due time already past gives the 250 ms floor; nothing pending waits 30 s.
		synchronized (this) {
			if (active && expectedGeneration == generation && inFlightIds.size() < FREE_WORKERS) {
				long next = nextDueMillis != Long.MAX_VALUE
						? Math.max(250L, nextDueMillis - System.currentTimeMillis())
						: TimeUnit.SECONDS.toMillis(30);
				scheduleTick(Math.min(next, TimeUnit.SECONDS.toMillis(30)));
			}
		}
	}

	/**
	 * Signed-in operations are polled through their catalog after confirming that the same user is
	 * still signed in; anonymous ones go straight to the network.
	 */
	private void pollPurchaseStatus(PurchaseOperation operation) {
		if (operation.anonymousOrigin) {
			fetchStatusDirect(operation);
			return;
		}
		final Catalog catalog;
		try {
			catalog = Catalog.create(operation.catalogRootUrl);
			final StringPair identity = StringPair.fromPair(catalog.getAuthenticationIdentity());
			if (identity == null || !operation.authenticationDocumentId.equals(identity.first)
					|| !operation.userId.equals(identity.second)) {
				// On a sign-in mismatch the catalog is closed, and the id is released to be
				// checked again in about a minute without counting a retry.
				catalog.close();
				releaseAndWake(operation.id, TimeUnit.MINUTES.toMillis(1));
				return;
			}
		} catch (RuntimeException error) {
			// A failure to open the catalog or read its identity counts as a retry with backoff.
			scheduleRetryNow(operation);
			return;
		}
		final Map<String,String> headers = new LinkedHashMap<>();
		headers.put("Accept", "application/vnd.readino.opds-purchase-status+json");
		headers.put("Readino-Purchase-Status", operation.statusCredential);
		// The response is limited to 512 KiB; the catalog stays open until one of the callbacks
		// below closes it.
		catalog.request(operation.statusUrl, headers, 512 * 1024, true, new NetworkRequests.ResponseCallback() {
			@Override
			public void onResponse(NetworkRequests.NetworkResponse response) {
				catalog.close();
				onPurchaseStatusResponse(operation, response);
			}

			@Override
			public void onFailure(ErrorResponse error) {
				catalog.close();
				scheduleRetryNow(operation);
			}
		});
	}

	/**
	 * Same request as the catalog path but with no catalog or identity check; a synchronous
	 * exception is retried like a network failure.
	 */
	private void fetchStatusDirect(PurchaseOperation operation) {
		final Map<String, String> headers = new LinkedHashMap<>();
		headers.put("Accept", "application/vnd.readino.opds-purchase-status+json");
		headers.put("Readino-Purchase-Status", operation.statusCredential);
		try {
			NetworkRequests.sendRequest(operation.statusUrl, headers, 512 * 1024, true, new NetworkRequests.ResponseCallback() {
				@Override
				public void onResponse(NetworkRequests.NetworkResponse response) {
					onPurchaseStatusResponse(operation, response);
				}

				@Override
				public void onFailure(ErrorResponse error) {
					scheduleRetryNow(operation);
				}
			});
		} catch (RuntimeException error) {
			scheduleRetryNow(operation);
		}
	}

	private void onPurchaseStatusResponse(PurchaseOperation operation, NetworkRequests.NetworkResponse response) {
		// 404 means the status resource is gone; entry resolution decides whether the purchase
		// already shows in the catalog or the operation has gone stale.
		if (response.getStatusCode() == 404) {
			resolveEntry(operation, true);
			return;
		}
		// Any other non-200 code or wrong media type is retried, waiting at least as long as
		// Retry-After asks.
		if (response.getStatusCode() != 200
				|| !hasContentType(response.getHeader("content-type"), "application/vnd.readino.opds-purchase-status+json")) {
			scheduleAfter(operation, retryDelayMillis(response, System.currentTimeMillis()));
			return;
		}
		// Every field is parsed and validated before the operation is changed, so a JSONException
		// leaves its purchase fields as they were and only reschedules it.
		try {
			final JSONObject json = new JSONObject(new String(response.getBody(), StandardCharsets.UTF_8));
			final String publicationUrl = operation.anonymousOrigin
					? resolvePublicationUrl(operation.statusUrl, operation.canonicalUrl, json) : "";
			final String statusText = json.getString("status");
			final OperationStatus status = OperationStatus.parse(statusText);
			// The status must name an enum constant once lowercased; a value that parse() maps to
			// a fallback is rejected.
			if (!status.name().equals(statusText.toLowerCase(Locale.ROOT))) throw new JSONException("Unknown purchase status");
			final String purchaseId = extractPurchaseId(json);
			// Once a purchaseId is known, a response carrying a different one is refused.
			if (!TextUtils.isEmpty(operation.purchaseId)
					&& !operation.purchaseId.equals(purchaseId)) {
				throw new JSONException("Purchase status identity changed");
			}
			final JSONObject checkout = json.getJSONObject("checkout");
			final String checkoutStateText = checkout.getString("state");
			final CheckoutState checkoutState = CheckoutState.parse(checkoutStateText);
			// Unlike status, the checkout state must match a constant name exactly, case included.
			if (!checkoutState.name().equals(checkoutStateText)) throw new JSONException("Unknown checkout state");
			final Object modeValue = checkout.get("mode");
			final CheckoutMode checkoutMode;
			// A JSON null mode means no checkout mode, while a string that parses to none is
			// treated as unknown.
			if (modeValue == JSONObject.NULL) {
				checkoutMode = CheckoutMode.none;
			} else if (modeValue instanceof String) {
				checkoutMode = CheckoutMode.parse((String) modeValue);
				if (checkoutMode == CheckoutMode.none) throw new JSONException("Unknown checkout mode");
			} else {
				throw new JSONException("Invalid checkout mode");
			}
			final boolean authenticationRequired;
			final String purchaserHint;
			final String authenticationUrl;
			// An anonymous purchase that succeeded must supply a masked purchaser hint and a
			// same-origin HTTPS authentication document link for the sign-in prompt.
			if (operation.anonymousOrigin && status == OperationStatus.succeeded) {
				authenticationRequired = json.getBoolean("authenticationRequired");
				purchaserHint = validatePurchaserHint(json.getString("purchaserHint"));
				final JSONObject authentication = json.getJSONObject("authentication");
				if (!"application/opds-authentication+json".equals(normalizeMediaType(authentication.getString("type")))) {
					throw new JSONException("Unexpected Authentication Document type");
				}
				authenticationUrl = resolveHttpsUrl(operation.statusUrl, authentication.getString("href"));
				if (!authenticationRequired || TextUtils.isEmpty(authenticationUrl)) {
					throw new JSONException("Anonymous purchase has no authentication handoff");
				}
			} else {
				authenticationRequired = false;
				purchaserHint = "";
				authenticationUrl = "";
			}
			final long now = System.currentTimeMillis();
			operation.status = status;
			operation.purchaseId = purchaseId;
			operation.checkoutMode = checkoutMode;
			operation.checkoutState = checkoutState;
			if (operation.anonymousOrigin) operation.canonicalUrl = publicationUrl;
			operation.authenticationRequired = authenticationRequired;
			operation.purchaserHint = purchaserHint;
			operation.authenticationUrl = authenticationUrl;
			operation.lastSuccessfulStatusAt = now;
			retryCounts.remove(operation.id);
			// The next poll waits for the longer of pollAfter and Retry-After; pollAfter 2 with
			// Retry-After 10 schedules the poll 10 s out.
			operation.nextPollAt = now + Math.max(pollIntervalMillis(json), retryDelayMillis(response, now));
			if (status == OperationStatus.succeeded) {
				// If the store does not take the updated operation, nothing is announced and the
				// id is retried after about a second.
				if (!store.replace(operation)) {
					releaseAndWake(operation.id, TimeUnit.SECONDS.toMillis(1));
					return;
				}
				notifyStatus(operation);
				notifyStatusChanged(operation.key, status);
				if (operation.anonymousOrigin) afterPurchase(operation);
				else resolveEntry(operation, false);
			} else if (status.isFinal()) {
				store.replace(operation);
				notifyStatus(operation);
				store.removeById(operation.id);
				aggregateStatus(operation);
				releaseAndWake(operation.id, TimeUnit.SECONDS.toMillis(1));
			} else {
				if (!store.replace(operation)) {
					releaseAndWake(operation.id, TimeUnit.SECONDS.toMillis(1));
					return;
				}
				notifyStatus(operation);
				aggregateStatus(operation);
				// Still in progress: the id is released and the next tick is aimed at the new
				// nextPollAt, capped at 30 s.
				releaseAndWake(operation.id, operation.nextPollAt - now);
			}
		} catch (JSONException error) {
			scheduleRetryNow(operation);
		}
	}

	private static long pollIntervalMillis(JSONObject json) {
		// pollAfter is in seconds and defaults to 5; negatives count as 0, and the 1 s floor turns
		// 0.2 into 1000 ms.
		final double seconds = Math.max(0, json.optDouble("pollAfter", 5));
		return Math.max(1000, Math.round(seconds * 1000));
	}

	/**
	 * Parameters after ';' are ignored and the type is compared case-insensitively, so a trailing
	 * charset parameter still matches.
	 */
	private static boolean hasContentType(String contentType, String expected) {
		if (contentType == null) return false;
		int semicolon = contentType.indexOf(';');
		final String actual = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim();
		return expected.equalsIgnoreCase(actual);
	}

	/**
	 * Signed-in path: after confirming the same user, the entry is refreshed and handed to
	 * onDownloadResponse, which takes over closing the catalog and entry.
	 */
	private void resolveEntry(PurchaseOperation operation, boolean resolveGone) {
		if (operation.anonymousOrigin) {
			resolveEntryDetails(operation, resolveGone);
			return;
		}
		final String url = operation.canonicalUrl;
		// With no canonical URL there is nothing to look up, so the operation backs off.
		if (TextUtils.isEmpty(url)) {
			rescheduleEntry(operation, resolveGone);
			return;
		}
		final Catalog catalog;
		final BookEntry entry;
		try {
			catalog = Catalog.create(operation.catalogRootUrl);
			final StringPair identity = StringPair.fromPair(catalog.getAuthenticationIdentity());
			if (identity == null || !operation.authenticationDocumentId.equals(identity.first)
					|| !operation.userId.equals(identity.second)) {
				catalog.close();
				releaseAndWake(operation.id, TimeUnit.MINUTES.toMillis(1));
				return;
			}
			entry = catalog.findBookByUrl(url);
			if (entry == null) {
				catalog.close();
				rescheduleEntry(operation, resolveGone);
				return;
			}
		} catch (RuntimeException error) {
			rescheduleEntry(operation, resolveGone);
			return;
		}
		entry.update(
				response -> onDownloadResponse(entry, operation, catalog, url, resolveGone, response));
	}

	/**
	 * Anonymous path: when the catalog has no sign-in, a succeeded purchase prompts authentication
	 * and is checked again in 30 s.
	 */
	private void resolveEntryDetails(PurchaseOperation operation, boolean resolveGone) {
		final String url = operation.canonicalUrl;
		if (TextUtils.isEmpty(url)) {
			rescheduleEntry(operation, resolveGone);
			return;
		}
		final Catalog catalog;
		final BookEntry entry;
		try {
			catalog = Catalog.create(operation.catalogRootUrl);
			if (StringPair.fromPair(catalog.getAuthenticationIdentity()) == null) {
				catalog.close();
				if (operation.status == OperationStatus.succeeded) {
					notifyAuthentication(operation);
					releaseAndWake(operation.id, TimeUnit.SECONDS.toMillis(30));
				} else {
					rescheduleEntry(operation, resolveGone);
				}
				return;
			}
			entry = catalog.findBookByUrl(url);
			if (entry == null) {
				catalog.close();
				rescheduleEntry(operation, resolveGone);
				return;
			}
		} catch (RuntimeException error) {
			rescheduleEntry(operation, resolveGone);
			return;
		}
		entry.update(
				response -> onEntryChecked(entry, operation, catalog, url, resolveGone, response));
	}

	/**
	 * Runs after the entry refresh; a generic acquisition means the book is now available, so the
	 * anonymous operation is removed and listeners learn of the changed entry.
	 */
	private void onEntryChecked(BookEntry entry, PurchaseOperation operation, Catalog catalog,
	                            String url, boolean resolveGone, ErrorResponse error) {
		final boolean checked = error == null;
		try {
			if (checked && entry.hasGenericAcquisition()) {
				if (store.removeAnonymous(operation)) {
					catalog.markContentObsolete(url);
					postChange(operation.id, operation.key, url);
				} else {
					rescheduleEntry(operation, resolveGone);
				}
			} else if (checked && operation.status == OperationStatus.succeeded) {
				notifyAuthentication(operation);
				releaseAndWake(operation.id, TimeUnit.SECONDS.toMillis(30));
			} else {
				rescheduleEntry(operation, resolveGone);
			}
		} finally {
			entry.close();
			catalog.close();
		}
	}

	/**
	 * Signed-in counterpart of onEntryChecked: availability completes the purchase in the store;
	 * any failure or refused completion backs off.
	 */
	private void onDownloadResponse(BookEntry entry, PurchaseOperation operation, Catalog catalog,
	                                String url, boolean resolveGone, ErrorResponse error) {
		try {
			if (error == null && entry.hasGenericAcquisition()) {
				if (store.completePurchase(operation)) {
					catalog.markContentObsolete(url);
					postChange(operation.id, operation.key, url);
				} else {
					rescheduleEntry(operation, resolveGone);
				}
			} else {
				rescheduleEntry(operation, resolveGone);
			}
		} finally {
			entry.close();
			catalog.close();
		}
	}

	/**
	 * Opens a separate catalog only to test for a sign-in, then either resolves the entry or asks
	 * the user to authenticate.
	 */
	private void afterPurchase(PurchaseOperation operation) {
		if (loadCatalogIdentity(operation.catalogRootUrl) != null) {
			resolveEntryDetails(operation, false);
		} else {
			notifyAuthentication(operation);
			releaseAndWake(operation.id, TimeUnit.SECONDS.toMillis(30));
		}
	}

	/**
	 * Returns null for an empty URL, no sign-in, or any runtime failure; try-with-resources closes
	 * the catalog either way.
	 */
	private StringPair loadCatalogIdentity(String catalogRootUrl) {
		if (TextUtils.isEmpty(catalogRootUrl)) return null;
		try (Catalog catalog = Catalog.create(catalogRootUrl)) {
			return StringPair.fromPair(catalog.getAuthenticationIdentity());
		} catch (RuntimeException error) {
			return null;
		}
	}

	/**
	 * The prompt is posted only for an anonymous purchase that needs authentication, was not
	 * dismissed, and has both hint and URL.
	 */
	private void notifyAuthentication(PurchaseOperation operation) {
		if (!operation.anonymousOrigin || !operation.authenticationRequired
				|| operation.authenticationPromptDismissed
				|| TextUtils.isEmpty(operation.purchaserHint) || TextUtils.isEmpty(operation.authenticationUrl)) {
			return;
		}
		final PurchaseListener currentListener;
		synchronized (this) {
			currentListener = active ? listener : null;
		}
		if (currentListener != null) {
			final String id = operation.id;
			final String key = operation.key;
			final String hint = operation.purchaserHint;
			final String url = operation.authenticationUrl;
			final String canonical = operation.canonicalUrl;
			mainHandler.post(() -> currentListener.onAuthenticationReady(id, key, hint, url, canonical));
		}
	}

	/**
	 * Runs on the main thread, so the listener is read when the posted task runs rather than when
	 * the change was found.
	 */
	private void notifyPair(String key, String canonicalUrl) {
		final PurchaseListener currentListener;
		synchronized (this) {
			currentListener = active ? listener : null;
		}
		if (currentListener != null) {
			currentListener.onEntryChanged(key, canonicalUrl);
		}
	}

	/**
	 * The change is posted first, then forget() drops the finished id and schedules a tick.
	 */
	private void postChange(String operationId, String key, String canonicalUrl) {
		mainHandler.post(() -> notifyPair(key, canonicalUrl));
		forget(operationId);
	}

	/**
	 * The status fields are copied now so the posted callback reports them as they were at this
	 * moment.
	 */
	private void notifyStatus(PurchaseOperation operation) {
		final PurchaseListener currentListener;
		synchronized (this) {
			currentListener = active ? listener : null;
		}
		if (currentListener != null) {
			final String key = operation.key;
			final String id = operation.id;
			final OperationStatus status = operation.status;
			final CheckoutMode mode = operation.checkoutMode;
			final CheckoutState state = operation.checkoutState;
			mainHandler.post(
					() -> currentListener.onPurchaseUpdated(key, id, status, mode, state));
		}
	}

	private void notifyStatusChanged(String key, OperationStatus status) {
		final PurchaseListener currentListener;
		synchronized (this) {
			currentListener = active ? listener : null;
		}
		if (currentListener != null) mainHandler.post(() -> currentListener.onStatusChanged(key, status));
	}

	/**
	 * Any succeeded match suppresses the update; otherwise processing outranks pending, and with
	 * nothing in progress the operation's own status is reported. Example: failed, pending and
	 * processing matches give processing.
	 */
	private void aggregateStatus(PurchaseOperation operation) {
		boolean inProgress = false;
		boolean processing = false;
		for (PurchaseOperation item : (List<PurchaseOperation>) store.findMatching(operation)) {
			if (item.status == OperationStatus.succeeded) return;
			inProgress |= item.status.isInProgress();
			processing |= item.status == OperationStatus.processing;
		}
		if (inProgress) {
			notifyStatusChanged(operation.key, processing ? OperationStatus.processing : OperationStatus.pending);
		} else {
			notifyStatusChanged(operation.key, operation.status);
		}
	}

	/**
	 * Besides this id, ids and retry counts for operations no longer in the store are pruned; the
	 * local set shadows the field, so this.active reads the session flag.
	 */
	private void forget(String operationId) {
		synchronized (this) {
			inFlightIds.remove(operationId);
			retryCounts.remove(operationId);
			final Set<String> active = new HashSet<>();
			for (PurchaseOperation remaining : (List<PurchaseOperation>) store.getAll()) {
				active.add(remaining.id);
			}
			inFlightIds.removeIf(id -> !active.contains(id));
			retryCounts.keySet().removeIf(id -> !active.contains(id));
			if (this.active) scheduleTick(250L);
		}
	}

	private void rescheduleEntry(PurchaseOperation operation, boolean resolveGone) {
		final long now = System.currentTimeMillis();
		// Only a 404 path drops an operation, and only one that once had a good status at least
		// seven days ago; one that never had a good status keeps retrying.
		if (resolveGone && operation.lastSuccessfulStatusAt > 0
				&& now - operation.lastSuccessfulStatusAt >= STALE_AFTER_MILLIS) {
			store.removeById(operation.id);
			releaseAndWake(operation.id, TimeUnit.SECONDS.toMillis(1));
			return;
		}
		// Retry counts go 1, 2, 3 and give waits of 5, 10 and 20 s.
		final int attempt = incrementRetryCount(operation.id);
		operation.nextPollAt = now + backoffMillis(attempt);
		store.replace(operation);
		releaseAndWake(operation.id, operation.nextPollAt - now);
	}

	private void scheduleRetryNow(PurchaseOperation operation) {
		scheduleAfter(operation, 0);
	}

	/**
	 * The floor lets Retry-After lengthen the wait but never shorten the backoff.
	 */
	private void scheduleAfter(PurchaseOperation operation, long floorMillis) {
		final long delay = Math.max(floorMillis, backoffMillis(incrementRetryCount(operation.id)));
		operation.nextPollAt = System.currentTimeMillis() + delay;
		store.replace(operation);
		releaseAndWake(operation.id, delay);
	}

	private void releaseAndWake(String operationId, long delayMillis) {
		synchronized (this) {
			inFlightIds.remove(operationId);
			if (active) {
				// Wake delays are clamped to between 250 ms and 30 s; the tick then recomputes the
				// due set rather than targeting this id.
				scheduleTick(Math.max(250L, Math.min(delayMillis, TimeUnit.SECONDS.toMillis(30))));
			}
		}
	}

	private int incrementRetryCount(String operationId) {
		// compute runs atomically per key on the concurrent map; the count stops at 12.
		return retryCounts.compute(operationId, (key, count) -> Math.min(12, (count == null ? 0 : count) + 1));
	}

	private static long backoffMillis(int attempt) {
		// Attempt 1 waits 5 s and each later attempt doubles it; attempt 7 would give 320 s, which
		// the cap cuts to 300 s.
		final int exponent = Math.max(0, Math.min(6, attempt - 1));
		return Math.min(MAX_BACKOFF_MILLIS, BASE_BACKOFF_MILLIS * (1L << exponent));
	}

	/**
	 * Accepts delta-seconds ("120" gives 120000 ms) or an RFC 1123 date measured from now; a past
	 * date, a blank value or an unparsable value gives 0.
	 */
	private static long retryDelayMillis(NetworkRequests.NetworkResponse response, long now) {
		final String header = response.getHeader("retry-after");
		if (TextUtils.isEmpty(header)) return 0L;
		try {
			return Math.max(0L, TimeUnit.SECONDS.toMillis(Long.parseLong(header.trim())));
		} catch (NumberFormatException ignored) {
			try {
				final long date = ZonedDateTime.parse(header.trim(), DateTimeFormatter.RFC_1123_DATE_TIME)
						.toInstant()
						.toEpochMilli();
				return Math.max(0L, date - now);
			} catch (DateTimeParseException ignoredDate) {
				return 0L;
			}
		}
	}

	private static String extractPurchaseId(JSONObject json) throws JSONException {
		// Numbers, empty strings and values with surrounding whitespace are all rejected.
		final Object value = json.get("purchaseId");
		if (!(value instanceof String) || TextUtils.isEmpty((String) value)
				|| !((String) value).equals(((String) value).trim())) {
			throw new JSONException("Purchase status has no valid purchaseId");
		}
		return (String) value;
	}

	private static String validatePurchaserHint(String hint) throws JSONException {
		final String value = hint != null ? hint.trim() : "";
		// The trimmed hint must be at most 254 characters, have an '@' after its first character,
		// contain a '•' or '*' mask, and be one line, so an unmasked address is refused.
		if (value.length() > 254 || value.indexOf('@') <= 0
				|| (value.indexOf('\u2022') < 0 && value.indexOf('*') < 0)
				|| value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) {
			throw new JSONException("Anonymous purchase has no masked purchaser hint");
		}
		return value;
	}

	private static String resolvePublicationUrl(String statusUrl, String bookUrl, JSONObject json)
			throws JSONException {
		// With no publication object the stored book URL is kept; if one is given, its type and
		// same-origin HTTPS href must both check out.
		final JSONObject publication = json.optJSONObject("publication");
		if (publication == null) {
			if (TextUtils.isEmpty(bookUrl)) throw new JSONException("Anonymous purchase has no publication URL");
			return bookUrl;
		}
		if (!"application/opds-publication+json".equals(normalizeMediaType(publication.getString("type")))) {
			throw new JSONException("Unexpected purchase publication type");
		}
		final String resolved = resolveHttpsUrl(statusUrl, publication.getString("href"));
		if (TextUtils.isEmpty(resolved)) throw new JSONException("Anonymous purchase has no publication URL");
		return resolved;
	}

	/**
	 * Drops parameters, trims and lowercases so media types compare regardless of case or a
	 * charset parameter.
	 */
	private static String normalizeMediaType(String value) {
		if (value == null) return "";
		final int semicolon = value.indexOf(';');
		return (semicolon >= 0 ? value.substring(0, semicolon) : value).trim().toLowerCase(Locale.ROOT);
	}

	/**
	 * Relative hrefs resolve against the base; the result is kept only if it is HTTPS on the
	 * base's host and effective port, and anything else, including a malformed URI, yields "".
	 */
	private static String resolveHttpsUrl(String baseUrl, String href) {
		if (TextUtils.isEmpty(baseUrl) || TextUtils.isEmpty(href)) return "";
		try {
			final URI base = URI.create(baseUrl);
			final URI resolved = base.resolve(href);
			return "https".equalsIgnoreCase(resolved.getScheme()) && !TextUtils.isEmpty(resolved.getHost())
					&& resolved.getHost().equalsIgnoreCase(base.getHost())
					&& portOrDefault(resolved) == portOrDefault(base)
					? resolved.toString()
					: "";
		} catch (IllegalArgumentException error) {
			return "";
		}
	}

	/**
	 * A missing port counts as 443, so an explicit :443 equals an omitted port.
	 */
	private static int portOrDefault(URI uri) {
		return uri.getPort() >= 0 ? uri.getPort() : 443;
	}

	synchronized void scheduleImmediate() {
		if (active) scheduleTick(0);
	}

	/**
	 * Pulls a stored anonymous succeeded operation's next poll to now and ticks immediately if the
	 * store accepts it.
	 */
	void touchEntry(String canonicalUrl) {
		final PurchaseOperation operation = store.findById(canonicalUrl);
		if (operation != null && operation.anonymousOrigin
				&& operation.status == OperationStatus.succeeded) {
			operation.nextPollAt = System.currentTimeMillis();
			if (store.replace(operation)) scheduleImmediate();
		}
	}

	/**
	 * Callbacks the poller posts to the main thread; key identifies the catalog entry shown, and
	 * tick ordering puts operations for the current catalog key first.
	 */
	interface PurchaseListener {
		void onPurchaseUpdated(String key, String currentId,
		                       OperationStatus status, CheckoutMode mode, CheckoutState state);
		void onEntryChanged(String key, String canonicalUrl);
		void onStatusChanged(String key, OperationStatus status);
		void onAuthenticationReady(String operationId, String key, String hint, String authUrl,
		                           String canonicalUrl);
	}
}
