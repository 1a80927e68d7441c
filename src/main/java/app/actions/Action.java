/*
 * Base for reader actions bound to one owner activity. execute runs the subclass body only when
 * canRun allows it; canRun defaults to isEnabled, which defaults to true.
 */
package app.actions;

public abstract class Action {
    protected final ReaderActivityBase owner;

    protected Action(ReaderActivityBase owner) {
        this.owner = owner;
    }

    protected abstract void run(Object... args);

    public boolean canRun() {
        return isEnabled();
    }

    public boolean isEnabled() {
        return true;
    }

    protected void execute(Object... args) {
        if (canRun()) {
            run(args);
        }
    }
}
