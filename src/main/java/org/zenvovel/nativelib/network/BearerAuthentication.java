/*
 * Connects native sign-in code to Android, where native calls the @Keep static methods to open a
 * browser, offer sign-in methods, or run an OAuth device authorization grant, and results go back
 * through the native methods. startDeviceAuthorization makes a DeviceAuthFlow, cancels any earlier
 * one and requests a device code on the single scheduler thread. Native replies come in through
 * deviceAuthorizationResponse, which passes them to the active flow only if its native id matches.
 * The flow shows the code through the registered AuthUi on the main thread and polls the token
 * endpoint until a token, an error, expiry or a cancel ends it, and it reports the outcome to
 * native once. The context, authUi and activeFlow are shared and are read and written under the
 * class lock.
 */
package org.zenvovel.nativelib.network;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.zenvovel.util.PackageInfoUtil;
import org.json.JSONException;
import org.json.JSONObject;

public final class BearerAuthentication {
	/**
	 * Application context stored by initialize; while it is null, openBrowser cancels and
	 * getAppName returns an empty string.
	 */
	private static Context context;
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * One thread runs requestDeviceCode, enqueue, poll and handlePollResponse in turn, so the
	 * flow's plain fields are not changed by two of them at once.
	 */
	private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	/**
	 * The flow that currently accepts responses; replaced by startDeviceAuthorization and cleared
	 * by finish.
	 */
	private static DeviceAuthFlow activeFlow;
	/**
	 * When no UI is set, the device code prompt fails the flow and method selection reports -1 to
	 * native.
	 */
	private static AuthUi authUi;

	public interface AuthUi {
		void showMethodSelection(
			String title,
			String message,
			String deviceCode,
			List<AuthMethod> methods,
			String browserLabel,
			String cancelLabel,
			MethodSelectionListener listener);
		/**
		 * A false result makes the flow fail with "Authentication UI is unavailable".
		 */
		boolean showDeviceCode(DeviceCodePrompt prompt, AuthTask task);
		void dismissAuthentication(AuthTask task);
		/**
		 * True means the UI opened the URL itself, so openBrowser skips the VIEW intent.
		 */
		boolean handleBrowserUrl(String url);
	}

	/**
	 * Handed to the UI with the device code prompt, so the UI can run an action after the next
	 * poll reply or abort the flow.
	 */
	public interface AuthTask {
		void enqueue(Runnable action);
		void cancel();
	}

	public interface MethodSelectionListener {
		void onMethodSelected(int methodIndex);
		void cancel();
	}

	/**
	 * completeUri equals verificationUri when the server sent no complete URI, and hasCompleteUri
	 * tells the two cases apart.
	 */
	public static final class DeviceCodePrompt {
		public final String userCode;
		public final String verificationUri;
		public final String completeUri;
		public final boolean hasCompleteUri;

		DeviceCodePrompt(String userCode, String verificationUri, String completeUri, boolean hasCompleteUri) {
			this.userCode = userCode;
			this.verificationUri = verificationUri;
			this.completeUri = completeUri;
			this.hasCompleteUri = hasCompleteUri;
		}
	}

	public static final class AuthMethod {
		public final String label;
		public final String url;
		public final String grantType;

		AuthMethod(String grantType, String label, String url) {
			this.grantType = grantType;
			this.label = label;
			this.url = url;
		}

		/**
		 * Methods with this grant type are shown even when the device has no web browser.
		 */
		public boolean isDeviceCodeFlow() {
			return "urn:ietf:params:oauth:grant-type:device_code".equals(grantType);
		}
	}

