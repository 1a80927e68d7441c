/*
 * Opens a screen showing one image from a book, next to the book's title. The image is rebuilt
 * from JSON passed in the launching intent, loaded through the image manager, and handed to the
 * ImageView in the layout. onDestroy detaches the image and recycles the bitmap.
 */
package org.zenvovel.app.image;

import app.ui.LayoutIds;
import app.ui.ViewIds;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.WindowCompat;

import util.ViewFinder;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Window;

import org.zenvovel.book.BookIntents;
import org.zenvovel.common.BaseActivity;
import org.zenvovel.common.LocalizedAssets;
import org.zenvovel.image.BitmapLoader;
import org.zenvovel.image.FileImage;
import org.zenvovel.image.ImageManager;
import org.zenvovel.md.TitleAndSubtitleView;

import settings.SettingsStore;

public class ImageViewActivity extends BaseActivity {
	@Override
	protected int layoutId() {
		return LayoutIds.imageView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleVisible(true);
		final Window window = getWindow();
		final WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
		// The status bar follows the reader's setting: hidden only for alwaysHide, shown
		// otherwise.
		if (SettingsStore.get(this).statusBarMode() == SettingsStore.BarMode.alwaysHide) {
			controller.hide(WindowInsetsCompat.Type.statusBars());
		} else {
			controller.show(WindowInsetsCompat.Type.statusBars());
		}

		final ImageView imageView = (ImageView) ViewFinder.find(this, ViewIds.imageView);

		final Intent intent = getIntent();
		LocalizedAssets.setBookTitle((TitleAndSubtitleView) ViewFinder.find(this, ViewIds.imageViewTitle), BookIntents.bookFromIntent(intent));
		final FileImage image =
				FileImage.fromJson(this, intent.getStringExtra("fbreader.imageview.json"));
		// When no image can be built from the extra, there is nothing to show, so the activity
		// closes at once.
		if (image == null) {
			finish();
			return;
		}
		try {
			final BitmapLoader loader =
					ImageManager.getInstance().loaderFor(image);
			// A picture is preferred; the bitmap is loaded only when the loader has no picture, so
			// at most one of the two is set here.
			imageView.picture = loader.getPicture();
			if (imageView.picture == null) {
				imageView.bitmap = loader.getOriginalBitmap();
			}
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		final ImageView imageView = (ImageView) ViewFinder.find(this, ViewIds.imageView);
		imageView.picture = null;
		// The field is cleared before recycling so the view stops using the bitmap; its draw and
		// pan code also skip recycled bitmaps.
		final Bitmap bitmap = imageView.bitmap;
		if (bitmap != null) {
			imageView.bitmap = null;
			bitmap.recycle();
		}
		super.onDestroy();
	}
}
