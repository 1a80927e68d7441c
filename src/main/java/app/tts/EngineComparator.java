package app.tts;

import java.util.Comparator;

/**
 * Sorts engines that are not PackagedEngines before packaged ones, and leaves them equal to each
 * other. Packaged engines are ordered by engine name, then display country, then voice name.
 */
public class EngineComparator implements Comparator {
    public int compareEngines(TtsEngine a, TtsEngine b) {
        boolean aa = a instanceof PackagedEngine;
        boolean bb = b instanceof PackagedEngine;
        if (!aa) {
            return bb ? -1 : 0;
        } else if (!bb) {
            return 1;
        }
        PackagedEngine e1 = (PackagedEngine) a;
        PackagedEngine e2 = (PackagedEngine) b;
        int cmp = e1.engineName.compareTo(e2.engineName);
        if (cmp != 0) {
            return cmp;
        }
        cmp = e1.locale.getDisplayCountry().compareTo(e2.locale.getDisplayCountry());
        return cmp != 0 ? cmp : e1.voiceName.compareTo(e2.voiceName);
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareEngines((TtsEngine) lhs, (TtsEngine) rhs);
    }
}
