/*
 * Maps action names to actions so callers can query and run them by name. An unknown name reads as
 * unavailable, disabled and UNDEFINED rather than raising an error.
 */
package app.actions;

import java.util.HashMap;

public final class ActionRegistry {
    private final HashMap actions = new HashMap();
    private volatile int invokeCount = 0;

    /**
     * Registering a name again replaces the earlier action.
     */
    public void register(String name, Action action) {
        this.actions.put(name, action);
    }

    /**
     * Only ToggleAction entries have a TRUE or FALSE state; any other action, or a missing one,
     * yields UNDEFINED.
     */
    public ui.ToolbarVisibility getState(String name) {
        Action action = (Action) this.actions.get(name);
        if (action instanceof ToggleAction) {
            return ((ToggleAction) action).isChecked() ? ui.ToolbarVisibility.TRUE : ui.ToolbarVisibility.FALSE;
        }
        return ui.ToolbarVisibility.UNDEFINED;
    }

    public boolean isAvailable(String name) {
        Action action = (Action) this.actions.get(name);
        return action != null && action.canRun();
    }

    public boolean isEnabled(String name) {
        Action action = (Action) this.actions.get(name);
        return action != null && action.isEnabled();
    }

    public void reset() {
        this.invokeCount = 0;
    }

    /**
     * A null or unknown name, or an action whose canRun is false, returns false without running
     * anything; invokeCount counts only runs that get past this check.
     */
    public boolean run(String name, Object... args) {
        Action action = name != null ? (Action) this.actions.get(name) : null;
        if (action == null || !action.canRun()) {
            return false;
        }
        action.execute(args);
        this.invokeCount++;
        return true;
    }
}
