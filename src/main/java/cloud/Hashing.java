package cloud;

import android.content.Context;

import settings.BooleanSetting;
import settings.ContentConfigStore;

/**
 * The cloud sign-in settings of one application context; NativeGoogleSignIn asks them whether
 * Google sign-in is turned off.
 */
public final class Hashing {
	public static final class Settings {
		private final BooleanSetting myGoogleSignInDisabled;

		private Settings(ContentConfigStore store) {
			myGoogleSignInDisabled = store.newBooleanSetting("CloudSignIn", "googleSignInDisabled", false);
		}

		/**
		 * True when Google sign-in is turned off, so the cloud sign-in offers the other ways only.
		 */
		public boolean isDisabled() {
			return myGoogleSignInDisabled.isEnabled();
		}
	}

	private static volatile Hashing ourInstance;

	public final Settings settings;

	private Hashing(Context context) {
		settings = new Settings(ContentConfigStore.getInstance(context));
	}

	public static Hashing forContext(Context context) {
		if (ourInstance == null) {
			synchronized (Hashing.class) {
				if (ourInstance == null) {
					final Context appContext = context.getApplicationContext();
					ourInstance = new Hashing(appContext != null ? appContext : context);
				}
			}
		}
		return ourInstance;
	}
}