	/**
	 * One device authorization run: device code request, prompt, then repeated polls. Its fields
	 * change only on the scheduler thread, except finished and ui, which finish and displayPrompt
	 * also touch from other threads under this object's lock.
	 */
	private static final class DeviceAuthFlow implements AuthTask {
		private final long nativeId;
		private final String clientId;
		private final String verificationUri;
		private final String tokenEndpoint;
		private final String deviceEndpoint;
		private final String scope;
		/**
		 * Null until the device code reply is parsed; handlePollResponse uses this to tell that
		 * reply apart from token replies, and enqueue ignores actions before it is set.
		 */
		private String deviceCode;
		/**
		 * Starts at 5, is replaced by the server's interval (at least 1), and grows by 5 on each
		 * slow_down.
		 */
		private int pollIntervalSeconds = 5;
		/**
		 * Deadline in elapsedRealtime milliseconds, set from expires_in.
		 */
		private long expiresAt;
		/**
		 * elapsedRealtime of the last token reply; 0 before any poll.
		 */
		private long lastPollTime;
		private ScheduledFuture<?> pendingPoll;
		/**
		 * At most one action waits at a time, and further enqueue calls are dropped until it has
		 * been posted.
		 */
		private Runnable pendingAction;
		/**
		 * True from sending a token request until its reply is handled, so a second request is not
		 * sent meanwhile.
		 */
		private boolean polling;
		/**
		 * Guarded by this object's lock and set only once, in finish.
		 */
		private boolean finished;
		private AuthUi ui;

		DeviceAuthFlow(
			long nativeId,
			String clientId,
			String verificationUri,
			String tokenEndpoint,
			String deviceEndpoint,
			String scope) {
			this.nativeId = nativeId;
			this.clientId = clientId;
			this.verificationUri = verificationUri;
			this.tokenEndpoint = tokenEndpoint;
			this.deviceEndpoint = deviceEndpoint;
			this.scope = scope;
		}

		@Override
		public void enqueue(Runnable action) {
			scheduler.execute(() -> {
				// Actions are dropped before a device code exists and after the flow ends.
				if (isFinished() || deviceCode == null) {
					return;
				}
				if (pendingAction != null) {
					return;
				}
				pendingAction = action;
				// With no request in flight, a poll is scheduled at the earliest time the interval
				// allows. For example, lastPollTime 10000 and an interval of 5 give 15000, so at
				// 12000 the delay is 3000, and once past that it is 0. With a request in flight,
				// the action runs when its reply is handled.
				if (!polling) {
					final long earliestPoll = lastPollTime == 0L ? 0L : lastPollTime + pollIntervalSeconds * 1000L;
					final long delay = Math.max(0L, earliestPoll - SystemClock.elapsedRealtime());
					scheduleAt(delay);
				}
			});
		}

		@Override
		public void cancel() {
			// Ends the flow with empty tokens and an error, response code 0.
			fail(0, "", "Authentication cancelled");
		}

		private void requestDeviceCode() {
			requestDeviceCodeNative(nativeId, clientId, deviceEndpoint, scope, getAppName());
		}

		/**
		 * A poll that would start at or after expiry fails the flow instead. Any pending poll is
		 * cancelled without interrupting it, so only one scheduled poll is outstanding.
		 */
		private void scheduleAt(long delay) {
			if (isFinished()) {
				return;
			}
			if (SystemClock.elapsedRealtime() + delay >= expiresAt) {
				fail(0, "", "The sign-in code has expired");
				return;
			}
			if (pendingPoll != null) {
				pendingPoll.cancel(false);
			}
			pendingPoll = getScheduler().schedule(DeviceAuthFlow.this::poll, delay, TimeUnit.MILLISECONDS);
		}

		private void scheduleNextPoll() {
			scheduleAt(pollIntervalSeconds * 1000L);
		}

		/**
		 * Sends one token request; its reply returns through deviceAuthorizationResponse and then
		 * handlePollResponse, which clears polling.
		 */
		private void poll() {
			if (isFinished() || polling) {
				return;
			}
			if (SystemClock.elapsedRealtime() >= expiresAt) {
				fail(0, "", "The sign-in code has expired");
				return;
			}
			polling = true;
			pollDeviceTokenNative(nativeId, tokenEndpoint, deviceEndpoint, deviceCode);
		}

		/**
		 * Synchronized because cancel and finish can run on other threads.
		 */
		private synchronized boolean isFinished() {
			return finished;
		}

