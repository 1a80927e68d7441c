/*
 * Keeps the catalogue list that the app stores as one configuration string in
 * AppComponent.catalogConfig, and changes it through SecondaryCatalogs. A fixed endpoint supplies
 * the default list, sent with Accept-Language and ETag headers and cached for a day. Enabled
 * catalogues have their titles refreshed at most weekly. An address the user adds or edits is
 * stored only after it loads within ten seconds. Each operation parses the stored configuration
 * again through getConfig instead of holding a copy. Every result meant for a caller's listener or
 * callback is posted to the main looper, and a null listener or callback is skipped.
 */
package org.zenvovel.library.bookshelf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.zenvovel.nativelib.NativeFormats;
import org.zenvovel.nativelib.network.Catalog;
import org.zenvovel.nativelib.network.ErrorResponse;
import org.zenvovel.nativelib.network.NetworkRequests;

public abstract class CatalogueManager {
	private static final String TAG = "ShelfApp.Catalogues";
	private static final String DEFAULT_CATALOGUES_URL = "https://catalogues.example/api/v1/catalogues/default.json";
	/**
	 * One day in milliseconds (86,400,000): the minimum age of the cached default list before
	 * isCacheStale asks for a new download.
	 */
	private static final long REFRESH_INTERVAL = 24L * 60L * 60L * 1000L;
	/**
	 * Seven days in milliseconds (604,800,000): the minimum gap between unforced refreshAll
	 * passes.
	 */
	private static final long UPDATE_INTERVAL = 7L * 24L * 60L * 60L * 1000L;
	/**
	 * 1,048,576 bytes, the body size limit passed to NetworkRequests for the default list.
	 */
	private static final int MAX_CATALOGUE_BYTES = 1024 * 1024;

	public interface CatalogueListListener {
		void onLoaded(List<CatalogueInfo> catalogues);
	}

	public interface AddCatalogueCallback {
		void onCatalogues(List<CatalogueInfo> catalogues);
		void onError(AddError error, ErrorResponse response);
	}

	public enum AddError {
		INVALID_ADDRESS,
		ALREADY_EXISTS,
		NETWORK_ERROR,
		CERTIFICATE_ERROR,
		NOT_OPDS,
		STORAGE_FAILED
	}

	/**
	 * Snapshot handed to callers. stored comes from SecondaryCatalogs.isActive and custom from the
	 * entry's customTitle flag (see buildCatalogueInfos).
	 */
	public static final class CatalogueInfo {
		public final String url;
		public final String title;
		public final boolean enabled;
		public final boolean stored;
		public final boolean custom;

		private CatalogueInfo(String url, String title, boolean enabled, boolean stored, boolean custom) {
			this.url = url;
			this.title = title;
			this.enabled = enabled;
			this.stored = stored;
			this.custom = custom;
		}
	}

	/**
	 * Internal outcome of checkCustomCatalogue. Unlike AddCatalogueCallback, it is invoked
	 * directly rather than posted, so the callers post the final result themselves.
	 */
	private interface CheckCatalogueCallback {
		void onSuccess(String title);
		void onError(AddError error, ErrorResponse response);
	}

	/**
	 * Downloads unconditionally, without the staleness test that refreshDefaultsIfStale applies.
	 */
	public static void reloadDefaults(Context context, CatalogueListListener listener) {
		downloadDefaultCatalogues(context, listener);
	}

	/**
	 * Returns true only when a download was started. The listener is called only in that case, so
	 * on false the caller must use the stored list itself.
	 */
	static boolean refreshDefaultsIfStale(Context context, CatalogueListListener listener) {
		String acceptLanguage = getAcceptLanguage(context);
		if (!isCacheStale(AppComponent.get(context), acceptLanguage)) {
			return false;
		}
		downloadDefaultCatalogues(context, listener);
		return true;
	}

