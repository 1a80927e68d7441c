/*
 * Action with a checked state, which ActionRegistry.getState reports as TRUE or FALSE.
 */
package app.actions;

public abstract class ToggleAction extends Action {
    protected ToggleAction(ReaderActivityBase readerActivityBase) {
        super(readerActivityBase);
    }

    public abstract boolean isChecked();
}