		/**
		 * A transport error ends the flow. The first reply is the device code reply and returns
		 * before any pending action runs. Later replies are token replies, and after parsing one,
		 * the pending action is posted to the main thread.
		 */
		private void handlePollResponse(String response, int responseCode, String contentType, ErrorResponse error) {
			if (isFinished()) {
				return;
			}
			if (error != null) {
				finish("", "", error);
				return;
			} else if (deviceCode == null) {
				parseDeviceCodeResponse(response, responseCode, contentType);
				return;
			} else {
				polling = false;
				// The next interval is counted from when the reply arrived, not from when the
				// request was sent.
				lastPollTime = SystemClock.elapsedRealtime();
				parseTokenResponse(response, responseCode, contentType);
			}
			// Cleared before posting so the UI can queue a new action for the next reply.
			final Runnable action = pendingAction;
			pendingAction = null;
			if (action != null) {
				getMainHandler().post(action);
			}
		}

		private void parseDeviceCodeResponse(String response, int responseCode, String contentType) {
			try {
				final JSONObject json = new JSONObject(response);
				final String deviceCode = json.optString("device_code");
				final String userCode = json.optString("user_code");
				final String verificationUri = json.optString("verification_uri");
				final String verificationUriComplete = json.optString("verification_uri_complete");
				final int expiresIn = json.optInt("expires_in", 0);
				// Falls back to the verification URI given at the start when the server omits one.
				final String displayedVerificationUri = verificationUri.isEmpty()
					? this.verificationUri : verificationUri;
				// Any missing field ends the flow, using the server's error_description or error
				// text when present.
				if (deviceCode.isEmpty() || userCode.isEmpty() || displayedVerificationUri.isEmpty() || expiresIn <= 0) {
					fail(
						responseCode,
						contentType,
						responseErrorMessage(
							json,
							"The authorization server returned an incomplete device code response"));
					return;
				}
				this.deviceCode = deviceCode;
				// A missing interval gives 5, and 0 or a negative value is raised to 1.
				pollIntervalSeconds = Math.max(1, json.optInt("interval", 5));
				// expires_in is in seconds; for example, 600 sets the deadline to now plus 600000
				// ms.
				expiresAt = SystemClock.elapsedRealtime() + expiresIn * 1000L;
				final boolean hasCompleteUri = !verificationUriComplete.isEmpty();
				final DeviceCodePrompt prompt = new DeviceCodePrompt(
					userCode,
					displayedVerificationUri,
					hasCompleteUri ? verificationUriComplete : displayedVerificationUri,
					hasCompleteUri);
				// The prompt is shown on the main thread while the first poll is scheduled one
				// interval later.
				getMainHandler().post(() -> showPrompt(prompt));
				scheduleNextPoll();
			} catch (JSONException e) {
				fail(responseCode, contentType, exceptionMessage(e, "Could not request a sign-in code"));
			}
		}

		private void parseTokenResponse(String response, int responseCode, String contentType) {
			try {
				final JSONObject json = new JSONObject(response);
				final String accessToken = json.optString("access_token");
				// A non-empty access_token means success; the refresh token is an empty string if
				// the reply has none.
				if (!accessToken.isEmpty()) {
					finish(accessToken, json.optString("refresh_token"), null);
					return;
				}
				final String error = json.optString("error");
				// The user has not finished yet, so the flow polls again after the current
				// interval.
				if ("authorization_pending".equals(error)) {
					scheduleNextPoll();
				} else if ("slow_down".equals(error)) {
					// The longer interval holds for the rest of the flow: 5 becomes 10, then 15
					// after a second slow_down.
					pollIntervalSeconds += 5;
					scheduleNextPoll();
				} else if ("access_denied".equals(error)) {
					fail(responseCode, contentType, responseErrorMessage(json, "Authorization was denied"));
				} else if ("expired_token".equals(error)) {
					fail(responseCode, contentType, responseErrorMessage(json, "The sign-in code has expired"));
				} else {
					fail(responseCode, contentType, responseErrorMessage(json, "Device authorization failed"));
				}
			} catch (JSONException e) {
				fail(responseCode, contentType, exceptionMessage(e, "Device authorization failed"));
			}
		}

		/**
		 * Wraps the message in an ErrorResponse carrying the reply's response code and content
		 * type, or 0 and an empty string when there was no reply.
		 */
		private void fail(int responseCode, String contentType, String message) {
			finish("", "", new ErrorResponse(0, responseCode, message, contentType));
		}

