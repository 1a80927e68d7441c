/*
 * Creates a Typeface.Builder that loads its font from a given file.
 */
package app.fonts;

import android.graphics.Typeface;

import java.io.File;

public abstract class TypefaceBuilders {
    public static Typeface.Builder createBuilder(File fontFile) {
        return new Typeface.Builder(fontFile);
    }
}
