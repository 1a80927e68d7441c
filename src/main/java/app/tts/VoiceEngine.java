/*
 * Describes an engine bound to a package and a named voice, stored as JSON version 21.
 * fillVoiceMap builds the locale-keyed engine map from pairs of a TextToSpeech and its EngineInfo.
 * Engines that list voices add one VoiceEngine per voice. Engines with no voices add one
 * LegacyEngine per supported locale.
 */
package app.tts;

import config.NetworkClient;

import androidx.core.util.Pair;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;

import org.zenvovel.tts.tts.TtsHelper;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class VoiceEngine extends PackagedEngine {

	VoiceEngine(String packageName, Locale locale, String voiceName, String engineName) {
		super(packageName, locale, engineName, voiceName);
	}

	/**
	 * Each pair must hold a TextToSpeech first and an EngineInfo second, or the casts throw
	 * ClassCastException. The map is emptied before filling.
	 */
	static void fillVoiceMap(Context context, TreeMap<TtsHelper.LocaleInfo, ArrayList<TtsEngine>> voicemap, ArrayList<Pair> engines) {
		voicemap.clear();
		NetworkClient client = NetworkClient.getInstance(context);
		boolean canNetwork = client.settings.isNetworkAllowed();

		for (Pair enginePair : engines) {
			Set<Voice> voices = voicesOf((TextToSpeech) enginePair.first);
			if (!voices.isEmpty()) {
				for (Voice voice : voices) {
					// Voices that need a network connection are skipped unless the network
					// settings allow network use.
					if (canNetwork || !voice.isNetworkConnectionRequired()) {
						final Locale locale = voice.getLocale();
						TtsHelper.LocaleInfo key = new TtsHelper.LocaleInfo(locale);
						ArrayList<TtsEngine> ttsEngines = voicemap.get(key);
						if (null == ttsEngines) {
							ttsEngines = new ArrayList<TtsEngine>();
							voicemap.put(key, ttsEngines);
						}
						ttsEngines.add(new VoiceEngine(((TextToSpeech.EngineInfo) enginePair.second).name, voice.getLocale(), voice.getName(), ((TextToSpeech.EngineInfo) enginePair.second).label));
					}
				}
			} else {
				// engine lists no voices: one entry per supported locale
				for (Locale available : Locale.getAvailableLocales()) {
					// This requires a result of at least 1, stricter than the at-least-zero test
					// used elsewhere.
					if (TtsHelper.checkLanguageAvailability((TextToSpeech) enginePair.first, available) >= 1) {
						// The locale is rebuilt from language and country only, so locales that
						// differ only in variant share one key. The contains check then drops the
						// duplicate engine.
						final Locale locale = new Locale(available.getLanguage(), available.getCountry());
						TtsHelper.LocaleInfo key = new TtsHelper.LocaleInfo(locale);
						ArrayList<TtsEngine> ttsEngines = voicemap.get(key);
						if (null == ttsEngines) {
							ttsEngines = new ArrayList<TtsEngine>();
							voicemap.put(key, ttsEngines);
						}
						LegacyEngine engine = new LegacyEngine(((TextToSpeech.EngineInfo) enginePair.second).name, locale, ((TextToSpeech.EngineInfo) enginePair.second).label);
						if (!ttsEngines.contains(engine)) {
							ttsEngines.add(engine);
						}
					}
				}
			}
		}
	}

	static VoiceEngine fromJson(JSONObject jsonObject) throws JSONException {
		String lang = jsonObject.getString("localeLang");
		String country = jsonObject.getString("localeCountry");
		Locale locale = new Locale(lang, country);
		String packageName = jsonObject.getString("package");
		String engineName = jsonObject.getString("engineName");
		String voiceName = jsonObject.getString("voiceName");
		return new VoiceEngine(packageName, locale, voiceName, engineName);
	}

	private static Set<Voice> voicesOf(TextToSpeech speech) {
		Set<Voice> voices;
		try {
			voices = speech.getVoices();
		} catch (Throwable t) {
			voices = null;
		}
		// A null result or any exception becomes an empty set, which callers treat as an engine
		// without voices.
		return voices != null ? voices : Collections.<Voice>emptySet();
	}

	@Override
	public TextToSpeech createTts(Context context, TextToSpeech.OnInitListener listener) {
		return new TextToSpeech(context, listener, packageName);
	}

	@Override
	public boolean hasLanguageQuirk() {
		// The quirk applies only to Russian locales in packages whose name begins with the given
		// prefix.
		return "ru".equals(locale.getLanguage()) && packageName.startsWith("com.google");
	}

	@Override
	public void configureSpeech(@NonNull TextToSpeech speech) {
		if (TtsHelper.checkLanguageAvailability(speech, locale) < 0) {
			setDefaultLanguage(speech);
		} else {
			// The voice is chosen by exact name; if none matches, only the locale is applied.
			for (Voice voice : voicesOf(speech)) {
				if (voiceName.equals(voice.getName())) {
					speech.setVoice(voice);
					return;
				}
			}
			speech.setLanguage(locale);
		}
	}

	@Override
	public int matchScore(TtsEngine engine) {
		// A matching voice name alone scores 999, whatever the package or locale.
		if (engine instanceof VoiceEngine &&
				voiceName.equals(((VoiceEngine) engine).voiceName)) {
			return 999;
		}
		return super.matchScore(engine);
	}

	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject jsonEngine = new JSONObject();
		// The version 21 must match the case in TtsEngine.engineFromJson; the extra voiceName key
		// is required when reading back.
		jsonEngine.put("version", 21);
		jsonEngine.put("package", packageName);
		jsonEngine.put("voiceName", voiceName);
		jsonEngine.put("engineName", engineName);
		jsonEngine.put("localeLang", locale.getLanguage());
		jsonEngine.put("localeCountry", locale.getCountry());
		return jsonEngine;
	}

	@Override
	public String toString() {
		// Engine name "Speech Engine", country United States and voice "v1" give "Speech, United
		// States, v1"; without a country the result is "Speech, v1".
		return "".equals(locale.getDisplayCountry())
				? String.format("%s, %s", getShortName(), voiceName)
				: String.format("%s, %s, %s", getShortName(), locale.getDisplayCountry(), voiceName);
	}
}
