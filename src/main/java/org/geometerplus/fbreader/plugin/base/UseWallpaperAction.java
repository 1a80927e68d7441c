package org.geometerplus.fbreader.plugin.base;

import app.actions.Action;

import settings.BooleanSetting;
import settings.SettingsRepository;

/**
 * Switches the colour profile's wallpaper around the page images on or off and redraws the pages.
 */
class UseWallpaperAction extends Action {
	UseWallpaperAction(BasePluginActivity activity) {
		super(activity);
	}

	@Override
	protected void run(Object... params) {
		final BooleanSetting option = SettingsRepository.getInstance(owner).useWallpaper;
		option.setEnabled(!option.isEnabled());
		final PluginView view = ((BasePluginActivity) owner).getReaderView();
		if (view != null) {
			view.resetAfterCacheClear();
		}
	}
}
