/*
 * Holds the page-turn animation and its speed in the content config store's "Options" group; get
 * creates the single instance lazily, checking again under the class lock so concurrent first
 * calls build it once.
 */
package paging;

import android.content.Context;

import org.zenvovel.widget.AnimationType;

import settings.ClampedIntSetting;
import settings.ContentConfigStore;
import settings.EnumSetting;

/**
 * How pages turn: the animation and its speed (1, slowest, to 10). One instance serves the process.
 */
public final class PageTurningSettings {
	private static volatile PageTurningSettings ourInstance;

	public final EnumSetting animation;
	public final ClampedIntSetting animationSpeed;

	public static PageTurningSettings get(Context context) {
		if (ourInstance == null) {
			synchronized (PageTurningSettings.class) {
				if (ourInstance == null) {
					ourInstance = new PageTurningSettings(ContentConfigStore.getInstance(context));
				}
			}
		}
		return ourInstance;
	}

	private PageTurningSettings(ContentConfigStore store) {
		animation = store.newEnumSetting("Options", "Animation", AnimationType.slide);
		// The speed is bounded to 1..10 and defaults to 7; the animation defaults to slide.
		animationSpeed = store.newClampedIntSetting("Options", "AnimationSpeed", 1, 10, 7);
	}
}
