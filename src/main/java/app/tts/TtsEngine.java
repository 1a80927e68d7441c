/*
 * Base for the text-to-speech engine choices. Each choice holds a locale and an optional package,
 * builds and configures a TextToSpeech, and serializes to version-tagged JSON. Static helpers
 * parse that JSON back, build a sorted locale-to-engines map, and score how closely two choices
 * match.
 */
package app.tts;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.TreeMap;

import org.zenvovel.tts.tts.TtsHelper;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.util.Pair;

public abstract class TtsEngine {
	public final @NonNull Locale locale;
	public final @Nullable String packageName;

	protected TtsEngine(@NonNull Locale locale, @Nullable String packageName) {
		this.locale = locale;
		this.packageName = packageName;
	}

	public abstract TextToSpeech createTts(Context context, TextToSpeech.OnInitListener listener);

	public abstract JSONObject toJson() throws JSONException;

	/**
	 * Returns null for null input, malformed JSON, a missing or unknown version, or any missing
	 * field.
	 */
	public static TtsEngine parse(String s) {
		if (s == null) {
			return null;
		}
		try {
			return engineFromJson(new JSONObject(s));
		} catch (Exception e) {
			return null;
		}
	}

	public static TreeMap<TtsHelper.LocaleInfo, ArrayList<TtsEngine>> buildVoiceMap(Context context, ArrayList<Pair> engines) {
		TreeMap<TtsHelper.LocaleInfo, ArrayList<TtsEngine>> ret = new TreeMap<TtsHelper.LocaleInfo, ArrayList<TtsEngine>>(new TtsHelper.LocaleComparator());
		// VoiceEngine clears and fills the map, and then each locale's list is sorted with
		// packaged engines after the others.
		VoiceEngine.fillVoiceMap(context, ret, engines);
		EngineComparator comparator = new EngineComparator();
		for (ArrayList<TtsEngine> list : ret.values()) {
			Collections.sort(list, comparator);
		}
		return ret;
	}

	private static TtsEngine engineFromJson(JSONObject jsonObject) throws JSONException {
		int version = jsonObject.getInt("version");
		// Only versions 16 and 21 are recognized; any other number yields null instead of an
		// exception.
		switch (version) {
			case 16:
				return LegacyEngine.fromJson(jsonObject);
			case 21:
				return VoiceEngine.fromJson(jsonObject);
		}
		return null;
	}

	public static String toJsonString(@Nullable TtsEngine engine) {
		if (engine == null) {
			return null;
		}
		try {
			// An engine whose toJson returns null produces the text "null" here; exceptions
			// produce null.
			return String.valueOf(engine.toJson());
		} catch (Exception e) {
			return null;
		}
	}

	public abstract void configureSpeech(@NonNull TextToSpeech speech);

	public boolean hasLanguageQuirk() {
		return false;
	}

	protected void setDefaultLanguage(@NonNull TextToSpeech speech) {
		final Locale l = Locale.getDefault();
		// Falls back first to the system locale, then to English without checking availability.
		if (TtsHelper.checkLanguageAvailability(speech, l) >= 0) {
			speech.setLanguage(l);
		} else {
			speech.setLanguage(Locale.ENGLISH);
		}
	}

	/**
	 * Identical objects score 999; otherwise one point each for matching ISO3 language, matching
	 * ISO3 country, the same package, and the same voice name when both share a package. For
	 * example, the same language and package but a different country scores 2.
	 */
	public int matchScore(TtsEngine engine) {
		if (this == engine) {
			return 999;
		}
		if (engine == null) {
			return 0;
		}
		int score = 0;
		try {
			final String last;
			// An empty or missing ISO3 code never counts, and a lookup exception just skips this
			// point.
			if (!((last = locale.getISO3Language()) == null || last.equals("")) && last.equals(engine.locale.getISO3Language())) {
				++score;
			}
		} catch (Exception e) {
			// ignore
		}
		try {
			final String last;
			if (!((last = locale.getISO3Country()) == null || last.equals("")) && last.equals(engine.locale.getISO3Country())) {
				++score;
			}
		} catch (Exception e) {
			// ignore
		}
		// A null package earns no point, so DefaultEngine instances never score here.
		if (packageName != null && packageName.equals(engine.packageName)) {
			++score;
			if (this instanceof VoiceEngine && engine instanceof VoiceEngine && ((VoiceEngine) this).voiceName.equals(((VoiceEngine) engine).voiceName)) {
				++score;
			}
		}
		return score;
	}
}
