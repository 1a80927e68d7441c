package org.zenvovel.library.bookshelf;

import android.content.Context;

import settings.ContentConfigStore;
import settings.StringSetting;

/**
 * What the library keeps of its shelf links between runs: the text last searched for.
 */
public final class LinkStorage {
	/** How a shelf shows its books: cover cards or list rows. */
	enum ViewMode {
		covers,
		list
	}

	private static volatile LinkStorage instance;

	private final StringSetting savedText;

	private LinkStorage(Context context) {
		savedText = ContentConfigStore.getInstance(context).newStringSetting("Library", "savedSearchText", "");
	}

	public static LinkStorage get(Context context) {
		if (instance == null) {
			synchronized (LinkStorage.class) {
				if (instance == null) {
					instance = new LinkStorage(context.getApplicationContext() != null ? context.getApplicationContext() : context);
				}
			}
		}
		return instance;
	}

	public void saveText(String text) {
		savedText.setString(text != null ? text : "");
	}

	public String getSavedText() {
		return savedText.getString();
	}
}
