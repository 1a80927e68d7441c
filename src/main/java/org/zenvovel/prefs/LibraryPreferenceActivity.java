/*
 * Library settings screen that opens on the section named by the string extra
 * "org.zenvovel.prefs.LIBRARY_SECTION", showing catalogues, sync or shelves settings.
 */
package org.zenvovel.prefs;

import android.view.Menu;

import androidx.fragment.app.Fragment;

public final class LibraryPreferenceActivity extends PreferenceActivity {

    /**
     * Null is handled before the switch because switching on a null String throws
     * NullPointerException.
     */
    private static Fragment fragmentForSection(String section) {
        // Unknown or absent sections fall back to the shelves list.
        if (section == null) {
            return new LibraryShelvesFragment();
        }
        return switch (section) {
            case "catalogues" -> new LibraryCataloguesFragment();
            case "sync" -> new SyncFragment();
            case "shelves" -> new LibraryShelvesFragment();
            default -> new LibraryShelvesFragment();
        };
    }

    @Override
    protected Fragment createInitialFragment() {
        final String section =
                getIntent().getStringExtra("org.zenvovel.prefs.LIBRARY_SECTION");
        return fragmentForSection(section);
    }

    @Override
    protected boolean isTextSettingsScreen() {
        return true;
    }

    /**
     * Returning false means no options menu is shown for this screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }
}
