/*
 * Fetches the signed release manifest over HTTP, caches its raw bytes and decides whether an
 * update is offered. fetchManifest sends a conditional request using the stored ETag. Either the
 * new body or the cached one then goes through parseManifest, which checks the signature and then
 * the replay state kept in preferences. Only bytes that passed both checks are written to the
 * cache, which loadCachedManifest reuses while fresh. Automatic offers wait a week after release
 * and then appear at most every three days.
 */
package app.update;

import app.zalnemex.update.ManifestVerifier;
import app.zalnemex.update.ReleaseManifest;

import settings.ContentConfigStore;
import settings.StringSetting;

import app.files.BookFolders;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.AtomicFile;

import java.time.LocalDate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import lombok.SneakyThrows;

import org.zenvovel.nativelib.NativeFormats;
import org.zenvovel.nativelib.network.ErrorResponse;
import org.zenvovel.nativelib.network.NetworkErrorMessages;
import org.zenvovel.nativelib.network.NetworkRequests;

/**
 * Network and cache layer for signed release manifests.
 */
abstract class ReleaseManifestFetcher {
	private static final long cacheMaxAge = TimeUnit.MINUTES.toMillis(30);
	private static final long automaticPanelInterval = TimeUnit.DAYS.toMillis(3);

	/**
	 * Synchronized because the stored state is read, compared and rewritten. It is kept as
	 * "sequence\ndigest"; an empty or malformed value counts as sequence 0 with no digest.
	 */
	synchronized static boolean acceptManifest(Context context, ReleaseManifest manifest) {
		final StringSetting highestSequence = getPreference(context, "stableReplayState", "");
		final String stored = highestSequence.getString();
		final int separator = stored.indexOf('\n');
		long storedSequence = 0;
		String storedDigest = null;
		if (separator >= 0) {
			try {
				storedSequence = Long.parseLong(stored.substring(0, separator));
				storedDigest = stored.substring(separator + 1);
			} catch (NumberFormatException ignored) {
			}
		}
		// With "5\nabc" stored: sequence 6 is accepted and stored, and sequence 5 with digest abc
		// is accepted unchanged. Sequence 5 with another digest is rejected, and so is sequence 4.
		if (!UpdateVerifier.isNotReplayed(storedSequence, storedDigest, manifest)) {
			return false;
		}
		// Rewriting only on a new sequence avoids a preference write each time the same manifest
		// is parsed again from cache.
		if (manifest.sequence != storedSequence) {
			highestSequence.setString(manifest.sequence + "\n" + manifest.manifestDigest);
		}
		return true;
	}

	static boolean shouldOfferUpdate(Context context, ReleaseManifest manifest) {
		try {
			// A release six days old returns false here; one seven days old passes, as isAfter is
			// strict.
			final LocalDate releaseDate = LocalDate.parse(manifest.releaseDate);
			if (releaseDate.isAfter(LocalDate.now().minusDays(7))) {
				return false;
			}
		} catch (RuntimeException e) {
			// An unparseable date suppresses the automatic offer rather than failing the check.
			android.util.Log.w("ZalneMexUpdater", "Cannot parse release date for automatic update offer", e);
			return false;
		}
		final StringSetting lastAutomaticPanel = getPreference(context, "lastAutomaticPanel", "0");
		try {
			final long timestamp = Long.parseLong(lastAutomaticPanel.getString());
			// The default "0" or an unparseable value allows the offer; otherwise three days must
			// have passed since the last panel.
			return timestamp <= 0 || System.currentTimeMillis() - timestamp >= automaticPanelInterval;
		} catch (NumberFormatException ignored) {
			return true;
		}
	}

	static boolean isCacheFresh(Context context) {
		final File cacheFile = getCacheFile(context);
		// lastModified is 0 for a missing file, so exists() is checked too; age >= 0 rejects a
		// timestamp ahead of the clock.
		final long age = System.currentTimeMillis() - cacheFile.lastModified();
		return cacheFile.exists() && age >= 0 && age <= cacheMaxAge;
	}

