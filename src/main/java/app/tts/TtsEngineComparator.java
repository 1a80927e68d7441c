/*
 * Orders engines for display: engines that are not LabeledTtsEngine come first and tie with each
 * other, while labeled ones sort by engine name, then display country, then voice name.
 */
package app.tts;

import java.util.Comparator;

public class TtsEngineComparator implements Comparator {
    /**
     * A DefaultTtsEngine against a VoiceTtsEngine gives -1; two labeled engines with the same name
     * and country are ordered by voice name.
     */
    public int compareEngines(TtsEngine ttsEngine, TtsEngine ttsEngine2) {
        boolean labeled = ttsEngine instanceof LabeledTtsEngine;
        boolean labeled2 = ttsEngine2 instanceof LabeledTtsEngine;
        if (!labeled) {
            return labeled2 ? -1 : 0;
        }
        if (!labeled2) {
            return 1;
        }
        LabeledTtsEngine labeledTtsEngine = (LabeledTtsEngine) ttsEngine;
        LabeledTtsEngine labeledTtsEngine2 = (LabeledTtsEngine) ttsEngine2;
        int compareTo = labeledTtsEngine.engineName.compareTo(labeledTtsEngine2.engineName);
        if (compareTo != 0) {
            return compareTo;
        }
        int compareTo2 = labeledTtsEngine.locale.getDisplayCountry().compareTo(labeledTtsEngine2.locale.getDisplayCountry());
        return compareTo2 != 0 ? compareTo2 : labeledTtsEngine.voiceName.compareTo(labeledTtsEngine2.voiceName);
    }

    @Override
    public int compare(Object obj, Object obj2) {
        return compareEngines((TtsEngine) obj, (TtsEngine) obj2);
    }
}
