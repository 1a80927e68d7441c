package app.fonts;

import android.graphics.Typeface;

/**
 * Run before a Typeface.Builder is built: the builder falls back to the system font map when a
 * file or its variation settings are rejected, so that map is loaded first.
 */
public final class TypefaceSupport {
    private static volatile boolean prepared;

    private TypefaceSupport() {
    }

    public static void prepare() {
        if (!prepared) {
            // Reading a system typeface runs Typeface's static initialisation, which loads the map.
            prepared = Typeface.DEFAULT != null;
        }
    }
}
