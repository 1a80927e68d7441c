/*
 * Represents the system's default text-to-speech engine for one locale, with no package name and
 * no JSON form.
 */
package app.tts;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import androidx.annotation.NonNull;

import java.util.Locale;

import org.zenvovel.tts.tts.TtsHelper;
import org.json.JSONObject;

public class DefaultEngine extends TtsEngine {

	public DefaultEngine(Locale locale) {
		super(locale, null);
	}

	@Override
	public TextToSpeech createTts(Context context, TextToSpeech.OnInitListener listener) {
		return new TextToSpeech(context, listener);
	}

	@Override
	public void configureSpeech(@NonNull TextToSpeech speech) {
		// If the locale is unavailable, the base fallback applies; setLanguage failures are
		// swallowed.
		if (TtsHelper.checkLanguageAvailability(speech, locale) < 0) {
			setDefaultLanguage(speech);
		} else {
			try {
				speech.setLanguage(locale);
			} catch (Throwable t) {
				// ignore
			}
		}
	}

	@Override
	public JSONObject toJson() {
		// Because this returns null, TtsEngine.toJsonString yields the text "null" for this
		// engine, and parse then returns null.
		return null;
	}

	/**
	 * Resolves the default engine's label, applies the locale, and returns a VoiceEngine for the
	 * voice that results. Any failure, such as a null voice, returns this engine unchanged.
	 */
	public TtsEngine describeEngine(TextToSpeech speech) {
		try {
			final String engine = speech.getDefaultEngine();
			String engineName = "";
			try {
				for (TextToSpeech.EngineInfo info : speech.getEngines()) {
					if (engine.equals(info.name)) {
						engineName = info.label;
						break;
					}
				}
			} catch (Throwable t) {
				// ignore
			}
			try {
				speech.setLanguage(locale);
			} catch (Throwable t) {
				// ignore
			}
			Voice v = speech.getVoice();
			return new VoiceEngine(engine, v.getLocale(), v.getName(), engineName);
		} catch (Throwable t) {
			return this;
		}
	}

	@Override
	public String toString() {
		return String.format("%s %s", locale.getDisplayLanguage(), "default");
	}
}
