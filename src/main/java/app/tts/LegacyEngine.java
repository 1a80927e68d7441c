/*
 * Describes an engine in a specific package that is chosen by locale alone, with an empty voice
 * name. It is stored as JSON version 16.
 */
package app.tts;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import androidx.annotation.NonNull;

import java.util.Locale;

import org.zenvovel.tts.tts.TtsHelper;
import org.json.JSONException;
import org.json.JSONObject;

class LegacyEngine extends PackagedEngine {

    LegacyEngine(String packageName, Locale locale, String engineName) {
        super(packageName, locale, engineName, "");
    }

    /**
     * All four keys are required; getString throws JSONException when one is missing, and
     * TtsEngine.parse turns that into null.
     */
    static LegacyEngine fromJson(JSONObject jsonObject) throws JSONException {
        String lang = jsonObject.getString("localeLang");
        String country = jsonObject.getString("localeCountry");
        Locale l = new Locale(lang, country);
        String packageName = jsonObject.getString("package");
        String engineName = jsonObject.getString("engineName");
        return new LegacyEngine(packageName, l, engineName);
    }

    @Override
    public TextToSpeech createTts(Context context, TextToSpeech.OnInitListener listener) {
        return new TextToSpeech(context, listener, packageName);
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses locale and package only, ignoring engine name. fillVoiceMap relies on this
        // through contains to skip duplicates.
        if (o instanceof LegacyEngine) {
            TtsEngine engine = (LegacyEngine) o;
            return locale.equals(engine.locale) && packageName.equals(engine.packageName);
        } else {
            return false;
        }
    }

    @Override
    public void configureSpeech(@NonNull TextToSpeech speech) {
        if (TtsHelper.checkLanguageAvailability(speech, locale) < 0) {
            setDefaultLanguage(speech);
        } else {
            // Unlike DefaultEngine, setLanguage here is not wrapped in a try block.
            speech.setLanguage(locale);
        }
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jsonEngine = new JSONObject();
        // The version 16 must match the case in TtsEngine.engineFromJson for the engine to be read
        // back.
        jsonEngine.put("version", 16);
        jsonEngine.put("package", packageName);
        jsonEngine.put("engineName", engineName);
        jsonEngine.put("localeLang", locale.getLanguage());
        jsonEngine.put("localeCountry", locale.getCountry());
        return jsonEngine;
    }

    @Override
    public String toString() {
        // The country is left out when the locale has none: engine name "Speech Engine" with en-US
        // gives "Speech, United States", and with plain en gives "Speech".
        return "".equals(locale.getDisplayCountry())
                ? getShortName()
                : String.format("%s, %s", getShortName(), locale.getDisplayCountry());
    }
}
