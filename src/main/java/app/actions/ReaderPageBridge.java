package app.actions;

import java.util.function.Consumer;

/**
 * Takes the theme switch of the reader's about and settings screen: true for the night theme.
 */
final class ReaderPageBridge implements Consumer<Object> {
    private final ReaderActivityBase activity;

    ReaderPageBridge(ReaderActivityBase activity) {
        this.activity = activity;
    }

    @Override
    public void accept(Object dark) {
        ReaderActivityBase.applyThemeFromStatic(activity, (Boolean) dark);
    }
}
