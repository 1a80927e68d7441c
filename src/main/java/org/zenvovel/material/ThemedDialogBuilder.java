/*
 * Builder that applies the theme's dialogBackground drawable when one resolves. The dialog
 * returned by a() gets its window decor view adjusted through DeviceUtils, with alpha tracking
 * enabled through ViewTintHelper.
 */
package org.zenvovel.material;

import util.DeviceUtils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

public class ThemedDialogBuilder extends g2.b_2 {
	public ThemedDialogBuilder(Context context) {
		super(context);

		final Drawable background = ThemeUtils.resolveDrawable(context,
				ThemeAttrs.dialogBackground);
		if (background != null) {
			B(background);
		}
	}

	@Override
	public androidx.appcompat.app.c_2 a() {
		final androidx.appcompat.app.c_2 dialog = super.a();

		// When the dialog has no window, the decor adjustments are skipped.
		if (dialog.getWindow() != null) {
			final View decorView = dialog.getWindow().getDecorView();
			DeviceUtils.adjustDecorView(decorView);
			ViewTintHelper.enableAlphaTracking(decorView);
		}

		return dialog;
	}
}
