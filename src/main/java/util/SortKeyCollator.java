package util;

import java.text.Collator;
import java.util.Comparator;

/** Compares sort keys by the rules of the user's language (accents and case second). */
public final class SortKeyCollator implements Comparator<String> {
	private final Collator collator = Collator.getInstance();

	public SortKeyCollator() {
		collator.setStrength(Collator.SECONDARY);
	}

	@Override
	public int compare(String a, String b) {
		synchronized (collator) {
			return collator.compare(a != null ? a : "", b != null ? b : "");
		}
	}
}
