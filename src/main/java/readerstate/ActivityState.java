package readerstate;

import android.content.Context;

import settings.ContentConfigStore;
import settings.EnumSetting;

import ui.ToolbarVisibility;

/**
 * What the reader remembers between its runs: the user's answer to the question that the
 * reader asks once, on the first tap on the page (UNDEFINED until it is answered).
 */
public final class ActivityState {
	private static volatile ActivityState ourInstance;

	public final EnumSetting userChoice;

	public static ActivityState get(Context context) {
		if (ourInstance == null) {
			synchronized (ActivityState.class) {
				if (ourInstance == null) {
					ourInstance = new ActivityState(ContentConfigStore.getInstance(context));
				}
			}
		}
		return ourInstance;
	}

	private ActivityState(ContentConfigStore store) {
		userChoice = store.newEnumSetting("Options", "FirstTapQuestionAnswer", ToolbarVisibility.UNDEFINED);
	}
}