		/**
		 * The check-and-set of finished under the lock makes the outcome go to native only once,
		 * and capturing ui under the same lock means displayPrompt cannot attach a UI that is then
		 * never dismissed.
		 */
		private void finish(String accessToken, String refreshToken, ErrorResponse error) {
			final AuthUi currentUi;
			synchronized (this) {
				if (finished) {
					return;
				}
				finished = true;
				currentUi = ui;
			}
			// activeFlow is cleared only if it is still this flow, so a newer flow that replaced
			// it is kept.
			synchronized (BearerAuthentication.class) {
				if (activeFlow == this) {
					activeFlow = null;
				}
			}
			if (currentUi != null) {
				getMainHandler().post(() -> dismissUi(currentUi));
			}
			notifyDeviceAuthorizationCompleted(
				nativeId, accessToken, refreshToken, error);
		}

		private void dismissUi(AuthUi ui) {
			ui.dismissAuthentication(this);
		}

		private void showPrompt(DeviceCodePrompt prompt) {
			displayPrompt(prompt);
		}

		/**
		 * Runs on the main thread and gets the UI under the class lock, so a UI cleared in the
		 * meantime fails the flow.
		 */
		private void displayPrompt(DeviceCodePrompt prompt) {
			if (isFinished()) {
				return;
			}
			final AuthUi currentUi;
			synchronized (BearerAuthentication.class) {
				currentUi = authUi;
			}
			if (currentUi == null) {
				fail(0, "", "Authentication UI is unavailable");
				return;
			}
			// finished is checked again here because finish may have run since the first check.
			synchronized (this) {
				if (finished) {
					return;
				}
				ui = currentUi;
			}
			// A false result from the UI ends the flow.
			if (!currentUi.showDeviceCode(prompt, this)) {
				fail(0, "", "Authentication UI is unavailable");
			}
		}
	}

	/**
	 * Stores the application context rather than the one passed in, then starts the native side.
	 */
	public static synchronized void initialize(Context context) {
		BearerAuthentication.context = context.getApplicationContext();
		initializeNative();
	}

	public static synchronized void setAuthUi(AuthUi authUi) {
		BearerAuthentication.authUi = authUi;
	}

	/**
	 * Clears only if this UI is still the registered one, so a UI that was already replaced does
	 * not remove its successor.
	 */
	public static synchronized void clearAuthUi(AuthUi authUi) {
		if (BearerAuthentication.authUi == authUi) {
			BearerAuthentication.authUi = null;
		}
	}

	/**
	 * The flow is read under the lock but cancelled outside it, because cancel calls finish, which
	 * takes the flow's own lock and then the class lock.
	 */
	public static void cancelAuthentication() {
		final DeviceAuthFlow flow;
		synchronized (BearerAuthentication.class) {
			flow = activeFlow;
		}
		if (flow != null) {
			flow.cancel();
		}
		cancelNative();
	}

	public static boolean handleUrl(String url) {
		return handleUrlNative(url);
	}

	/**
	 * Called from native. On the main thread the UI may take the URL; otherwise a VIEW intent is
	 * started with FLAG_ACTIVITY_NEW_TASK because the context is not an activity. A missing
	 * context or no matching activity cancels the native side.
	 */
	@Keep
	private static void openBrowser(String url) {
		getMainHandler().post(() -> {
			final AuthUi currentUi;
			final Context currentContext;
			synchronized (BearerAuthentication.class) {
				currentUi = authUi;
				currentContext = context;
			}
			if (currentUi != null && currentUi.handleBrowserUrl(url)) {
				return;
			}
			if (currentContext == null) {
				cancelNative();
				return;
			}
			try {
				final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				currentContext.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				cancelNative();
			}
		});
	}

	/**
	 * Called from native. The new flow becomes active before the old one is cancelled, so the old
	 * flow's finish leaves activeFlow alone. The old flow still reports its cancellation to
	 * native.
	 */
	@Keep
	private static void startDeviceAuthorization(
		long nativeObjectId,
		String clientId,
		String verificationUri,
		String tokenEndpoint,
		String deviceEndpoint,
		String scope) {
		final DeviceAuthFlow flow = new DeviceAuthFlow(
			nativeObjectId, clientId, verificationUri, tokenEndpoint, deviceEndpoint, scope);
		final DeviceAuthFlow previous;
		synchronized (BearerAuthentication.class) {
			previous = activeFlow;
			activeFlow = flow;
		}
		if (previous != null) {
			previous.cancel();
		}
		scheduler.execute(flow::requestDeviceCode);
	}

