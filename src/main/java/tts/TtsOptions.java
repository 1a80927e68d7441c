/*
 * Creates, once per process, the read-aloud settings as typed settings of the shared
 * ContentConfigStore, all under the group "TTS". get builds the instance lazily under the class
 * lock from the application context, so every caller gets the same setting objects.
 */
package tts;

import android.content.Context;

import settings.BooleanSetting;
import settings.ClampedIntSetting;
import settings.ContentConfigStore;
import settings.StringSetting;

/**
 * Read-aloud options of the settings screen: network voices, stop when headphones are unplugged,
 * sentence highlighting, text view resizing, pauses (milliseconds) after paragraphs and
 * sentences, word-by-word reading with its pause, and reloading the substitutions file.
 */
public final class TtsOptions {
	private static TtsOptions ourInstance;

	public final BooleanSetting useNetworkVoices;
	public final BooleanSetting stopOnUnplug;
	public final BooleanSetting highlightSentences;
	public final BooleanSetting resizeTextView;
	public final ClampedIntSetting pauseAfterParagraph;
	public final ClampedIntSetting pauseAfterSentence;
	public final BooleanSetting readByWord;
	public final BooleanSetting pauseAfterEachWord;
	public final BooleanSetting reloadSubstitutions;
	public final StringSetting substitutionsUri;

	private TtsOptions(Context context) {
		final ContentConfigStore store = ContentConfigStore.getInstance(context);
		useNetworkVoices = store.newBooleanSetting("TTS", "UseNetworkVoices", false);
		stopOnUnplug = store.newBooleanSetting("TTS", "StopOnUnplug", true);
		highlightSentences = store.newBooleanSetting("TTS", "HighlightSentences", true);
		resizeTextView = store.newBooleanSetting("TTS", "ResizeTextView", true);
		// The paragraph pause is clamped to 0..5000 with a default of 500; the sentence pause has
		// the same range but defaults to 0.
		pauseAfterParagraph = store.newClampedIntSetting("TTS", "PauseAfterParagraph", 0, 5000, 500);
		pauseAfterSentence = store.newClampedIntSetting("TTS", "PauseAfterSentence", 0, 5000, 0);
		readByWord = store.newBooleanSetting("TTS", "ReadByWord", false);
		pauseAfterEachWord = store.newBooleanSetting("TTS", "PauseAfterEachWord", false);
		reloadSubstitutions = store.newBooleanSetting("TTS", "ReloadSubstitutions", false);
		// This reuses the setting object that TtsSettings holds instead of making a second one for
		// the same key, so both classes see one value.
		substitutionsUri = TtsSettings.getInstance(context).substitutionsUri;
	}

	public static synchronized TtsOptions get(Context context) {
		if (ourInstance == null) {
			ourInstance = new TtsOptions(context.getApplicationContext());
		}
		return ourInstance;
	}
}
