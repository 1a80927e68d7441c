package ui;

import android.content.Context;
import android.widget.Toast;

/**
 * Builds the app's toasts. The name is kept from the callers' imports; the class only makes
 * {@link Toast}s from a text or a string resource, and the caller shows them.
 */
public final class MediaControls {
	private MediaControls() {
	}

	/** A toast with the given text; duration is Toast.LENGTH_SHORT or Toast.LENGTH_LONG. */
	public static Toast makeText(Context context, CharSequence text, int duration) {
		return Toast.makeText(context, text, duration);
	}

	/** A toast with the text of the string resource. */
	public static Toast makeText(Context context, int resId, int duration) {
		return makeText(context, context.getText(resId), duration);
	}

	public static Toast fromText(Context context, CharSequence text, int duration) {
		return makeText(context, text, duration);
	}

	public static Toast fromResource(Context context, int resId, int duration) {
		return makeText(context, resId, duration);
	}

	public static Toast makeTextFromResource(Context context, int resId, int duration) {
		return makeText(context, resId, duration);
	}
}
