/*
 * Text-to-speech settings screen that binds each preference to an option in TtsOptions. The
 * per-word pause option is visible only while read-by-word is on, and the toggle updates that
 * visibility as it changes. The reload-substitutions option is visible only while the stored
 * substitutions URI opens as a readable file. updateSubstitutionsStatus, run at the end of setup,
 * performs that check.
 */
package org.zenvovel.prefs;

import tts.TtsOptions;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.preference.PreferenceGroup;

import org.zenvovel.filesystem.UriFile;

import resources.NookScreen;
import resources.PreferenceXmls;

public class TextToSpeechFragment extends BaseFragment {
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(PreferenceXmls.textToSpeech);
		final TtsOptions config = TtsOptions.get(getContext());
		final PreferenceGroup root = getPreferenceScreen();
		((BooleanPreference) root.findPreference("prefs:tts:useNetworkVoices")).setOption(config.useNetworkVoices);
		((BooleanPreference) root.findPreference("prefs:tts:stopOnUnplug")).setOption(config.stopOnUnplug);
		((BooleanPreference) root.findPreference("prefs:tts:highlightSentences")).setOption(config.highlightSentences);
		((BooleanPreference) root.findPreference("prefs:tts:resizeTextView")).setOption(config.resizeTextView);
		((RangePreference) root.findPreference("prefs:tts:pauseAfterParagraph")).setOption(config.pauseAfterParagraph);
		((RangePreference) root.findPreference("prefs:tts:pauseAfterSentence")).setOption(config.pauseAfterSentence);
		((BooleanPreference) root.findPreference("prefs:tts:readByWord")).setOption(config.readByWord);
		((BooleanPreference) root.findPreference("prefs:tts:pauseAfterEachWord")).setOption(config.pauseAfterEachWord);
		((BooleanPreference) root.findPreference("prefs:tts:reloadSubstitutions")).setOption(config.reloadSubstitutions);

		final BooleanPreference readWordByWord = (BooleanPreference) root.findPreference("prefs:tts:readByWord");
		final BooleanPreference pauseAfterEachWord = (BooleanPreference) root.findPreference("prefs:tts:pauseAfterEachWord");
		readWordByWord.setOption(config.readByWord);
		pauseAfterEachWord.setOption(config.pauseAfterEachWord);
		// The listener changes visibility before the value is stored, and returning true lets the
		// new value be saved.
		readWordByWord.setOnPreferenceChangeListener((p, newValue) -> {
			// newValue is cast straight to Boolean.
			pauseAfterEachWord.setVisible((Boolean)newValue);
			return true;
		});
		// The initial visibility follows the stored read-by-word option.
		pauseAfterEachWord.setVisible(config.readByWord.isEnabled());
		updateSubstitutionsStatus();
	}

	void updateSubstitutionsStatus() {
		try {
			final Context context = getContext();
			final TtsOptions config = TtsOptions.get(context);
			final PreferenceGroup root = getPreferenceScreen();
			((ImportTTSSubstitutionsPreference) root.findPreference("prefs:tts:importSubstitutions")).notifyChanged();
			UriFile file;
			try {
				// A URI that can't be parsed or turned into a file counts as no file.
				file = UriFile.createFileByUri(context, Uri.parse(config.substitutionsUri.getString()));
			} catch (Exception e2) {
				file = null;
			}
			final BooleanPreference reloadSubstitutions = (BooleanPreference) root.findPreference("prefs:tts:reloadSubstitutions");
			// Only a readable file shows the reload option, with the file's display name in its
			// summary.
			if (file != null && file.isReadable()) {
				reloadSubstitutions.setSummaryOn(context.getString(NookScreen.substitutionsFileName, file.getDisplayName()));
				reloadSubstitutions.setVisible(true);
			} else {
				reloadSubstitutions.setVisible(false);
			}
		} catch (Throwable e3) {
		}
	}
}
