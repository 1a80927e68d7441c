/*
 * Creates a Typeface.Builder that reads the given font file.
 */
package app.frontlight;

import android.graphics.Typeface;

import java.io.File;

public abstract class FontFileBuilders {
    public static Typeface.Builder builder(File file) {
        return new Typeface.Builder(file);
    }
}
