package app.fonts;

import java.util.function.Function;

/**
 * Gives the empty per-style typeface array for a family name in the style cache.
 */
public final class TypefaceArrayFactory implements Function {
    @Override public final Object apply(Object name) { return FontManager.newStyleArray((String) name); }
}
