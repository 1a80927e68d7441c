package routes;

import android.content.Context;
import android.content.Intent;

/**
 * Identity of the running application. The application id is the package name (app.zalnemex);
 * the provider authorities, the broadcast actions and the app-private intents are derived from
 * it.
 */
public final class AppIdentityProvider {
	private static volatile AppIdentityProvider instance;

	private final String myApplicationId;

	private AppIdentityProvider(Context context) {
		myApplicationId = context.getPackageName();
	}

	/**
	 * Created from the first context; later calls reuse it until refresh.
	 */
	public static AppIdentityProvider getInstance(Context context) {
		AppIdentityProvider provider = instance;
		if (provider == null) {
			synchronized (AppIdentityProvider.class) {
				provider = instance;
				if (provider == null) {
					provider = new AppIdentityProvider(context.getApplicationContext() != null
						? context.getApplicationContext() : context);
					instance = provider;
				}
			}
		}
		return provider;
	}

	/**
	 * Reads the identity again from the given context, replacing the cached one.
	 */
	public static void refresh(Context context) {
		synchronized (AppIdentityProvider.class) {
			instance = new AppIdentityProvider(context.getApplicationContext() != null
				? context.getApplicationContext() : context);
		}
	}

	public String getApplicationId() {
		return myApplicationId;
	}

	/**
	 * This build holds no licence, purchase or unlock source for the application itself (the
	 * tree has no such check), so it never runs as the full version and the entries reserved for
	 * the full version stay disabled.
	 */
	public boolean isFullVersion() {
		return false;
	}

	/**
	 * A broadcast intent for the given action, addressed to this application's package only, so
	 * that its own manifest receivers get it and no other app does.
	 */
	public Intent intentFor(String action) {
		return new Intent(action).setPackage(myApplicationId);
	}
}
