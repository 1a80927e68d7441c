/*
 * Binds the shelf display settings held by AppComponent to their preferences and shows only those
 * that matter for the chosen view type. Cover options are visible in covers mode and list options
 * in list mode. applyViewType runs once at creation to match the stored value and again on each
 * view-type change, so the visible set follows the selection at once.
 */
package org.zenvovel.prefs;

import android.os.Bundle;

import androidx.preference.Preference;

import org.zenvovel.library.bookshelf.AppComponent;
import org.zenvovel.library.bookshelf.AppComponent.ShelfViewType;

import res.PreferenceXml;

public class LibraryShelvesFragment extends BaseFragment {

    /**
     * The new value arrives as the enum constant's name; valueOf throws IllegalArgumentException
     * for any other string. Returning true keeps the change.
     */
    private boolean onViewTypeChanged(Preference preference, Object value) {
        applyViewType(ShelfViewType.valueOf(value.toString()));
        return true;
    }

    /**
     * Shows or hides the preference with the given key; the result of findPreference is used
     * unchecked, so each key must exist in the loaded XML.
     */
    private void setPreferenceChecked(String key, boolean checked) {
        getPreferenceScreen().findPreference(key).setVisible(checked);
    }

    /**
     * Covers mode shows the three cover options and hides the three list options, list mode the
     * reverse; a view type that is neither hides all six.
     */
    private void applyViewType(ShelfViewType viewType) {
        final boolean covers = viewType == ShelfViewType.covers;
        setPreferenceChecked("prefs:library:showProgressUnderCover", covers);
        setPreferenceChecked("prefs:library:coversColumnsPortrait", covers);
        setPreferenceChecked("prefs:library:coversColumnsLandscape", covers);
        final boolean list = viewType == ShelfViewType.list;
        setPreferenceChecked("prefs:library:listColumnsPortrait", list);
        setPreferenceChecked("prefs:library:listColumnsLandscape", list);
        setPreferenceChecked("prefs:library:showAuthorsInListMode", list);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(PreferenceXml.libraryShelves);

        final AppComponent component = AppComponent.instanceFor(requireContext());

        final EnumPreference viewTypePreference =
                (EnumPreference) getPreferenceScreen().findPreference("prefs:library:viewType");
        // The mapper turns each ShelfViewType into the string resource used as its label.
        viewTypePreference.setOption(component.viewType, v -> ((ShelfViewType) v).stringResourceId);
        viewTypePreference.setOnPreferenceChangeListener(this::onViewTypeChanged);

        ((BooleanPreference) getPreferenceScreen().findPreference("prefs:library:showProgressUnderCover")).setOption(component.showProgressUnderCover);
        ((RangePreference) getPreferenceScreen().findPreference("prefs:library:coversColumnsPortrait")).setOption(component.coversColumnsPortrait);
        ((RangePreference) getPreferenceScreen().findPreference("prefs:library:coversColumnsLandscape")).setOption(component.coversColumnsLandscape);
        ((RangePreference) getPreferenceScreen().findPreference("prefs:library:listColumnsPortrait")).setOption(component.listColumnsPortrait);
        ((RangePreference) getPreferenceScreen().findPreference("prefs:library:listColumnsLandscape")).setOption(component.listColumnsLandscape);
        ((BooleanPreference) getPreferenceScreen().findPreference("prefs:library:showAuthorsInListMode")).setOption(component.showAuthorsInListMode);

        // The change listener fires only on user changes, so the initial visibility has to be set
        // here from the stored value.
        applyViewType((ShelfViewType) component.viewType.getValue());
    }
}
