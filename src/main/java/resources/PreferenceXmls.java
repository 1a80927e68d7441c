package resources;

import app.zalnemex.R;

/**
 * Preference screens (res/xml) of the text settings.
 */
public abstract class PreferenceXmls {
	public static int text = R.xml.prefs_text;
	public static int textSettings = R.xml.prefs_text_settings;
	public static int textToSpeech = R.xml.prefs_tts;
	public static int sync = R.xml.prefs_sync;
}
