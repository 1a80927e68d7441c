/*
 * Sends a feedback body as a signed HTTPS POST and maps the HTTP status to a SubmitResult. It also
 * remembers a server's Retry-After window so later calls fail fast without touching the network.
 * The static submit goes through one shared default instance, so that rate-limit deadline is
 * shared by every caller using it. submitFeedback checks the deadline, then the secret's format,
 * then asks FeedbackRequestCodec for a nonce and signature, writes the body and hands the
 * connection to parseResponse.
 */
package app.update;

import android.os.SystemClock;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.function.LongSupplier;

/**
 * Submits feedback to the signed API endpoint.
 */
public final class FeedbackClient {
	public enum SubmitResult {
		ACCEPTED,
		INVALID,
		AUTHENTICATION_FAILED,
		RATE_LIMITED,
		TEMPORARILY_UNAVAILABLE,
		UNCERTAIN,
		NOT_CONFIGURED,
		FAILED
	}

	/**
	 * SystemClock.elapsedRealtime is monotonic, so a Retry-After deadline measured with it is not
	 * shifted by wall-clock changes.
	 */
	private static final FeedbackClient DEFAULT_CLIENT = new FeedbackClient(
		SystemClock::elapsedRealtime,
		url -> (HttpURLConnection) url.openConnection()
	);

	/**
	 * Seam for the package-private constructor, letting callers other than the default instance
	 * supply their own connections.
	 */
	interface ConnectionOpener {
		HttpURLConnection openConnection(URL url) throws IOException;
	}

	private final LongSupplier clock;

	private final ConnectionOpener connectionFactory;

	/**
	 * Deadline in clock milliseconds; it stays 0 until a 429 carries a usable Retry-After. It is
	 * volatile so a deadline written on one thread is seen by calls on others.
	 */
	private volatile long rateLimitedUntil;

	FeedbackClient(LongSupplier clock, ConnectionOpener connectionFactory) {
		this.clock = clock;
		this.connectionFactory = connectionFactory;
	}

	/**
	 * Only the delta-seconds form is honoured; a date value fails parsing and is ignored. The
	 * value is capped at one day: "120" sets the deadline to now + 120000 ms, "999999" to now +
	 * 86400000 ms. Zero or negative values leave the old deadline.
	 */
	private void applyRetryAfter(String headerValue) {
		if (headerValue == null) return;
		try {
			long seconds = Math.min(86400L, Long.parseLong(headerValue.trim()));
			if (seconds > 0) {
				rateLimitedUntil = clock.getAsLong() + seconds * 1000L;
			}
		} catch (NumberFormatException e) {
			// Ignore malformed Retry-After values.
		}
	}

	/**
	 * Only 201 counts as accepted, so a 200 or a redirect status falls through to FAILED. 409 is
	 * reported the same way as 401.
	 */
	private SubmitResult parseResponse(HttpURLConnection connection)
		throws IOException {
		int status = connection.getResponseCode();
		if (status == 201) return SubmitResult.ACCEPTED;
		if (status == 429) {
			applyRetryAfter(connection.getHeaderField("Retry-After"));
			return SubmitResult.RATE_LIMITED;
		}
		if (status == 503) return SubmitResult.TEMPORARILY_UNAVAILABLE;
		if (status == 400) return SubmitResult.INVALID;
		if (status == 401 || status == 409) {
			return SubmitResult.AUTHENTICATION_FAILED;
		}
		return SubmitResult.FAILED;
	}

	public static SubmitResult submit(byte[] body, String configuredSecret) {
		return DEFAULT_CLIENT.submitFeedback(body, configuredSecret);
	}

	SubmitResult submitFeedback(byte[] body, String configuredSecret) {
		// Checked first so a rate-limited client opens no connection and does no signing.
		if (clock.getAsLong() < rateLimitedUntil) return SubmitResult.RATE_LIMITED;
		if (configuredSecret == null ||
			!configuredSecret.matches("[0-9a-f]{64}")) {
			return SubmitResult.NOT_CONFIGURED;
		}

		HttpURLConnection connection = null;
		try {
			// The signed timestamp is wall-clock Unix seconds, unlike the elapsed-time clock used
			// for rate limiting.
			long timestamp = System.currentTimeMillis() / 1000L;
			SecureRandom random = new SecureRandom();
			String nonce = FeedbackRequestCodec.newNonce(random);
			String signature = FeedbackRequestCodec.signRequest(
				configuredSecret,
				timestamp,
				nonce,
				body
			);

			connection = connectionFactory.openConnection(
				URI.create("https://reader-feedback.example/api/v1/feedback").toURL()
			);
			// With redirects off, a 3xx comes back as its own status and ends as FAILED.
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setUseCaches(false);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			// Fixed-length mode requires exactly body.length bytes to be written below.
			connection.setFixedLengthStreamingMode(body.length);
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty(
				"X-ZalneMex-Timestamp",
				Long.toString(timestamp)
			);
			connection.setRequestProperty("X-ZalneMex-Nonce", nonce);
			connection.setRequestProperty(
				"X-ZalneMex-Signature",
				signature
			);

			// Closing the stream here finishes the upload before the response code is read.
			try (OutputStream output = connection.getOutputStream()) {
				output.write(body);
			}
			return parseResponse(connection);
		} catch (GeneralSecurityException e) {
			return SubmitResult.NOT_CONFIGURED;
		} catch (IOException e) {
			return SubmitResult.UNCERTAIN;
		} catch (Throwable e) {
			return SubmitResult.FAILED;
		} finally {
			// Runs on every path once a connection was opened, including exceptions.
			if (connection != null) connection.disconnect();
		}
	}
}
