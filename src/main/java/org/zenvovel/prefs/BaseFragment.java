package org.zenvovel.prefs;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

/**
 * Base for settings screens. Clicking any preference collapses every other inline control on the
 * screen, including ones inside nested groups.
 */
public abstract class BaseFragment extends PreferenceFragmentCompat {
	private void disableOtherInlineControls(PreferenceGroup group, Preference exclude) {
		for (int i = 0; i < group.S0(); ++i) {
			final Preference child = group.R0(i);
			// An inline control that is also a group is collapsed without recursing into it.
			if (child instanceof InlineControlPreference && child != exclude) {
				((InlineControlPreference)child).collapse();
			} else if (child instanceof PreferenceGroup) {
				disableOtherInlineControls((PreferenceGroup)child, exclude);
			}
		}
	}

	private void attachClickHandlers(PreferenceGroup group) {
		for (int idx = 0; idx < group.S0(); ++idx) {
			final Preference preference = group.R0(idx);
			final Preference.OnPreferenceClickListener listener = preference.q();
			// Wraps the listener the preference already had. A listener set after this replaces
			// the wrapper and skips the collapsing.
			preference.setOnPreferenceClickListener(pref -> onPreferenceClicked(listener, pref));
			if (preference instanceof PreferenceGroup) {
				attachClickHandlers((PreferenceGroup)preference);
			}
		}
	}

	private boolean onPreferenceClicked(Preference.OnPreferenceClickListener listener, Preference pref) {
		disableOtherInlineControls(U1(), pref);
		// With no original listener, the click is reported as not handled.
		return listener != null && listener.onPreferenceClick(pref);
	}

	@Override
	public void O0() {
		super.O0();

		o().setTitle(U1().C());
	}

	@Override
	public void P1(int preferencesResId) {
		super.P1(preferencesResId);

		// Apply the same flags to the top-level preferences and to the children of categories.
		for (int idx = 0; idx < U1().S0(); ++idx) {
			final Preference preference = U1().R0(idx);
			preference.r0(false);
			preference.z0(false);
			if (preference instanceof PreferenceCategory) {
				final PreferenceCategory category = (PreferenceCategory)preference;
				// Only one level of categories is visited; preferences nested deeper keep their
				// flags.
				for (int childIdx = 0; childIdx < category.S0(); ++childIdx) {
					category.R0(childIdx).r0(false);
					category.R0(childIdx).z0(false);
				}
			}
		}
	}

	@Override
	public void c(Preference preference) {
		PreferenceDialogFragmentCompat f = null;

		// The font list is refreshed before the default dialog opens.
		if (preference instanceof FontPreference) {
			((FontPreference)preference).refreshFonts();
		}

		if (preference instanceof InfoPreference) {
			f = DefaultFontLocator.newInstance(preference.o());
		} else if (preference instanceof ExtendedListPreference) {
			f = ExtendedListPreferenceDialogFragment.newInstance(preference.o());
		} else if (preference instanceof StringPreference) {
			f = StringPreferenceDialog.newInstance(preference.o());
		} else if (preference instanceof ColorPreference) {
			f = ColorPreferenceDialogFragment.newInstance(preference.o());
		}

		if (f != null) {
			f.setTargetFragment(this, 0);
			// The tag matches the one the preference library uses for its own dialogs.
			f.c2(C(), "androidx.preference.PreferenceFragment.DIALOG");
		} else {
			super.c(preference);
		}
	}

	@Override
	public void t0(Bundle savedInstanceState) {
		super.t0(savedInstanceState);
		attachClickHandlers(U1());
	}
}
