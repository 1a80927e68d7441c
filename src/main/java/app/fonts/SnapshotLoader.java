/*
 * Adapts FontManager's file parsing to a Function, so each snapshot's AsyncFileCache can load
 * discovered font files through the manager.
 */
package app.fonts;

import java.util.function.Function;

import org.zenvovel.filesystem.UriFile;

public final class SnapshotLoader implements Function {
    public final FontManager manager;
    public SnapshotLoader(FontManager manager) { this.manager = manager; }
    @Override public final Object apply(Object file) { return FontManager.FontSnapshot.loadFile(manager, (UriFile) file); }
}