	static ReleaseManifest fetchManifest(Context context)
			throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException {
		byte[] cachedManifest;
		try {
			cachedManifest = readCachedManifest(context);
		} catch (IOException e) {
			android.util.Log.w("ZalneMexUpdater", "Cannot read cached release manifest", e);
			getCacheFile(context).delete();
			cachedManifest = null;
		}
		final StringSetting storedEtag = getPreference(context, "etag", "");
		final String etag = storedEtag.getString();
		final Map<String, String> headers = new LinkedHashMap<>();
		headers.put("Accept", "application/json");
		// If-None-Match is sent only when a cached body exists, since a 304 carries no body to
		// parse.
		if (cachedManifest != null && !etag.isEmpty()) {
			headers.put("If-None-Match", etag);
		}
		NativeFormats.initialize(context);
		final NetworkRequests.NetworkResponse networkResponse = requestReleaseManifest(context, headers);
		// 404 is treated as having no manifest and returns null rather than throwing.
		if (networkResponse.getStatusCode() == 404) {
			return null;
		}
		final boolean fullResponse;
		if (networkResponse.getStatusCode() == 304) {
			if (cachedManifest == null) {
				throw new IOException("304 without verified cache");
			}
			fullResponse = false;
		} else if (networkResponse.getStatusCode() == 200) {
			cachedManifest = networkResponse.getBody();
			fullResponse = true;
		} else {
			throw new IOException("Unexpected update response");
		}
		// Parsing before caching means a body failing the signature or replay check throws here
		// and is never written.
		final ReleaseManifest manifest = parseManifest(context, cachedManifest);
		if (fullResponse) {
			final String responseEtag = networkResponse.getHeader("etag");
			try {
				writeCache(context, cachedManifest);
				// A missing ETag or one over 1024 characters is stored as empty, so the next
				// request is unconditional.
				storedEtag.setString(responseEtag != null && responseEtag.length() <= 1024 ? responseEtag : "");
			} catch (IOException e) {
				// A failed cache write is only logged; the verified manifest is still returned.
				android.util.Log.w("ZalneMexUpdater", "Cannot cache release manifest", e);
			}
		} else {
			// A 304 confirms the cache, so its timestamp is refreshed to restart the thirty-minute
			// freshness window.
			getCacheFile(context).setLastModified(System.currentTimeMillis());
		}
		return manifest;
	}

	static ReleaseManifest loadCachedManifest(Context context)
			throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException {
		// Returns null when the cache is stale or missing; a fresh cache is still checked for
		// signature and replay on every load.
		if (!isCacheFresh(context)) {
			return null;
		}
		final byte[] cachedManifest = readCachedManifest(context);
		return cachedManifest != null ? parseManifest(context, cachedManifest) : null;
	}