	/**
	 * Returns true only when at least one refresh was started, and finished is posted only in that
	 * case, once every enabled catalogue has reported. When nothing is enabled the update time is
	 * still recorded, so the next unforced call waits another seven days.
	 */
	public static boolean refreshAll(Context context, boolean force, Runnable finished) {
		Context appContext = context.getApplicationContext();
		AppComponent app = AppComponent.get(appContext);
		if (!force && !isUpdateDue(app)) {
			return false;
		}

		List catalogs = getCatalogues(appContext);
		List<CatalogInfo> enabled = SecondaryCatalogs.getEnabledCatalogs(appContext, catalogs);
		if (enabled.isEmpty()) {
			updateCheckTime(app);
			return false;
		}

		NativeFormats.initialize(appContext);
		// Counts down outstanding refreshes; the last one records the time and notifies
		int[] remaining = new int[]{enabled.size()};
		Runnable oneFinished = () -> {
			synchronized (remaining) {
				// The lock makes decrement-and-test atomic when completions come from different
				// callbacks. With 3 enabled catalogues the counter goes 3→2→1→0, and only the call
				// that reaches 0 records the time and posts finished.
				if (--remaining[0] != 0) {
					return;
				}
			}
			updateCheckTime(app);
			postRunnable(finished);
		};

		for (CatalogInfo catalogue : enabled) {
			// Catalogues with a user-set title are not fetched, but they still count down, or the
			// counter would never reach zero.
			if (catalogue.customTitle) {
				oneFinished.run();
				continue;
			}
			if (!catalogue.custom) {
				SecondaryCatalogs.renameSecondary(appContext, catalogs, catalogue.href, catalogue.title);
			}
			refreshCatalogue(appContext, catalogs, catalogue.href, oneFinished);
		}
		return true;
	}

	/**
	 * Runs finished exactly once on every path: Catalog.create throwing, requestMoreContent
	 * throwing, or either callback. A failed load still passes through the rename step with
	 * whatever title the catalog reports.
	 */
	private static void refreshCatalogue(Context context, List catalogs, String href, Runnable finished) {
		Catalog catalog;
		try {
			catalog = Catalog.create(href);
		} catch (RuntimeException e) {
			finished.run();
			return;
		}
		try {
			catalog.requestMoreContent(new Catalog.Callback() {
				@Override
				public void onSuccess() {
					loadAndCloseThenRun(context, catalogs, href, catalog, finished);
				}

				@Override
				public void onFailure(ErrorResponse error) {
					Log.w(TAG, "Cannot refresh title for " + href + ": " + error.message);
					loadAndCloseThenRun(context, catalogs, href, catalog, finished);
				}
			});
		} catch (RuntimeException e) {
			catalog.close();
			finished.run();
		}
	}

	/**
	 * A rename failure is swallowed, and the finally block still closes the catalog and counts it
	 * done, so one bad catalogue cannot stall refreshAll.
	 */
	private static void loadAndCloseThenRun(Context context, List catalogs, String href, Catalog catalog, Runnable finished) {
		try {
			SecondaryCatalogs.renameSecondary(context, catalogs, href, catalog.getTitle());
		} catch (RuntimeException ignored) {
		} finally {
			catalog.close();
			finished.run();
		}
	}

	/**
	 * The address is normalized and checked for duplicates, then loaded over the network, and then
	 * checked for duplicates again on a freshly read configuration, because the stored list can
	 * change while the load is in flight. A non-empty trimmed custom title replaces the loaded
	 * title and sets the custom-title flag (the last argument to addSecondary).
	 */
	public static void addCatalogue(Context context, String address, String customTitle, AddCatalogueCallback callback) {
		String title = customTitle != null ? customTitle.trim() : "";
		String url = normalizeUrl(address);
		if (url == null) {
			postError(callback, AddError.INVALID_ADDRESS);
			return;
		}
		Context appContext = context.getApplicationContext();
		List initialCatalogs = getCatalogues(appContext);
		// A null exclusion means every stored entry counts as a duplicate. addCustomCatalogue
		// passes oldAddress here instead, so an edit may keep its own URL.
		if (SecondaryCatalogs.containsCatalog(appContext, initialCatalogs, url, null)) {
			postError(callback, AddError.ALREADY_EXISTS);
			return;
		}
		checkCustomCatalogue(appContext, url, new CheckCatalogueCallback() {
			@Override
			public void onSuccess(String loadedTitle) {
				List catalogs = getCatalogues(appContext);
				if (SecondaryCatalogs.containsCatalog(appContext, catalogs, url, null)) {
					postError(callback, AddError.ALREADY_EXISTS);
					return;
				}
				if (SecondaryCatalogs.addSecondary(appContext, catalogs, url, !title.isEmpty() ? title : loadedTitle, !title.isEmpty())) {
					postCatalogues(callback, buildCatalogueInfos(appContext, catalogs));
				} else {
					postError(callback, AddError.STORAGE_FAILED);
				}
			}

			@Override
			public void onError(AddError error, ErrorResponse response) {
				postErrorResponse(callback, error, response);
			}
		});
	}

