package ttscommon;

import android.content.Context;

/**
 * The text that the read-aloud service speaks instead of the reader's book, if one is
 * registered. A book that opens in the reader closes and clears it (prepare); the service that
 * spoke it closes it and then drops it (releaseAll).
 */
public abstract class TtsEngineLookup {
	private static TextModel ourModel;

	public static synchronized void register(TextModel model) {
		if (ourModel != null && ourModel != model) {
			ourModel.close();
		}
		ourModel = model;
	}

	/**
	 * Called before a book opens in the reader: reading aloud then follows that book.
	 */
	public static void prepare() {
		final TextModel model;
		synchronized (TtsEngineLookup.class) {
			model = ourModel;
			ourModel = null;
		}
		if (model != null) {
			model.close();
		}
	}

	/**
	 * The registered text, or null when read-aloud speaks the reader's book.
	 */
	public static synchronized TextModel find(Context context) {
		return ourModel;
	}

	/**
	 * Drops the registered text after the service that spoke it has closed it.
	 */
	public static synchronized void releaseAll() {
		ourModel = null;
	}
}
