/*
 * Part of the stand-in for the native network engine (ShadowNativeBridge): real HTTP over
 * java.net.HttpURLConnection, in place of the engine's curl-like client. Hosts of the code
 * ("*.example") are sent to the local server when the setting "stubs.server" is set; redirects are
 * followed by hand so that they are routed the same way. Failures carry the engine's (libcurl's)
 * error codes: 6 host not resolved (always for "*.example" without the setting), 7 no connection, 28 timeout, 60 TLS, 63 too large, 56 other.
 */
package shadows.network;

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
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;

public final class HttpEngine {
	/** The setting that points the code's hosts at this machine (see localserver.LocalServer). */
	public static final String SETTING = "stubs.server";

	/** The engine answers its callers on its own threads, as the native engine does. */
	static final ExecutorService WORKERS = Executors.newCachedThreadPool(r -> {
		final Thread thread = new Thread(r, "native-network");
		thread.setDaemon(true);
		return thread;
	});

	/** A failed transfer, with the engine's error code. */
	public static final class Failure extends Exception {
		public final int code;
		public final int httpCode;
		public final String url;

		Failure(int code, int httpCode, String message, String url) {
			super(message);
			this.code = code;
			this.httpCode = httpCode;
			this.url = url;
		}
	}

	/** A received answer: status, body, and the headers as name/value pairs. */
	public static final class Response {
		public final int status;
		public final byte[] body;
		public final String[] headers;
		public final String url;

		Response(int status, byte[] body, String[] headers, String url) {
			this.status = status;
			this.body = body;
			this.headers = headers;
			this.url = url;
		}

		public String header(String name) {
			for (int i = 0; i + 1 < headers.length; i += 2) {
				if (headers[i].equalsIgnoreCase(name)) {
					return headers[i + 1];
				}
			}
			return null;
		}
	}

	/** Receives the body of a download as it arrives. */
	public interface Sink {
		OutputStream open() throws IOException;

		void progress(long loaded, long total);
	}

	private HttpEngine() {
	}

	/** The address actually connected for the url: a ".example" host goes to the local server when it is set. */
	public static String route(String url) {
		final String server = System.getProperty(SETTING);
		if (server == null || server.isEmpty()) {
			return url;
		}
		try {
			final URI uri = new URI(url);
			final String host = uri.getHost();
			if (host == null || !host.toLowerCase(Locale.ROOT).endsWith(".example")) {
				return url;
			}
			final String rest = uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
			return server.replaceAll("/+$", "") + (rest.startsWith("/") ? rest : "/" + rest);
		} catch (Exception e) {
			return url;
		}
	}

	/** GET (or POST when form is given) with the header pairs; a body above maxBytes fails with 63. */
	public static Response request(String url, String[] headers, String[] form, long maxBytes, Sink sink) throws Failure {
		String current = url;
		for (int hop = 0; hop < 6; hop++) {
			final Response response = once(current, headers, form, maxBytes, sink);
			final String location = response.header("Location");
			if (response.status / 100 == 3 && response.status != 304 && location != null) {
				current = URI.create(current).resolve(location).toString();
				form = null;
				continue;
			}
			return response;
		}
		throw new Failure(47, 0, "Too many redirects", url);
	}

	private static Response once(String url, String[] headers, String[] form, long maxBytes, Sink sink) throws Failure {
		HttpURLConnection connection = null;
		try {
			final URL target = new URL(route(url));
			if (target.getHost().toLowerCase(Locale.ROOT).endsWith(".example")) {
				// reserved names (RFC 2606) never resolve; no lookup is sent for them
				throw new Failure(6, 0, "Could not resolve host", url);
			}
			if (!"http".equals(target.getProtocol()) && !"https".equals(target.getProtocol())) {
				throw new Failure(1, 0, "Unsupported protocol", url);
			}
			connection = (HttpURLConnection) target.openConnection();
			final URL asked = new URL(url);
			if (!asked.getHost().equals(target.getHost())) {
				// as a proxy tells the server the address the client asked for
				connection.setRequestProperty("X-Forwarded-Host", asked.getAuthority());
				connection.setRequestProperty("X-Forwarded-Proto", asked.getProtocol());
			}
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(10_000);
			connection.setReadTimeout(20_000);
			for (int i = 0; headers != null && i + 1 < headers.length; i += 2) {
				if (headers[i] != null && headers[i + 1] != null) {
					connection.setRequestProperty(headers[i], headers[i + 1]);
				}
			}
			if (form != null) {
				final byte[] payload = formBody(form).getBytes("UTF-8");
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(payload);
				}
			}
			final int status = connection.getResponseCode();
			final List<String> pairs = new ArrayList<>();
			for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
				if (field.getKey() != null) {
					for (String value : field.getValue()) {
						pairs.add(field.getKey());
						pairs.add(value);
					}
				}
			}
			final long total = connection.getContentLengthLong();
			if (total > maxBytes) {
				throw new Failure(63, status, "Maximum file size exceeded", url);
			}
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			final boolean toSink = sink != null && status / 100 == 2;
			try (OutputStream out = toSink ? sink.open() : buffer) {
				if (in != null) {
					final byte[] chunk = new byte[16384];
					long loaded = 0;
					for (int n; (n = in.read(chunk)) > 0; ) {
						loaded += n;
						if (loaded > maxBytes) {
							throw new Failure(63, status, "Maximum file size exceeded", url);
						}
						out.write(chunk, 0, n);
						if (toSink) {
							sink.progress(loaded, Math.max(total, 0));
						}
					}
					in.close();
				}
			}
			return new Response(status, buffer.toByteArray(), pairs.toArray(new String[0]), url);
		} catch (Failure f) {
			throw f;
		} catch (UnknownHostException e) {
			throw new Failure(6, 0, "Could not resolve host", url);
		} catch (ConnectException e) {
			throw new Failure(7, 0, "Could not connect to server", url);
		} catch (SocketTimeoutException e) {
			throw new Failure(28, 0, "Timeout was reached", url);
		} catch (SSLException e) {
			throw new Failure(60, 0, "SSL peer certificate or SSH remote key was not OK", url);
		} catch (IOException | IllegalArgumentException e) {
			throw new Failure(56, 0, "Failure when receiving data from the peer", url);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	static String formBody(String[] form) throws IOException {
		final StringBuilder body = new StringBuilder();
		for (int i = 0; i + 1 < form.length; i += 2) {
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(java.net.URLEncoder.encode(form[i], "UTF-8")).append('=')
				.append(java.net.URLEncoder.encode(form[i + 1] == null ? "" : form[i + 1], "UTF-8"));
		}
		return body.toString();
	}
}