	/**
	 * Replaces the entry at oldAddress. It fails with STORAGE_FAILED when that entry is no longer
	 * active, which is checked both before and after the network load.
	 */
	public static void addCustomCatalogue(Context context, String oldAddress, String address, String customTitle, AddCatalogueCallback callback) {
		String title = customTitle != null ? customTitle.trim() : "";
		String url = normalizeUrl(address);
		if (url == null) {
			postError(callback, AddError.INVALID_ADDRESS);
			return;
		}
		Context appContext = context.getApplicationContext();
		List initialCatalogs = getCatalogues(appContext);
		if (!SecondaryCatalogs.isActive(appContext, initialCatalogs, oldAddress)) {
			postError(callback, AddError.STORAGE_FAILED);
			return;
		}
		if (SecondaryCatalogs.containsCatalog(appContext, initialCatalogs, url, oldAddress)) {
			postError(callback, AddError.ALREADY_EXISTS);
			return;
		}
		checkCustomCatalogue(appContext, url, new CheckCatalogueCallback() {
			@Override
			public void onSuccess(String loadedTitle) {
				List catalogs = getCatalogues(appContext);
				if (!SecondaryCatalogs.isActive(appContext, catalogs, oldAddress)) {
					postError(callback, AddError.STORAGE_FAILED);
					return;
				}
				if (SecondaryCatalogs.containsCatalog(appContext, catalogs, url, oldAddress)) {
					postError(callback, AddError.ALREADY_EXISTS);
					return;
				}
				if (SecondaryCatalogs.replaceSecondary(appContext, catalogs, oldAddress, url, !title.isEmpty() ? title : loadedTitle, !title.isEmpty())) {
					postCatalogues(callback, buildCatalogueInfos(appContext, catalogs));
				} else {
					postError(callback, AddError.STORAGE_FAILED);
				}
			}

			@Override
			public void onError(AddError error, ErrorResponse response) {
				postErrorResponse(callback, error, response);
			}
		});
	}

	/**
	 * The AtomicBoolean lets only the first of the timeout, the success callback, the failure
	 * callback or a synchronous throw report, so the callback fires at most once and the catalog
	 * is closed exactly once. The timeout runs on the main looper after 10,000 ms.
	 */
	private static void checkCustomCatalogue(Context context, String url, CheckCatalogueCallback callback) {
		NativeFormats.initialize(context);
		Catalog catalog;
		try {
			catalog = Catalog.create(url);
		} catch (RuntimeException e) {
			callback.onError(AddError.NOT_OPDS, null);
			return;
		}
		// Whichever of the timeout and the load result comes first reports to the callback
		AtomicBoolean done = new AtomicBoolean();
		Handler handler = new Handler(Looper.getMainLooper());
		Runnable timeout = () -> {
			if (done.compareAndSet(false, true)) {
				Log.w(TAG, "Timed out while checking custom catalogue " + url);
				catalog.close();
				callback.onError(AddError.NETWORK_ERROR, new ErrorResponse(28, 0, "", url));
			}
		};
		handler.postDelayed(timeout, 10_000);
		try {
			catalog.requestMoreContent(new Catalog.Callback() {
				@Override
				public void onSuccess() {
					if (!done.compareAndSet(false, true)) {
						return;
					}
					handler.removeCallbacks(timeout);
					String title;
					try {
						title = catalog.getTitle();
					} catch (RuntimeException e) {
						title = null;
					} finally {
						catalog.close();
					}
					// A null or blank title falls back to the URI host, or to the whole URL when
					// no host can be parsed.
					callback.onSuccess(title != null && title.trim().length() != 0 ? title.trim() : hostOf(url));
				}

				@Override
				public void onFailure(ErrorResponse error) {
					if (!done.compareAndSet(false, true)) {
						return;
					}
					handler.removeCallbacks(timeout);
					catalog.close();
					// Catalogues behind authentication are accepted, titled by their host
					if (isAuthError(error.message)) {
						callback.onSuccess(hostOf(url));
						return;
					}
					Log.w(TAG, "Cannot load custom catalogue " + url + ": " + error.message);
					// networkCode 60 maps to CERTIFICATE_ERROR. Code 0 with an empty message maps
					// to NOT_OPDS. Anything else maps to NETWORK_ERROR, and the original
					// ErrorResponse is passed along in every case.
					callback.onError(
						error.networkCode == 60 ? AddError.CERTIFICATE_ERROR :
						error.networkCode == 0 && error.message.isEmpty() ? AddError.NOT_OPDS : AddError.NETWORK_ERROR,
						error
					);
				}
			});
		} catch (RuntimeException e) {
			// requestMoreContent threw before any callback. The guard keeps this from reporting
			// after the timeout has already done so.
			if (done.compareAndSet(false, true)) {
				handler.removeCallbacks(timeout);
				catalog.close();
				callback.onError(AddError.NOT_OPDS, null);
			}
		}
	}

