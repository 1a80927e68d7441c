package prefsui;

import androidx.fragment.app.FragmentManager;

import org.zenvovel.prefs.PreferenceActivity;

/**
 * Keeps the settings screen's back button in step with its fragment back stack.
 */
public final class BackStackTracker implements FragmentManager.OnBackStackChangedListener {
	private final PreferenceActivity activity;

	public BackStackTracker(PreferenceActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onBackStackChanged() {
		PreferenceActivity.refreshBackButton(activity);
	}
}
