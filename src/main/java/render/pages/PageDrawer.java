package render.pages;

import android.graphics.Canvas;

import app.fonts.PageRenderer;
import app.reader.display.ColorProfile;
import settings.SettingsRepository;

import org.geometerplus.fbreader.plugin.base.PluginView;

/**
 * Paints the view's page background (wallpaper or colour) under a page bitmap. The bitmap shows
 * the view at the given zoom, moved by offsetX, offsetY, so the wallpaper is drawn to match.
 * Nothing is drawn when the wallpaper is switched off for page images.
 */
final class PageDrawer {
	/**
	 * How a wallpaper can be laid under a page: repeated from the view's corner, or one picture
	 * fitted to the view, or repeated along one axis and stretched along the other.
	 */
	enum WallpaperLayout {
		tile, fullscreen, stretch, tileVertically, tileHorizontally
	}

	private PageDrawer() {
	}

	/**
	 * The layout draw uses for the profile's wallpaper: both fill modes of a colour profile repeat
	 * the picture from the view's corner.
	 */
	static WallpaperLayout layoutOf(ColorProfile profile) {
		switch (profile.getFillMode()) {
			case tile:
			case tileMirror:
			default:
				return WallpaperLayout.tile;
		}
	}

	static void draw(PluginView view, Canvas canvas, float offsetX, float offsetY, float zoom) {
		if (!SettingsRepository.getInstance(view.getContext()).useWallpaper.isEnabled()) {
			return;
		}
		final int width = (int) Math.ceil(canvas.getWidth() / zoom);
		final int height = (int) Math.ceil(canvas.getHeight() / zoom);
		final int saveCount = canvas.save();
		canvas.scale(zoom, zoom);
		new PageRenderer(
			view.getContext(),
			new PageRenderer.RenderSize(width, height, width, height,
				Math.round(-offsetX / zoom), Math.round(-offsetY / zoom)),
			0
		).drawBackground(canvas, view.getStyle());
		canvas.restoreToCount(saveCount);
	}
}
