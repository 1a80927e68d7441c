/*
 * Builds Material alert dialogs that take their background from the theme's dialog background
 * attribute when it resolves, and in create() pass the finished dialog's window decor view through
 * the monochrome styling and tint tracking.
 */
package org.zenvovel.md;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import display.MediaControls;

public class MonochromeDialogBuilder extends MaterialAlertDialogBuilder {

	public MonochromeDialogBuilder(Context context) {
		super(context);

		final Drawable background = MdThemeUtils.resolveDrawableAttr(context, MdThemeAttrs.dialogBackground);
		if (background != null) {
			setBackground(background);
		}
	}

	@Override
	@NonNull
	public AlertDialog create() {
		final AlertDialog dialog = super.create();
		// A dialog with no window is returned without styling.
		if (dialog.getWindow() != null) {
			MediaControls.applyMonochromeToTree(dialog.getWindow().getDecorView());
			MdTintHelper.trackViewTint(dialog.getWindow().getDecorView());
		}
		return dialog;
	}
}
