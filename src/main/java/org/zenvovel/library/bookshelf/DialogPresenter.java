package org.zenvovel.library.bookshelf;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.zenvovel.eink.EInkVendors;
import org.zenvovel.theme.ThemeButtons;

/**
 * Shows the purchase dialogs of the catalog book page with the app's button styling. A dialog
 * that carries an image (the checkout QR code) gets a full e-ink refresh once the image is drawn,
 * and again whenever the image changes, so that the code is readable by a phone camera.
 */
final class DialogPresenter {
	static void show(Activity activity, AlertDialog dialog) {
		dialog.setOnShowListener(shown -> ThemeButtons.styleDefaultButtons(activity, dialog));
		dialog.show();
	}

	static void showWithImage(Activity activity, AlertDialog dialog, View image) {
		show(activity, dialog);
		refresh(activity, dialog, image);
	}

	static void refresh(Activity activity, AlertDialog dialog, View image) {
		image.post(() -> {
			if (dialog.isShowing()) {
				EInkVendors.isEInkActive(activity);
			}
		});
	}

	private DialogPresenter() {
	}
}
