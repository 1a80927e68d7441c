/*
 * Stand-in (Robolectric shadow) for the native method setApplicationContext(Context) of
 * org.zenvovel.nativelib.NativeFormats, which hands the native engine the application context it
 * calls Java back with. The engine's work is done by the other shadows in this package, so the
 * context is only kept here, readable through applicationContext().
 * Needs the package org.zenvovel.nativelib instrumented (robolectric.properties).
 */
package shadows.nativelib;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.zenvovel.nativelib.NativeFormats;

@Implements(NativeFormats.class)
public class ShadowNativeFormats {
	private static volatile Context applicationContext;

	@Implementation
	protected static void setApplicationContext(Context context) {
		if (context == null) {
			throw new NullPointerException("application context");
		}
		applicationContext = context;
	}

	/**
	 * The context last handed to the engine; null before NativeFormats.initialize.
	 */
	public static Context applicationContext() {
		return applicationContext;
	}

	@Resetter
	public static void forgetContext() {
		applicationContext = null;
	}
}
