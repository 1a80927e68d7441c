package reader;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.zalnemex.R;

import util.ViewFinder;

/**
 * A short message laid over the activity's content, like a toast that a tap can close. It hides
 * itself after the given time; a newer message replaces the shown one.
 */
public final class PopupHelper {
	private PopupHelper() {
	}

	private static TextView find(Activity activity) {
		return activity != null ? activity.findViewById(R.id.reader_message_popup) : null;
	}

	public static boolean isShown(Activity activity) {
		final TextView popup = find(activity);
		return popup != null && popup.getVisibility() == View.VISIBLE;
	}

	public static void hide(Activity activity) {
		final TextView popup = find(activity);
		if (popup != null) {
			popup.setVisibility(View.GONE);
		}
	}

	public static void show(View view, String text, int durationMs) {
		final Activity activity = ViewFinder.findActivity(view);
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(() -> {
			TextView popup = find(activity);
			if (popup == null) {
				final ViewGroup content = activity.findViewById(android.R.id.content);
				if (content == null) {
					return;
				}
				popup = new TextView(activity);
				popup.setId(R.id.reader_message_popup);
				final int padding = Math.round(12 * activity.getResources().getDisplayMetrics().density);
				popup.setPadding(padding, padding / 2, padding, padding / 2);
				popup.setBackgroundColor(0xCC333333);
				popup.setTextColor(0xFFFFFFFF);
				final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL
				);
				params.bottomMargin = padding * 4;
				content.addView(popup, params);
			}
			final TextView shown = popup;
			shown.setText(text);
			shown.setVisibility(View.VISIBLE);
			final Object token = new Object();
			shown.setTag(token);
			shown.postDelayed(() -> {
				// Only the message that scheduled this hides it; a newer one stays.
				if (shown.getTag() == token) {
					shown.setVisibility(View.GONE);
				}
			}, durationMs);
		});
	}
}
