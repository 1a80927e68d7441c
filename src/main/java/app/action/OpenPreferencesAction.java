/*
 * Opens preferences by running the registry's "preferences" action with the argument
 * "textSettings".
 */
package app.action;

import app.actions.Action;

import org.zenvovel.app.FBReaderTextActivity;

public class OpenPreferencesAction extends Action {
    public OpenPreferencesAction(FBReaderTextActivity activity) {
        super(activity);
    }

    @Override
    protected void run(Object... args) {
        ((FBReaderTextActivity) this.owner).actionRegistry.run("preferences", "textSettings");
    }
}
