package app.fonts;

import java.util.Set;
import java.util.function.Function;

/**
 * Turns the discovered font files into the families map. The argument must be a Set of UriFile.
 */
public final class DefaultFontLocator implements Function {
    @Override public final Object apply(Object files) { return FontManager.buildFamilyMap((Set) files); }
}