	/**
	 * Each path posts a list to the listener. Non-200 statuses other than 304, a non-JSON content
	 * type, a parse failure and a network failure all return the stored list and leave the cache
	 * headers untouched, so the next staleness check retries.
	 */
	private static void downloadDefaultCatalogues(Context context, CatalogueListListener listener) {
		String acceptLanguage = getAcceptLanguage(context);
		Context appContext = context.getApplicationContext();
		AppComponent component = AppComponent.get(appContext);
		NativeFormats.initialize(appContext);
		Map<String, String> headers = new LinkedHashMap<>();
		headers.put("Accept", "application/json");
		headers.put("Accept-Language", acceptLanguage);
		// An ETag is sent only when it was saved for the same Accept-Language value, because a
		// validator from a response in another language must not confirm this one.
		if (acceptLanguage.equals(component.language.getValue())) {
			String etag = component.etag.getValue();
			if (!etag.isEmpty()) {
				headers.put("If-None-Match", etag);
			}
		}
		NetworkRequests.request(DEFAULT_CATALOGUES_URL, headers, MAX_CATALOGUE_BYTES, new NetworkRequests.ResponseCallback() {
			@Override
			public void onResponse(NetworkRequests.NetworkResponse response) {
				// 304 means the stored configuration is still current, so only the check time,
				// language and ETag are renewed.
				if (response.getStatusCode() == 304) {
					updateCacheHeaders(component, acceptLanguage, response);
					postLoadedList(listener, getCatalogueInfos(appContext));
					return;
				}
				if (response.getStatusCode() != 200) {
					postLoadedList(listener, getCatalogueInfos(appContext));
					return;
				}
				String contentType = response.getHeader("content-type");
				// Comparing a lower-cased prefix also accepts values with parameters, such as
				// "application/json; charset=utf-8".
				if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("application/json")) {
					postLoadedList(listener, getCatalogueInfos(appContext));
					return;
				}
				String body = new String(response.getBody(), StandardCharsets.UTF_8);
				CatalogConfig config;
				try {
					config = CatalogConfig.parse(body);
				} catch (IOException e) {
					Log.w(TAG, "Invalid catalogue configuration", e);
					postLoadedList(listener, getCatalogueInfos(appContext));
					return;
				}
				// Storage happens only after the parse succeeded, so a malformed body never
				// replaces the saved configuration.
				SecondaryCatalogs.saveAndGetCatalogs(appContext, config.catalogues);
				component.catalogConfig.setValue(body);
				CatalogSelection.saveCatalogRoot(appContext, config);
				updateCacheHeaders(component, acceptLanguage, response);
				postLoadedList(listener, buildCatalogueInfos(appContext, config.catalogues));
			}

			@Override
			public void onFailure(ErrorResponse error) {
				postLoadedList(listener, getCatalogueInfos(appContext));
			}
		});
	}

	public static List<CatalogueInfo> getCatalogueInfos(Context context) {
		Context appContext = context.getApplicationContext();
		return buildCatalogueInfos(appContext, getCatalogues(context));
	}

	/**
	 * Filters the same snapshot that getCatalogueInfos builds, and returns it read-only.
	 */
	static List<CatalogueInfo> getEnabledCatalogues(Context context) {
		Context appContext = context.getApplicationContext();
		ArrayList<CatalogueInfo> enabled = new ArrayList<>();
		for (CatalogueInfo catalogue : buildCatalogueInfos(appContext, getCatalogues(appContext))) {
			if (catalogue.enabled) {
				enabled.add(catalogue);
			}
		}
		return Collections.unmodifiableList(enabled);
	}

	public static boolean setCatalogueEnabled(Context context, String address, boolean enabled) {
		Context appContext = context.getApplicationContext();
		return SecondaryCatalogs.setFlag(appContext, getCatalogues(appContext), address, enabled);
	}

	public static boolean removeCatalogue(Context context, String address) {
		Context appContext = context.getApplicationContext();
		return SecondaryCatalogs.removeSecondary(appContext, getCatalogues(appContext), address);
	}

	/**
	 * URLs are compared after CatalogInfo.normalizeUrl, so differently written forms of one
	 * address match. An address absent from the list counts as enabled only when the
	 * configuration's revision is empty and CatalogSelection reports it as the current URL.
	 */
	public static boolean isEnabled(Context context, String address) {
		Context appContext = context.getApplicationContext();
		CatalogConfig config = getConfig(appContext);
		String normalizedUrl = CatalogInfo.normalizeUrl(address);
		for (CatalogInfo catalogue : SecondaryCatalogs.getCatalogs(appContext, config.catalogues)) {
			if (normalizedUrl.equals(CatalogInfo.normalizeUrl(catalogue.href))) {
				return catalogue.enabled;
			}
		}
		return config.revision.isEmpty() && CatalogSelection.isCurrentUrl(appContext, address);
	}

	private static boolean isAuthError(String message) {
		// The literal-first equals and the explicit null test let a null message return false.
		return "Authentication cancelled".equals(message)
			|| message != null && message.startsWith("Authentication required for ");
	}

	private static String hostOf(String url) {
		try {
			String host = new URI(url).getHost();
			if (host != null) {
				return host;
			}
		} catch (URISyntaxException ignored) {
		}
		return url;
	}

	/**
	 * Each entry's custom field is taken from customTitle, and stored is looked up per href with
	 * SecondaryCatalogs.isActive.
	 */
	private static List<CatalogueInfo> buildCatalogueInfos(Context context, List<CatalogInfo> catalogs) {
		ArrayList<CatalogueInfo> infos = new ArrayList<>();
		for (CatalogInfo catalogue : SecondaryCatalogs.getCatalogs(context, catalogs)) {
			infos.add(new CatalogueInfo(catalogue.href, catalogue.title, catalogue.enabled, SecondaryCatalogs.isActive(context, catalogs, catalogue.href), catalogue.customTitle));
		}
		return Collections.unmodifiableList(infos);
	}

	private static List<CatalogInfo> getCatalogues(Context context) {
		return getConfig(context).catalogues;
	}

	/**
	 * An unparseable stored string yields an empty configuration instead of an exception, so
	 * callers see no catalogues.
	 */
	static CatalogConfig getConfig(Context context) {
		try {
			return CatalogConfig.parseOrLegacy(AppComponent.get(context).catalogConfig.getValue());
		} catch (IOException e) {
			return CatalogConfig.empty();
		}
	}

	/**
	 * A change of Accept-Language makes the cache stale immediately. An unparseable check time,
	 * such as an empty value, also counts as stale. A check time of 1,000 becomes stale once the
	 * clock reaches 86,401,000.
	 */
	private static boolean isCacheStale(AppComponent component, String language) {
		if (!language.equals(component.language.getValue())) {
			return true;
		}
		try {
			return Long.parseLong(component.checkTime.getValue()) + REFRESH_INTERVAL <= System.currentTimeMillis();
		} catch (NumberFormatException e) {
			return true;
		}
	}

	/**
	 * An unparseable update time counts as due. Otherwise the update is due once seven days
	 * (604,800,000 ms) have passed since the stored value.
	 */
	private static boolean isUpdateDue(AppComponent component) {
		try {
			return Long.parseLong(component.updateTime.getValue()) + UPDATE_INTERVAL <= System.currentTimeMillis();
		} catch (NumberFormatException e) {
			return true;
		}
	}

	private static void updateCacheHeaders(AppComponent component, String language, NetworkRequests.NetworkResponse response) {
		component.checkTime.setValue(String.valueOf(System.currentTimeMillis()));
		component.language.setValue(language);
		String etag = response.getHeader("etag");
		// A missing ETag is stored as "", which makes downloadDefaultCatalogues leave out
		// If-None-Match on the next request.
		component.etag.setValue(etag != null ? etag : "");
	}

	/**
	 * Writes updateTime, the field isUpdateDue reads; checkTime is written only by
	 * updateCacheHeaders.
	 */
	private static void updateCheckTime(AppComponent component) {
		component.updateTime.setValue(String.valueOf(System.currentTimeMillis()));
	}

	private static String normalizeUrl(String url) {
		if (url == null) {
			return null;
		}
		String trimmed = url.trim();
		if (trimmed.length() == 0) {
			return null;
		}
		if (!trimmed.contains("://")) {
			trimmed = "https://" + trimmed;
		}
		try {
			URI uri = new URI(trimmed).normalize();
			String scheme = uri.getScheme();
			// && binds tighter than ||, so the input is rejected when the scheme is neither http
			// nor https, or when no host was parsed.
			if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme) || uri.getHost() == null) {
				return null;
			}
			String ascii = uri.toASCIIString();
			int fragment = ascii.indexOf('#');
			return fragment >= 0 ? ascii.substring(0, fragment) : ascii;
		} catch (URISyntaxException e) {
			return null;
		}
	}

	/**
	 * Maps the device locale to a weighted Accept-Language list. de_DE gives "de, en-GB;q=0.8",
	 * en_US gives "en, en-GB;q=0.9", zh with the Hant script gives "zh-TW, zh;q=0.9, en-GB;q=0.8",
	 * and an unlisted language such as ja falls back to "en-GB, en;q=0.9".
	 */
	private static String getAcceptLanguage(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		String language = locale.getLanguage().toLowerCase(Locale.ROOT);
		String country = locale.getCountry().toUpperCase(Locale.ROOT);
		switch (language) {
			case "en":
				language = "GB".equals(country) ? "en-GB" : "en";
				break;
			case "bg":
			case "de":
			case "es":
			case "fr":
			case "pl":
			case "ru":
			case "sl":
			case "uk":
				break;
			case "zh":
				language = "TW".equals(country) || "Hant".equalsIgnoreCase(locale.getScript()) ? "zh-TW" : "zh";
				break;
			default:
				language = "en-GB";
				break;
		}
		if ("en-GB".equals(language)) {
			return "en-GB, en;q=0.9";
		}
		if ("en".equals(language)) {
			return "en, en-GB;q=0.9";
		}
		if ("zh-TW".equals(language)) {
			return "zh-TW, zh;q=0.9, en-GB;q=0.8";
		}
		return language + ", en-GB;q=0.8";
	}

	/**
	 * Like the post helpers below, it delivers on the main thread whatever thread produced the
	 * result, and skips a null target.
	 */
	private static void postRunnable(Runnable runnable) {
		if (runnable != null) {
			new Handler(Looper.getMainLooper()).post(runnable);
		}
	}

	private static void postLoadedList(CatalogueListListener listener, List<CatalogueInfo> catalogues) {
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(() -> listener.onLoaded(catalogues));
		}
	}

	private static void postCatalogues(AddCatalogueCallback callback, List<CatalogueInfo> catalogues) {
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(() -> callback.onCatalogues(catalogues));
		}
	}

	private static void postError(AddCatalogueCallback callback, AddError error) {
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(() -> callback.onError(error, null));
		}
	}

	private static void postErrorResponse(AddCatalogueCallback callback, AddError error, ErrorResponse response) {
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(() -> callback.onError(error, response));
		}
	}
}
