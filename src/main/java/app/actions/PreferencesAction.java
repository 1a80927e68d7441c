/*
 * Opens the preferences screen for a result with request code 21, optionally at a named screen.
 * The "textSettings" screen also gets panel extras, full-screen mode and no transition animation.
 */
package app.actions;

import android.content.Intent;

import routes.ActivityRoute;

class PreferencesAction extends Action {
    PreferencesAction(ReaderActivityBase readerActivityBase) {
        super(readerActivityBase);
    }

    @Override
    protected void run(Object... args) {
        boolean textSettings;
        Intent intent = ActivityRoute.PREFERENCES.createIntent(this.owner);
        // Only a single String argument selects a screen; run() or run(5) opens the default
        // screen, and the later setFullscreenMode call then switches full-screen mode off.
        if (args.length == 1 && (args[0] instanceof String)) {
            String screen = (String) args[0];
            intent.putExtra("open_screen", screen);
            textSettings = "textSettings".equals(screen);
        } else {
            textSettings = false;
        }
        if (textSettings) {
            intent.putExtra("org.zenvovel.reader.extra.TEXT_SETTINGS_PANEL", true);
            intent.putExtra("org.zenvovel.reader.extra.STATUS_BAR_VISIBLE", this.owner.shouldReserveTopInset());
        }
        this.owner.setFullscreenMode(textSettings);
        this.owner.startActivityForResult(intent, 21);
        if (textSettings) {
            this.owner.overridePendingTransition(0, 0);
        }
    }
}