	/**
	 * Replies whose id does not match the active flow, such as those of a replaced flow, are
	 * dropped. Matching ones are handled on the scheduler thread.
	 */
	@Keep
	private static void deviceAuthorizationResponse(
		long nativeObjectId,
		String body,
		int responseCode,
		String contentType,
		ErrorResponse error) {
		final DeviceAuthFlow flow;
		synchronized (BearerAuthentication.class) {
			flow = activeFlow != null && activeFlow.nativeId == nativeObjectId
				? activeFlow : null;
		}
		if (flow != null) {
			scheduler.execute(() -> flow.handlePollResponse(
				body, responseCode, contentType, error));
		}
	}

	/**
	 * Called from native with methods flattened as grantType, label and url triples.
	 */
	@Keep
	private static void showAuthentication(
		long nativeObjectId,
		String title,
		String message,
		String deviceCode,
		String[] methods,
		String browserLabel,
		String cancelLabel) {
		final List<AuthMethod> allMethods = new ArrayList<>(methods.length / 3);
		// A trailing partial triple is ignored; for example, 7 strings give 2 methods.
		for (int i = 0; i + 2 < methods.length; i += 3) {
			allMethods.add(new AuthMethod(methods[i], methods[i + 1], methods[i + 2]));
		}
		getMainHandler().post(() -> {
			final AuthUi currentUi;
			final Context currentContext;
			synchronized (BearerAuthentication.class) {
				currentUi = authUi;
				currentContext = context;
			}
			// Browser-based methods are hidden when there is no context or no web browser.
			final boolean hasBrowser = currentContext != null
				&& PackageInfoUtil.hasWebBrowser(currentContext);
			final List<AuthMethod> visibleMethods = new ArrayList<>();
			for (AuthMethod method : allMethods) {
				if (method.isDeviceCodeFlow() || hasBrowser) {
					visibleMethods.add(method);
				}
			}
			// With no UI or nothing to show, native gets -1 at once.
			if (currentUi == null || visibleMethods.isEmpty()) {
				authenticationMethodSelectedNative(nativeObjectId, -1);
				return;
			}
			currentUi.showMethodSelection(
				title,
				message,
				deviceCode,
				Collections.unmodifiableList(visibleMethods),
				browserLabel,
				cancelLabel,
				new MethodSelectionListener() {
					// Makes sure native hears about at most one selection; a cancel after a choice
					// is ignored.
					private boolean selected;

					@Override
					public synchronized void onMethodSelected(int methodIndex) {
						if (selected) {
							return;
						}
						selected = true;
						// Maps the index in the shown list back to native's order. For example,
						// with [browser, device code] and no browser, visible index 0 maps to 1.
						// An out-of-range index maps to -1.
						final int nativeMethodIndex = methodIndex < 0 || methodIndex >= visibleMethods.size()
							? -1 : allMethods.indexOf(visibleMethods.get(methodIndex));
						notifyMethodSelected(nativeObjectId, nativeMethodIndex);
					}

					@Override
					public synchronized void cancel() {
						onMethodSelected(-1);
					}
				});
		});
	}

