/*
 * Engine entry for whatever TTS engine the system has set as default, carrying only a locale and
 * no package name. It applies its locale when available, has no JSON form because toJson returns
 * null, and describeEngine can turn it into a VoiceTtsEngine naming the default engine and its
 * current voice.
 */
package app.tts;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.Locale;

import org.zenvovel.tts.tts.TtsHelper;
import org.json.JSONObject;

public class DefaultTtsEngine extends TtsEngine {
    public DefaultTtsEngine(Locale locale) {
        super(locale,null);
    }

    @Override
    public TextToSpeech createTts(Context context, TextToSpeech.OnInitListener onInitListener) {
        return new TextToSpeech(context, onInitListener);
    }

    @Override
    public void configureSpeech(TextToSpeech textToSpeech) {
        // A negative availability result falls back to setDefaultLanguage; errors from setLanguage
        // itself are swallowed.
        if (TtsHelper.checkLanguageAvailability(textToSpeech, this.locale) < 0) {
            setDefaultLanguage(textToSpeech);
            return;
        }
        try {
            textToSpeech.setLanguage(this.locale);
        } catch (Throwable e) {
        }
    }

    @Override
    public JSONObject toJson() {
        return null;
    }

    public TtsEngine describeEngine(TextToSpeech textToSpeech) {
        try {
            String defaultEngine = textToSpeech.getDefaultEngine();
            String engineLabel = "";
            try {
                // A failure during the label lookup leaves the label empty, while a later failure,
                // such as when reading the voice, returns this engine unchanged.
                for (TextToSpeech.EngineInfo info : textToSpeech.getEngines()) {
                    if (defaultEngine.equals(info.name)) {
                        engineLabel = info.label;
                        break;
                    }
                }
            } catch (Throwable e) {
            }
            try {
                textToSpeech.setLanguage(this.locale);
            } catch (Throwable e) {
            }
            Voice voice = textToSpeech.getVoice();
            return new VoiceTtsEngine(defaultEngine, voice.getLocale(), voice.getName(), engineLabel);
        } catch (Throwable e) {
            return this;
        }
    }

    @Override
    public String toString() {
        // A French locale under an English default locale gives "French default".
        return String.format("%s %s", new Object[]{this.locale.getDisplayLanguage(), "default"});
    }
}
