/*
 * Base for engines tied to an engine package, keeping the engine's display name and a voice name
 * for labels and ordering.
 */
package app.tts;

import java.util.Locale;

abstract class LabeledTtsEngine extends TtsEngine {
    final String engineName;
    final String voiceName;

    LabeledTtsEngine(String packageName, Locale locale, String engineName, String voiceName) {
        super(locale, packageName);
        this.engineName = engineName;
        this.voiceName = voiceName;
    }

    String getShortLabel() {
        return this.engineName.split("\\s+")[0];
    }
}
