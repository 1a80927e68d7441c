package app.actions;

import java.util.function.Consumer;

/**
 * Takes the links that the reader's about screen opens.
 */
final class ReaderTextBridge implements Consumer<Object> {
    private final ReaderActivityBase activity;

    ReaderTextBridge(ReaderActivityBase activity) {
        this.activity = activity;
    }

    @Override
    public void accept(Object link) {
        ReaderActivityBase.showMessageFromStatic(activity, (String) link);
    }
}
