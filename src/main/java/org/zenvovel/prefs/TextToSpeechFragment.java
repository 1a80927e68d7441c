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
		P1(PreferenceXmls.textToSpeech);
		final TtsOptions config = TtsOptions.get(u());
		final PreferenceGroup root = U1();
		((BooleanPreference) root.O0("prefs:tts:useNetworkVoices")).setOption(config.useNetworkVoices);
		((BooleanPreference) root.O0("prefs:tts:stopOnUnplug")).setOption(config.stopOnUnplug);
		((BooleanPreference) root.O0("prefs:tts:highlightSentences")).setOption(config.highlightSentences);
		((BooleanPreference) root.O0("prefs:tts:resizeTextView")).setOption(config.resizeTextView);
		((RangePreference) root.O0("prefs:tts:pauseAfterParagraph")).setOption(config.pauseAfterParagraph);
		((RangePreference) root.O0("prefs:tts:pauseAfterSentence")).setOption(config.pauseAfterSentence);
		((BooleanPreference) root.O0("prefs:tts:readByWord")).setOption(config.readByWord);
		((BooleanPreference) root.O0("prefs:tts:pauseAfterEachWord")).setOption(config.pauseAfterEachWord);
		((BooleanPreference) root.O0("prefs:tts:reloadSubstitutions")).setOption(config.reloadSubstitutions);

		final BooleanPreference readWordByWord = (BooleanPreference) root.O0("prefs:tts:readByWord");
		final BooleanPreference pauseAfterEachWord = (BooleanPreference) root.O0("prefs:tts:pauseAfterEachWord");
		readWordByWord.setOption(config.readByWord);
		pauseAfterEachWord.setOption(config.pauseAfterEachWord);
		// The lambda copies the new readByWord value onto pauseAfterEachWord and returns true. The
		// cast assumes a Boolean value.
		readWordByWord.w0((p, newValue) -> {
			pauseAfterEachWord.F0((Boolean)newValue);
			return true;
		});
		// The initial state comes from the stored option, matching what the lambda applies on
		// later changes.
		pauseAfterEachWord.F0(config.readByWord.getValue());
		updateSubstitutionsStatus();
	}

	/**
	 * Any Throwable is swallowed, so a failure partway leaves the remaining steps undone with no
	 * error shown.
	 */
	void updateSubstitutionsStatus() {
		try {
			final Context context = u();
			final TtsOptions config = TtsOptions.get(context);
			final PreferenceGroup root = U1();
			((ImportTTSSubstitutionsPreference) root.O0("prefs:tts:importSubstitutions")).K();
			UriFile file;
			// An unparsable or unresolvable URI becomes null and takes the same branch as an
			// unreadable file.
			try {
				file = UriFile.createFileByUri(context, Uri.parse(config.substitutionsUri.getValue()));
			} catch (Exception e2) {
				file = null;
			}
			final BooleanPreference reloadSubstitutions = (BooleanPreference) root.O0("prefs:tts:reloadSubstitutions");
			// The file-name summary is written only for a readable file; otherwise the previous
			// summary stays.
			if (file != null && file.isReadable()) {
				reloadSubstitutions.Q0(context.getString(NookScreen.substitutionsFileName, file.getDisplayName()));
				reloadSubstitutions.F0(true);
			} else {
				reloadSubstitutions.F0(false);
			}
		} catch (Throwable e3) {
		}
	}
}
