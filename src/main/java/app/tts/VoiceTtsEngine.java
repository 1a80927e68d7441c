/*
 * Engine entry naming a TTS package, a locale and one voice by name, serialized with a voice field
 * beside the package fields. groupVoices builds the selectable list from engines that are already
 * open, adding one entry for each usable voice or, for engines that report no voices, package-only
 * entries for each supported locale. configureSpeech later picks the stored voice by name, and
 * matchScore favours an exact voice match.
 */
package app.tts;

import config.NetworkClient;

import androidx.core.util.Pair;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;

import org.zenvovel.tts.tts.TtsHelper;
import org.json.JSONException;
import org.json.JSONObject;

class VoiceTtsEngine extends LabeledTtsEngine {
    VoiceTtsEngine(String packageName, Locale locale, String voiceName, String engineName) {
        super(packageName, locale, engineName, voiceName);
    }

    /**
     * Each item of arrayList pairs an open TextToSpeech with its EngineInfo; the map is cleared
     * first so it reflects only this call, and each LocaleInfo key maps to the list of entries for
     * that locale.
     */
    static void groupVoices(Context context, TreeMap treeMap, ArrayList arrayList) {
        treeMap.clear();
        boolean networkEnabled = NetworkClient.getInstance(context).settings.isNetworkAllowed();
        for (Object item : arrayList) {
            Pair configKey = (Pair) item;
            Set<Voice> voices = getVoices((TextToSpeech) configKey.first);
            if (!voices.isEmpty()) {
                for (Voice voice : voices) {
                    // Voices that need a network connection are left out unless the network is
                    // allowed in the settings.
                    if (networkEnabled || !voice.isNetworkConnectionRequired()) {
                        TtsHelper.LocaleInfo localeInfo = new TtsHelper.LocaleInfo(voice.getLocale());
                        ArrayList engines = (ArrayList) treeMap.get(localeInfo);
                        if (engines == null) {
                            engines = new ArrayList();
                            treeMap.put(localeInfo, engines);
                        }
                        // The package comes from the engine info's name and the displayed engine
                        // name from its label.
                        engines.add(new VoiceTtsEngine(((TextToSpeech.EngineInfo) configKey.second).name, voice.getLocale(), voice.getName(), ((TextToSpeech.EngineInfo) configKey.second).label));
                    }
                }
            } else {
                // engines without voice support: list every available locale instead
                for (Locale availableLocale : Locale.getAvailableLocales()) {
                    // Only results of at least 1 are kept, and each locale is cut to language and
                    // country, so locales that differ only in script or variant fall into one key;
                    // the contains check then keeps one entry per package and locale.
                    if (TtsHelper.checkLanguageAvailability((TextToSpeech) configKey.first, availableLocale) >= 1) {
                        Locale locale = new Locale(availableLocale.getLanguage(), availableLocale.getCountry());
                        TtsHelper.LocaleInfo localeInfo = new TtsHelper.LocaleInfo(locale);
                        ArrayList engines = (ArrayList) treeMap.get(localeInfo);
                        if (engines == null) {
                            engines = new ArrayList();
                            treeMap.put(localeInfo, engines);
                        }
                        PackageTtsEngine packageTtsEngine = new PackageTtsEngine(((TextToSpeech.EngineInfo) configKey.second).name, locale, ((TextToSpeech.EngineInfo) configKey.second).label);
                        if (!engines.contains(packageTtsEngine)) {
                            engines.add(packageTtsEngine);
                        }
                    }
                }
            }
        }
    }

    static VoiceTtsEngine fromJson(JSONObject jsonObject) throws JSONException {
        String language = jsonObject.getString("localeLang");
        String country = jsonObject.getString("localeCountry");
        Locale locale = new Locale(language, country);
        String packageName = jsonObject.getString("package");
        String engineName = jsonObject.getString("engineName");
        String voiceName = jsonObject.getString("voiceName");
        return new VoiceTtsEngine(packageName, locale, voiceName, engineName);
    }

    /**
     * Returns an empty set instead of null, both when the engine reports none and when the call
     * throws, so callers can loop without checks.
     */
    private static Set<Voice> getVoices(TextToSpeech textToSpeech) {
        Set<Voice> voices;
        try {
            voices = textToSpeech.getVoices();
        } catch (Throwable e) {
            voices = null;
        }
        return voices != null ? voices : Collections.emptySet();
    }

    @Override
    public TextToSpeech createTts(Context context, TextToSpeech.OnInitListener onInitListener) {
        return new TextToSpeech(context, onInitListener, packageName);
    }

    @Override
    public boolean hasLanguageQuirk() {
        // True only for Russian locales of packages whose name starts with the prefix checked
        // here.
        return "ru".equals(locale.getLanguage()) && packageName.startsWith("com.google");
    }

    @Override
    public void configureSpeech(TextToSpeech textToSpeech) {
        // An unavailable locale falls back to the default language; otherwise the voice with the
        // exact stored name is set, and if no voice has that name only the locale is applied.
        if (TtsHelper.checkLanguageAvailability(textToSpeech, locale) < 0) {
            setDefaultLanguage(textToSpeech);
            return;
        }
        for (Voice voice : getVoices(textToSpeech)) {
            if (voiceName.equals(voice.getName())) {
                textToSpeech.setVoice(voice);
                return;
            }
        }
        textToSpeech.setLanguage(locale);
    }

    @Override
    public int matchScore(TtsEngine ttsEngine) {
        // Another voice entry with the same voice name scores 999 whatever its package or locale;
        // anything else gets the base score.
        return (!(ttsEngine instanceof VoiceTtsEngine) || !voiceName.equals(((VoiceTtsEngine) ttsEngine).voiceName)) ? super.matchScore(ttsEngine) : 999;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // Writes the keys that fromJson reads, plus a version field.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("version", 21);
        jsonObject.put("package", packageName);
        jsonObject.put("voiceName", voiceName);
        jsonObject.put("engineName", engineName);
        jsonObject.put("localeLang", locale.getLanguage());
        jsonObject.put("localeCountry", locale.getCountry());
        return jsonObject;
    }

    @Override
    public String toString() {
        // With the engine name "Sample Speech", the locale en_US and the voice "v1" under an
        // English default locale this gives "Sample, United States, v1".
        if ("".equals(locale.getDisplayCountry())) {
            return String.format("%s, %s", new Object[]{getShortLabel(), voiceName});
        }
        return String.format("%s, %s, %s", new Object[]{getShortLabel(), locale.getDisplayCountry(), voiceName});
    }
}
