package consent;

import android.content.Context;

import settings.ContentConfigStore;
import settings.EnumSetting;

/**
 * The user's choice about sending usage statistics, kept in the config store. Until the user
 * makes a choice it is undecided, and only an explicit allow lets statistics be sent.
 */
public final class ConsentManager {
	public enum Choice {
		undecided,
		allow,
		deny
	}

	private static volatile ConsentManager instance;

	/** Holds a Choice. */
	public final EnumSetting settings;

	private ConsentManager(Context context) {
		settings = ContentConfigStore.getInstance(context).newEnumSetting("Consent", "Statistics", Choice.undecided);
	}

	public static ConsentManager getInstance(Context context) {
		if (instance == null) {
			synchronized (ConsentManager.class) {
				if (instance == null) {
					instance = new ConsentManager(context);
				}
			}
		}
		return instance;
	}
}
