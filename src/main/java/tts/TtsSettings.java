package tts;

import android.content.Context;

import settings.ContentConfigStore;
import settings.StringSetting;

/**
 * Read-aloud settings kept beside the voice options: the URI of the imported substitutions file.
 */
public final class TtsSettings {
	private static TtsSettings ourInstance;

	public final StringSetting substitutionsUri;

	private TtsSettings(Context context) {
		substitutionsUri = ContentConfigStore.getInstance(context).newStringSetting("TTS", "SubstitutionsUri", "");
	}

	public static synchronized TtsSettings getInstance(Context context) {
		if (ourInstance == null) {
			ourInstance = new TtsSettings(context.getApplicationContext());
		}
		return ourInstance;
	}
}
