/*
 * Engine entry bound to one TTS package and locale but to no particular voice, stored and restored
 * as JSON. createTts opens that package, and configureSpeech selects the locale or falls back to
 * the default language.
 */
package app.tts;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

import org.zenvovel.tts.tts.TtsHelper;
import org.json.JSONException;
import org.json.JSONObject;

class PackageTtsEngine extends LabeledTtsEngine {
    PackageTtsEngine(String packageName, Locale locale, String engineName) {
        super(packageName, locale, engineName, "");
    }

    /**
     * Reads the same keys that toJson writes; a missing key throws JSONException, and the version
     * field is not read.
     */
    static PackageTtsEngine fromJson(JSONObject jsonObject) throws JSONException {
        String language = jsonObject.getString("localeLang");
        String country = jsonObject.getString("localeCountry");
        Locale locale = new Locale(language, country);
        String packageName = jsonObject.getString("package");
        String engineName = jsonObject.getString("engineName");
        return new PackageTtsEngine(packageName, locale, engineName);
    }

    @Override
    public TextToSpeech createTts(Context context, TextToSpeech.OnInitListener onInitListener) {
        return new TextToSpeech(context, onInitListener, packageName);
    }

    @Override
    public boolean equals(Object obj) {
        // Two entries are equal when locale and package match, whatever their engine names;
        // groupVoices relies on this to skip duplicates.
        if (obj instanceof PackageTtsEngine) {
            TtsEngine other = (PackageTtsEngine) obj;
            return locale.equals(other.locale) && packageName.equals(other.packageName);
        }
        return false;
    }

    @Override
    public void configureSpeech(TextToSpeech textToSpeech) {
        if (TtsHelper.checkLanguageAvailability(textToSpeech, locale) < 0) {
            setDefaultLanguage(textToSpeech);
        } else {
            textToSpeech.setLanguage(locale);
        }
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("version", 16);
        jsonObject.put("package", packageName);
        jsonObject.put("engineName", engineName);
        jsonObject.put("localeLang", locale.getLanguage());
        jsonObject.put("localeCountry", locale.getCountry());
        return jsonObject;
    }

    @Override
    public String toString() {
        // For the engine name "Sample Speech" and the locale en_US under an English default locale
        // this gives "Sample, United States"; with no country it is only "Sample".
        if ("".equals(locale.getDisplayCountry())) {
            return getShortLabel();
        }
        return String.format("%s, %s", getShortLabel(), locale.getDisplayCountry());
    }
}
