package display;

import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.widget.CompoundButtonCompat;

import config.DefaultValues;

/**
 * Monochrome styling of inflated widgets: in monochrome mode their accent tints become the
 * theme's primary text colour, so controls show in black and white only.
 */
public abstract class MediaControls {
	/**
	 * Returns the view it was given, styled when monochrome mode is on.
	 */
	public static <T extends View> T applyMonochrome(T view) {
		if (view == null || !DefaultValues.isMonochrome()) {
			return view;
		}
		final TypedValue value = new TypedValue();
		if (!view.getContext().getTheme().resolveAttribute(android.R.attr.textColorPrimary, value, true)) {
			return view;
		}
		final ColorStateList tint = value.resourceId != 0
				? view.getContext().getColorStateList(value.resourceId)
				: ColorStateList.valueOf(value.data);
		if (view instanceof CompoundButton) {
			CompoundButtonCompat.setButtonTintList((CompoundButton) view, tint);
		} else if (view instanceof ProgressBar) {
			((ProgressBar) view).setProgressTintList(tint);
			((ProgressBar) view).setIndeterminateTintList(tint);
		} else if (ViewCompat.getBackgroundTintList(view) != null) {
			ViewCompat.setBackgroundTintList(view, tint);
		}
		if (view instanceof TextView) {
			((TextView) view).setLinkTextColor(tint);
		}
		return view;
	}

	/**
	 * Styles the view and every view below it.
	 */
	public static void applyMonochromeToTree(View root) {
		applyMonochrome(root);
		if (root instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); ++i) {
				applyMonochromeToTree(group.getChildAt(i));
			}
		}
	}
}
