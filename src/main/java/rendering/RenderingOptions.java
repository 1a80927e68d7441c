package rendering;

import android.content.Context;

import settings.ClampedIntSetting;
import settings.ContentConfigStore;

/**
 * Rendering settings of the text view: the text thickness (stroke added to glyphs, 0 = none).
 */
public final class RenderingOptions {
	private static RenderingOptions ourInstance;

	public final ClampedIntSetting thickness;

	private RenderingOptions(Context context) {
		thickness = ContentConfigStore.getInstance(context).newClampedIntSetting("Options", "TextThickness", -3, 3, 0);
	}

	public static synchronized RenderingOptions get(Context context) {
		if (ourInstance == null) {
			ourInstance = new RenderingOptions(context.getApplicationContext());
		}
		return ourInstance;
	}
}
