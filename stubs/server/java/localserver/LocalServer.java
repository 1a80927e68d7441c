/*
 * Stand-in for the servers the app talks to (catalogue list and OPDS catalogs, OAuth device sign-in and
 * purchase status, cloud sync, release manifest and feedback): one small HTTP server on this machine
 * (127.0.0.1) that computes its answers from its own data folder. Each area installs its handlers from
 * its own class. Start: java -cp target/test-classes localserver.LocalServer [port] [data folder].
 * The app's network stand-ins send requests for the code's ".example" hosts here when the setting
 * "stubs.server" (a system property, e.g. http://127.0.0.1:8808) is set.
 */
package localserver;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class LocalServer {
	public static final String SETTING = "stubs.server";

	private final HttpServer server;
	public final File dataFolder;

	private LocalServer(HttpServer server, File dataFolder) {
		this.server = server;
		this.dataFolder = dataFolder;
	}

	/** Starts the server on the given port (0: any free port) and points the setting at it. */
	public static LocalServer start(int port, File dataFolder) throws IOException {
		final HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		final LocalServer local = new LocalServer(http, dataFolder);
		CatalogService.install(local);
		SyncService.install(local);
		UpdateService.install(local);
		http.start();
		System.setProperty(SETTING, local.url());
		return local;
	}

	public void register(String pathPrefix, HttpHandler handler) {
		server.createContext(pathPrefix, handler);
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		System.clearProperty(SETTING);
	}

	public static void main(String[] args) throws IOException {
		final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8808;
		final File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
		System.out.println("serving " + data + " at " + start(port, data).url());
	}
}
