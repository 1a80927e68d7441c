/*
 * Stand-in at the connection layer of app.update.FeedbackClient (a Robolectric shadow of its
 * constructor): the feedback POST goes to https://reader-feedback.example, a host that exists only as
 * a placeholder. The client's own connection opener is kept and wrapped, so that when the setting
 * "stubs.server" is set the ".example" hosts are opened on the local server instead (the same routing
 * as the network engine's stand-in, shadows.network.HttpEngine); without the setting the URL is
 * opened unchanged. Everything else (signing, headers, timeouts, results) is the client's own code.
 * Needs app.update.FeedbackClient instrumented (robolectric.properties); being instrumented, the class reads
 * the time for its signed timestamp from the host's device clock (SystemClock), as on a device.
 */
package shadows.update;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.function.LongSupplier;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.update.FeedbackClient;

@Implements(value = FeedbackClient.class, isInAndroidSdk = false)
public class ShadowFeedbackClient {
	private static final String SETTING = "stubs.server";
	private static final String OPENER = "app.update.FeedbackClient$ConnectionOpener";

	@RealObject
	private FeedbackClient realClient;

	@Implementation
	protected void __constructor__(LongSupplier clock, @ClassName(OPENER) Object opener) throws ClassNotFoundException {
		final Class<?> openerType = Class.forName(OPENER, false, FeedbackClient.class.getClassLoader());
		final Object routed = Proxy.newProxyInstance(openerType.getClassLoader(), new Class<?>[] {openerType},
			(proxy, method, args) -> {
				if (!"openConnection".equals(method.getName())) {
					return method.invoke(opener, args);
				}
				final URL url = route((URL) args[0]);
				return open(method, opener, url);
			});
		Shadow.invokeConstructor(FeedbackClient.class, realClient,
			ClassParameter.from(LongSupplier.class, clock), ClassParameter.from(openerType, routed));
	}

	/** The URL itself, or the same path and query on the local server when the setting is set and the host is ".example". */
	private static URL route(URL url) throws MalformedURLException {
		final String server = System.getProperty(SETTING);
		final String host = url.getHost().toLowerCase(Locale.ROOT);
		if (server == null || server.isEmpty() || !host.endsWith(".example")) {
			return url;
		}
		return new URL(server.replaceAll("/+$", "") + url.getFile());
	}

	private static Object open(Method method, Object opener, URL url) throws Throwable {
		method.setAccessible(true);
		try {
			return method.invoke(opener, url);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