	@SuppressWarnings("deprecation")
	static int getVersionCode(Context context)
			throws PackageManager.NameNotFoundException {
		final PackageInfo packageInfo = context.getPackageManager()
				.getPackageInfo(context.getPackageName(), 0);
		final long version = Build.VERSION.SDK_INT >= 28
				? packageInfo.getLongVersionCode() : packageInfo.versionCode;
		// A long version code above Integer.MAX_VALUE is clamped to Integer.MAX_VALUE.
		return version > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) version;
	}

	static boolean isNewerVersion(Context context, ReleaseManifest manifest)
			throws PackageManager.NameNotFoundException {
		// Only a build with the expected package id offers updates, and only for a strictly higher
		// versionCode; a null manifest gives false.
		return manifest != null && "app.zalnemex".equals(context.getPackageName())
				&& manifest.versionCode > getVersionCode(context);
	}

	static File getCacheFile(Context context) {
		final File libraryDirectory = BookFolders.getInstance(context).getCacheDirectory();
		return new File(libraryDirectory, "zalnemex-update-v1.json");
	}

	static void markAutomaticPanelShown(Context context) {
		getPreference(context, "lastAutomaticPanel", "0")
				.setString(Long.toString(System.currentTimeMillis()));
	}

	static byte[] readCachedManifest(Context context) throws IOException {
		final File cacheFile = getCacheFile(context);
		if (!cacheFile.exists()) {
			return null;
		}
		// AtomicFile reads the last completed write, so a write interrupted inside writeCache is
		// not seen.
		final AtomicFile atomicFile = new AtomicFile(cacheFile);
		try (InputStream input = atomicFile.openRead();
		     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
			final byte[] buffer = new byte[4096];
			int totalLength = 0;
			int length;
			while ((length = input.read(buffer)) != -1) {
				totalLength += length;
				// The 16 KiB cap equals the body limit passed in requestReleaseManifest.
				if (totalLength > 16 * 1024) {
					throw new IOException("Cached manifest is too large");
				}
				output.write(buffer, 0, length);
			}
			return output.toByteArray();
		}
	}

	@SneakyThrows
	static NetworkRequests.NetworkResponse requestReleaseManifest(Context context, Map<String, String> headers) {
		// Same latch pattern as the APK download, but bounded: after 20 seconds without a callback
		// the call throws.
		final CountDownLatch completed = new CountDownLatch(1);
		final AtomicReference<NetworkRequests.NetworkResponse> response = new AtomicReference<>();
		final AtomicReference<String> error = new AtomicReference<>();
		// The response body is limited to 16 KiB.
		NetworkRequests.request("https://updates.example/api/v1/android/releases/latest.json", headers, 16 * 1024,
				new NetworkRequests.ResponseCallback() {
					@Override
					public void onResponse(NetworkRequests.NetworkResponse result) {
						response.set(result);
						completed.countDown();
					}

					@Override
					public void onFailure(ErrorResponse errorResponse) {
						error.set(NetworkErrorMessages.describeError(context, errorResponse));
						completed.countDown();
					}
				});
		if (!completed.await(20, TimeUnit.SECONDS)) {
			throw new IOException("Native update request timed out");
		}
		// A null response after the latch means onFailure fired.
		if (response.get() == null) {
			throw new IOException(error.get() != null ? error.get() : "Native update request failed");
		}
		return response.get();
	}

	static StringSetting getPreference(Context context, String key, String defaultValue) {
		return ContentConfigStore.getInstance(context).newStringSetting("ZalneMexUpdate", key, defaultValue);
	}

	static ReleaseManifest parseManifest(Context context, byte[] manifest)
			throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException {
		// The verifier gets a fixed key id and key string; verifyAndParse throws when the data
		// does not verify.
		final ManifestVerifier verifier = new ManifestVerifier(
				"release-2026-08",
				"ws_RLYiKF_Z4CM9OJcljlJDJ2LOFLr8EOUtNVYVBhYU");
		final ReleaseManifest releaseManifest = verifier.verifyAndParse(manifest);
		// Data that fails verification never reaches acceptManifest, so it cannot move the stored
		// sequence.
		if (!acceptManifest(context, releaseManifest)) {
			throw new IOException("Rejected replayed update manifest");
		}
		return releaseManifest;
	}

	static void writeCache(Context context, byte[] manifest) throws IOException {
		final AtomicFile atomicFile = new AtomicFile(getCacheFile(context));
		FileOutputStream output = null;
		try {
			output = atomicFile.startWrite();
			output.write(manifest);
			output.flush();
			// sync forces the bytes to disk before finishWrite commits the file.
			output.getFD().sync();
			atomicFile.finishWrite(output);
		} catch (IOException | RuntimeException e) {
			if (output != null) {
				// failWrite drops the partial file and leaves the previous cache in place.
				atomicFile.failWrite(output);
			}
			throw e;
		}
	}

}