	/**
	 * Draws the QR matrix from native with a 4-module white border. For example, size 25 and
	 * imageSize 400 give moduleSize 400/33 = 12 and a 396-pixel bitmap. Each module is at least 3
	 * pixels, so a small imageSize can give a larger bitmap: 50 gives 99. The method returns null
	 * when the matrix is missing or malformed.
	 */
	public static Bitmap createQrBitmap(String url, int imageSize) {
		// first element is the module count, followed by the modules row by row
		final int[] matrix = qrCodeNative(url);
		if (matrix == null || matrix.length == 0 || matrix[0] <= 0) {
			return null;
		}
		final int size = matrix[0];
		// The array must hold exactly one count followed by size × size modules.
		if (matrix.length != size * size + 1) {
			return null;
		}
		final int border = 4;
		final int moduleSize = Math.max(3, imageSize / (size + border * 2));
		final int pixelSize = moduleSize * (size + border * 2);
		final int[] pixels = new int[pixelSize * pixelSize];
		Arrays.fill(pixels, 0xFFFFFFFF);
		for (int y = 0; y < size; ++y) {
			for (int x = 0; x < size; ++x) {
				// A non-zero module is drawn black; all other pixels stay white.
				if (matrix[1 + y * size + x] != 0) {
					final int pixelX = (x + border) * moduleSize;
					final int pixelY = (y + border) * moduleSize;
					for (int dy = 0; dy < moduleSize; ++dy) {
						// Fills one pixel row of the module for each dy.
						final int offset = (pixelY + dy) * pixelSize + pixelX;
						Arrays.fill(pixels, offset, offset + moduleSize, 0xFF000000);
					}
				}
			}
		}
		return Bitmap.createBitmap(pixels, pixelSize, pixelSize, Bitmap.Config.ARGB_8888);
	}

	private static native void initializeNative();
	private static native void cancelNative();
	private static native boolean handleUrlNative(String url);
	private static native void authenticationMethodSelectedNative(long nativeObjectId, int methodIndex);
	private static native int[] qrCodeNative(String url);
	private static native void requestDeviceCodeNative(
		long nativeId, String clientId, String deviceEndpoint, String scope, String appName);
	private static native void pollDeviceTokenNative(
		long nativeId, String tokenEndpoint, String deviceEndpoint, String deviceCode);
	private static native void deviceAuthorizationCompletedNative(
		long nativeId,
		String accessToken,
		String refreshToken,
		ErrorResponse error);

	static Handler getMainHandler() {
		return mainHandler;
	}

	static ScheduledExecutorService getScheduler() {
		return scheduler;
	}

	static DeviceAuthFlow getActiveFlow() {
		return activeFlow;
	}

	static AuthUi getAuthUi() {
		return authUi;
	}

	static void setActiveFlow(DeviceAuthFlow flow) {
		activeFlow = flow;
	}

	/**
	 * Application label sent with the device code request; empty when no context is set.
	 */
	static String getAppName() {
		final Context currentContext;
		synchronized (BearerAuthentication.class) {
			currentContext = context;
		}
		if (currentContext == null) {
			return "";
		}
		final CharSequence label = currentContext.getApplicationInfo().loadLabel(currentContext.getPackageManager());
		return label != null ? label.toString() : "";
	}

	static void requestDeviceCode(
		long nativeId, String clientId, String deviceEndpoint, String scope, String appName) {
		requestDeviceCodeNative(nativeId, clientId, deviceEndpoint, scope, appName);
	}

	static void pollDeviceToken(long nativeId, String tokenEndpoint, String deviceEndpoint, String deviceCode) {
		pollDeviceTokenNative(nativeId, tokenEndpoint, deviceEndpoint, deviceCode);
	}

	static void notifyMethodSelected(long nativeObjectId, int methodIndex) {
		authenticationMethodSelectedNative(nativeObjectId, methodIndex);
	}

	static void notifyDeviceAuthorizationCompleted(
		long nativeId,
		String accessToken,
		String refreshToken,
		ErrorResponse error) {
		deviceAuthorizationCompletedNative(nativeId, accessToken, refreshToken, error);
	}

	/**
	 * Uses the fallback when the exception message is null or empty.
	 */
	static String exceptionMessage(Exception exception, String fallback) {
		return messageOrDefault(exception, fallback);
	}

	static String responseErrorMessage(JSONObject json, String fallback) {
		return oauthErrorMessage(json, fallback);
	}

	private static String messageOrDefault(Exception exception, String fallback) {
		final String message = exception.getMessage();
		return message == null || message.isEmpty() ? fallback : message;
	}

	/**
	 * Prefers error_description, then the error code, then the fallback.
	 */
	private static String oauthErrorMessage(JSONObject json, String fallback) {
		final String description = json.optString("error_description");
		if (!description.isEmpty()) {
			return description;
		}
		final String error = json.optString("error");
		return error.isEmpty() ? fallback : error;
	}
}
