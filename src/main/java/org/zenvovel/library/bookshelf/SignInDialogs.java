/*
 * Puts the catalog sign-in flow on screen for the library activity. It offers a list of sign-in
 * methods, shows a device code with its confirmation address and a QR code of that address, and
 * opens a sign-in page in the browser. Only one code dialog is held at a time in codeDialog, and
 * every new code dialog first closes the previous one.
 */
package org.zenvovel.library.bookshelf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.List;

import app.zalnemex.R;

import org.zenvovel.common.UrlHelper;
import org.zenvovel.md.MonochromeDialogBuilder;
import org.zenvovel.nativelib.network.BearerAuthentication;

/**
 * The app's catalog sign-in screen (BearerAuthentication.AuthUi) while the library is resumed:
 * the list of sign-in methods, the device code with the address to confirm it at (and its QR
 * code), and the browser opened for a sign-in page.
 */
final class SignInDialogs implements BearerAuthentication.AuthUi {
	private final Activity activity;
	private Dialog codeDialog;

	SignInDialogs(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void showMethodSelection(String title, String message, String deviceCode, List<BearerAuthentication.AuthMethod> methods,
			String browserLabel, String cancelLabel, BearerAuthentication.MethodSelectionListener listener) {
		// The labels keep the order of methods, so the index that setItems reports is the position
		// of the chosen method in methods.
		final String[] labels = new String[methods.size()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = methods.get(i).label;
		}
		// Tapping the cancel button and dismissing the dialog with back or an outside touch both
		// end in listener.cancel().
		new MonochromeDialogBuilder(activity).setTitle(title)
				.setItems(labels, (dialog, which) -> listener.onMethodSelected(which))
				.setNegativeButton(cancelLabel, (dialog, which) -> listener.cancel())
				.setOnCancelListener(dialog -> listener.cancel())
				.show();
	}

	@Override
	public boolean showDeviceCode(BearerAuthentication.DeviceCodePrompt prompt, BearerAuthentication.AuthTask task) {
		// When the activity is finishing no dialog is built, and false tells the caller that the
		// code was not shown.
		if (activity.isFinishing()) {
			return false;
		}
		// The QR code and the open button use the complete address when the prompt has one; the
		// message always shows the plain verification address next to the user code.
		final String url = prompt.hasCompleteUri ? prompt.completeUri : prompt.verificationUri;
		final ImageView qr = new ImageView(activity);
		// The QR side is 200 dp turned into pixels; at a density of 2.0 that is 400 pixels.
		final Bitmap bitmap = BearerAuthentication.createQrBitmap(url, Math.round(200 * activity.getResources().getDisplayMetrics().density));
		qr.setImageBitmap(bitmap);
		// Closing any earlier code dialog here keeps a second one from piling up on top of it.
		dismissAuthentication(task);
		codeDialog = new MonochromeDialogBuilder(activity).setTitle(R.string.catalog_sign_in_title)
				.setMessage(activity.getString(R.string.catalog_sign_in_code, prompt.verificationUri, prompt.userCode))
				.setView(bitmap != null ? qr : null)
				.setPositiveButton(R.string.catalog_sign_in_open, (dialog, which) -> handleBrowserUrl(url))
				.setNegativeButton(android.R.string.cancel, (dialog, which) -> task.cancel())
				.setOnCancelListener(dialog -> task.cancel())
				.show();
		return true;
	}

	@Override
	public void dismissAuthentication(BearerAuthentication.AuthTask task) {
		// The task argument is not consulted: whichever code dialog is open gets dismissed.
		if (codeDialog != null) {
			codeDialog.dismiss();
			codeDialog = null;
		}
	}

	@Override
	public boolean handleBrowserUrl(String url) {
		UrlHelper.openUrl(activity, url);
		return true;
	}
}
