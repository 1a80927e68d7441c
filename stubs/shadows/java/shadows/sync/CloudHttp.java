/*
 * Part of the stand-in for the native cloud sync engine (the shadows of this package): its HTTP
 * client, over java.net.HttpURLConnection. The cloud server is https://books.example/; when the
 * setting "stubs.server" (see localserver.LocalServer) is set, requests for the code's hosts
 * ("*.example") go to that URL instead (HttpEngine.route). Failures carry the engine's (libcurl's) codes: 6 host not
 * resolved, 7 no connection, 28 timeout, 56 other; an HTTP error status keeps its status.
 */
package shadows.sync;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

final class CloudHttp {
	static final String SERVER = "https://books.example/";

	/** A failed request: the engine's code (0 for an HTTP error status), the HTTP status, the URL. */
	static final class Failure extends Exception {
		final int code;
		final int httpCode;
		final String url;

		Failure(int code, int httpCode, String message, String url) {
			super(message);
			this.code = code;
			this.httpCode = httpCode;
			this.url = url;
		}
	}

	/** Receives the bytes of an answer as they come. */
	interface Sink {
		void write(byte[] buffer, int length, long total) throws IOException;
	}

	private CloudHttp() {
	}

	/** An absolute URL for a path of the cloud server, or the URL itself when it is absolute. */
	static String absolute(String pathOrUrl) {
		return URI.create(SERVER).resolve(pathOrUrl).toString();
	}

	static String text(String method, String pathOrUrl, String token, String body) throws Failure {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		request(method, pathOrUrl, token, body == null ? null : body.getBytes(StandardCharsets.UTF_8),
			(buffer, length, total) -> out.write(buffer, 0, length));
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	static void request(String method, String pathOrUrl, String token, byte[] body, Sink sink) throws Failure {
		final String url = absolute(pathOrUrl);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(shadows.network.HttpEngine.route(url)).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			connection.setRequestMethod(method);
			if (token != null) {
				connection.setRequestProperty("Authorization", "Bearer " + token);
			}
			if (body != null) {
				connection.setDoOutput(true);
				connection.setFixedLengthStreamingMode(body.length);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body);
				}
			}
			final int status = connection.getResponseCode();
			if (status >= 400) {
				throw new Failure(0, status, "HTTP " + status, url);
			}
			final long total = connection.getContentLengthLong();
			try (InputStream in = connection.getInputStream()) {
				final byte[] buffer = new byte[16384];
				for (int n; (n = in.read(buffer)) > 0; ) {
					sink.write(buffer, n, total);
				}
			}
		} catch (UnknownHostException e) {
			throw new Failure(6, 0, "Could not resolve host", url);
		} catch (ConnectException e) {
			throw new Failure(7, 0, "Could not connect to server", url);
		} catch (SocketTimeoutException e) {
			throw new Failure(28, 0, "Timeout was reached", url);
		} catch (IOException | IllegalArgumentException e) {
			throw new Failure(56, 0, String.valueOf(e.getMessage()), url);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
