package imageview;

import android.content.Context;

import settings.ContentConfigStore;
import settings.EnumSetting;

/**
 * What a tap on an image of the text does: nothing, or open the image in the image viewer.
 */
public final class ImageTapSettings {
	public enum Action {
		none, openImageView
	}

	private static volatile ImageTapSettings ourInstance;

	public final EnumSetting action;

	private ImageTapSettings(Context context) {
		action = ContentConfigStore.getInstance(context).newEnumSetting("Options", "ImageTappingAction", Action.openImageView);
	}

	public static ImageTapSettings get(Context context) {
		if (ourInstance == null) {
			synchronized (ImageTapSettings.class) {
				if (ourInstance == null) {
					ourInstance = new ImageTapSettings(context.getApplicationContext());
				}
			}
		}
		return ourInstance;
	}
}
