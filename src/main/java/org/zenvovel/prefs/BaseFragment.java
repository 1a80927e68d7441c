/*
 * Base for the settings screens that adds shared behaviour to every preference fragment. It clears
 * icon space and single-line titles after XML loading, and shows the screen title as the activity
 * title on resume. Once the activity exists, it wraps each click listener so a click first
 * collapses every other inline control. It routes dialogs for custom preference types to their own
 * dialog fragments and leaves other types to the library.
 */
package org.zenvovel.prefs;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

public abstract class BaseFragment extends PreferenceFragmentCompat {
	/**
	 * Walks the tree depth first. It collapses each inline control except the clicked one and
	 * recurses only into groups that are not inline controls themselves.
	 */
	private void disableOtherInlineControls(PreferenceGroup group, Preference exclude) {
		for (int i = 0; i < group.getPreferenceCount(); ++i) {
			final Preference child = group.getPreference(i);
			if (child instanceof InlineControlPreference && child != exclude) {
				((InlineControlPreference)child).collapse();
			} else if (child instanceof PreferenceGroup) {
				disableOtherInlineControls((PreferenceGroup)child, exclude);
			}
		}
	}

	/**
	 * Captures the listener present at this moment. A listener set later replaces the wrapper, so
	 * that preference then stops collapsing the others.
	 */
	private void attachClickHandlers(PreferenceGroup group) {
		for (int idx = 0; idx < group.getPreferenceCount(); ++idx) {
			final Preference preference = group.getPreference(idx);
			final Preference.OnPreferenceClickListener listener = preference.getOnPreferenceClickListener();
			preference.setOnPreferenceClickListener(pref -> onPreferenceClicked(listener, pref));
			if (preference instanceof PreferenceGroup) {
				attachClickHandlers((PreferenceGroup)preference);
			}
		}
	}

	private boolean onPreferenceClicked(Preference.OnPreferenceClickListener listener, Preference pref) {
		disableOtherInlineControls(getPreferenceScreen(), pref);
		// Returns false when there is no original listener, which lets the library go on with its
		// default click handling, such as opening a dialog.
		return listener != null && listener.onPreferenceClick(pref);
	}

	@Override
	public void onResume() {
		super.onResume();

		getActivity().setTitle(getPreferenceScreen().getTitle());
	}

	@Override
	public void addPreferencesFromResource(int preferencesResId) {
		super.addPreferencesFromResource(preferencesResId);

		// Apply the same flags to the top-level preferences and to the children of categories.
		for (int idx = 0; idx < getPreferenceScreen().getPreferenceCount(); ++idx) {
			final Preference preference = getPreferenceScreen().getPreference(idx);
			preference.setIconSpaceReserved(false);
			preference.setSingleLineTitle(false);
			if (preference instanceof PreferenceCategory) {
				final PreferenceCategory category = (PreferenceCategory)preference;
				for (int childIdx = 0; childIdx < category.getPreferenceCount(); ++childIdx) {
					category.getPreference(childIdx).setIconSpaceReserved(false);
					category.getPreference(childIdx).setSingleLineTitle(false);
				}
			}
		}
	}

	@Override
	public void onDisplayPreferenceDialog(Preference preference) {
		PreferenceDialogFragmentCompat f = null;

		// Rescans fonts before any dialog so the list shows fonts added since the screen was
		// built.
		if (preference instanceof FontPreference) {
			((FontPreference)preference).refreshFonts();
		}

		if (preference instanceof InfoPreference) {
			f = InfoPreferenceDialogFragment.newInstance(preference.getKey());
		} else if (preference instanceof ExtendedListPreference) {
			f = ExtendedListPreferenceDialogFragment.newInstance(preference.getKey());
		} else if (preference instanceof StringPreference) {
			f = StringPreferenceDialog.newInstance(preference.getKey());
		} else if (preference instanceof ColorPreference) {
			f = ColorPreferenceDialogFragment.newInstance(preference.getKey());
		}

		if (f != null) {
			// The target fragment is how the dialog finds its preference by key.
			f.setTargetFragment(this, 0);
			f.show(getParentFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
		} else {
			// Types without a custom dialog fall back to the library's own dialogs.
			super.onDisplayPreferenceDialog(preference);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreatePreferences, so the whole tree and any listeners set there already
		// exist when they are wrapped.
		attachClickHandlers(getPreferenceScreen());
	}
}
