package device;

import android.content.Context;

import settings.BooleanSetting;
import settings.ContentConfigStore;
import settings.EnumSetting;

import ui.ToolbarVisibility;

/**
 * Stylus options of the device: whether the stylus is supported (UNDEFINED until the user
 * decides; then it follows whether the device model is known to have one) and whether the
 * navigation preview is shown while the stylus hovers.
 */
public final class ActivityState {
	private static volatile ActivityState ourInstance;

	public final EnumSetting supportStylus;
	public final BooleanSetting showNavigationPreview;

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
		supportStylus = store.newEnumSetting("Options", "SupportStylus", ToolbarVisibility.UNDEFINED);
		showNavigationPreview = store.newBooleanSetting("Options", "ShowStylusNavigationPreview", true);
	}

	public boolean isStylusSupported() {
		switch ((ToolbarVisibility)supportStylus.getEnum()) {
			case TRUE:
				return true;
			case FALSE:
				return false;
			default:
				return DeviceModel.current().screenType() != DeviceModel.ScreenType.LCD;
		}
	}
}
