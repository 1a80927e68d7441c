/*
 * Adds an engine label and a voice name to a package-bound engine; the comparator, matchScore and
 * toString read both.
 */
package app.tts;

import androidx.annotation.NonNull;

import java.util.Locale;

abstract class PackagedEngine extends TtsEngine {

    final String engineName;
    final String voiceName;

    PackagedEngine(@NonNull String packageName, @NonNull Locale locale, @NonNull String engineName, @NonNull String voiceName) {
        super(locale, packageName);
        this.engineName = engineName;
        this.voiceName = voiceName;
    }

    String getShortName() {
        // Returns the first whitespace-separated token, so "Speech Services" gives "Speech". A
        // leading space makes the first token empty.
        final String[] s = engineName.split("\\s+");
        return s[0];
    }
}
