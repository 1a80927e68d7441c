/*
 * Opens links through an ACTION_VIEW intent. For http and https links, when the open-links option
 * is off, it instead shows a dialog with the link as a QR code and tappable text.
 * withClickableLinks reroutes URLSpan clicks through openUrl, so HtmlText output makes the same
 * choice. getActivity finds the hosting Activity, which the dialog needs.
 */
package org.zenvovel.common;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.zenvovel.md.MonochromeDialogBuilder;
import org.zenvovel.md.StringIds;
import org.zenvovel.theme.ThemeButtons;

import app.orientation.OrientationManager;
import qrcode.QrEncoder;

public abstract class UrlHelper {
	private static Activity getActivity(Context context) {
		// Walks ContextWrapper chains to the first Activity. A non-wrapper context, or a wrapper
		// whose base is itself, ends the walk with null.
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) {
				return (Activity) context;
			}
			final Context wrapped = ((ContextWrapper) context).getBaseContext();
			if (wrapped == context) {
				return null;
			}
			context = wrapped;
		}
		return null;
	}

	private static boolean isHttpUri(Uri uri) {
		return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
	}

	public static void openUrl(Context context, String link) {
		final Uri uri = Uri.parse(link);
		// Non-web schemes such as mailto skip the preview and go straight to an intent.
		if (isHttpUri(uri) && !OrientationManager.getInstance(context).openLinksOption.isEnabled()) {
			showLinkPreview(context, link);
			return;
		}
		startViewIntent(context, uri);
	}

	private static boolean startViewIntent(Context context, Uri uri) {
		try {
			final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			// Starting from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK, otherwise
			// Android throws.
			if (getActivity(context) == null) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(intent);
			return true;
		} catch (Throwable ignored) {
			// Any failure, such as no app handling the URI, is swallowed and reported as false.
			return false;
		}
	}

	public static CharSequence withClickableLinks(CharSequence text) {
		if (!(text instanceof Spanned)) {
			return text;
		}
		// The text is copied into a SpannableString so its spans can be replaced; text with no
		// URLSpan is returned as it is.
		final SpannableString spannable = new SpannableString(text);
		final URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);
		if (spans.length == 0) {
			return text;
		}
		for (URLSpan original : spans) {
			final int start = spannable.getSpanStart(original);
			final int end = spannable.getSpanEnd(original);
			final int flags = spannable.getSpanFlags(original);
			final String link = original.getURL();
			spannable.removeSpan(original);
			spannable.setSpan(new URLSpan(link) {
				@Override
				public void onClick(View widget) {
					openUrl(widget.getContext(), getURL());
				}
			}, start, end, flags);
		}
		return spannable;
	}

	private static void showLinkPreview(Context context, String link) {
		final Activity activity = getActivity(context);
		if (activity == null) {
			// Without an Activity there is no window for a dialog, so the link opens directly.
			startViewIntent(context, Uri.parse(link));
			return;
		}
		final Runnable show = () -> {
			final int widthDp = activity.getResources().getConfiguration().screenWidthDp;
			// The QR side is screen width minus 96dp, clamped to 140–240dp. For example, a 360dp
			// screen gives 264, clamped to 240, and 200dp gives 104, raised to 140; the result is
			// then scaled by density to pixels.
			final int sizeDp = Math.max(140, Math.min(240, widthDp - 96));
			final float density = activity.getResources().getDisplayMetrics().density;
			final int size = Math.round(sizeDp * density);
			final Bitmap bitmap = QrEncoder.encode(link, size);
			if (bitmap == null) {
				// A null bitmap from QrEncoder falls back to opening the link directly.
				startViewIntent(activity, Uri.parse(link));
				return;
			}
			final View layout = activity.getLayoutInflater().inflate(LayoutIds.qrLinkDialog, null, false);
			final ImageView qrCode = (ImageView) layout.findViewById(ViewIds.qrImage);
			qrCode.getLayoutParams().width = size;
			qrCode.getLayoutParams().height = size;
			qrCode.setImageBitmap(bitmap);
			qrCode.setContentDescription(activity.getString(StringIds.qrCodeTitle));
			final TextView linkView = (TextView) layout.findViewById(ViewIds.linkText);
			linkView.setText(link);
			linkView.setPaintFlags(linkView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			linkView.setOnClickListener(view -> startViewIntent(activity, Uri.parse(link)));
			final AlertDialog dialog = new MonochromeDialogBuilder(activity)
				.setTitle(StringIds.qrCodeTitle)
				.setView(layout)
				.setNegativeButton(StringIds.closeButton, null)
				.create();
			dialog.setOnShowListener(d -> ThemeButtons.styleDialogButton(activity, dialog, 16));
			dialog.show();
		};
		// The dialog is built and shown on the UI thread, so calls from other threads are posted
		// through runOnUiThread.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			show.run();
		} else {
			activity.runOnUiThread(show);
		}
	}
}
