package ui;

import android.graphics.Color;
import android.widget.EditText;

import org.zenvovel.md.MdThemeAttrs;
import org.zenvovel.md.MdThemeUtils;

/**
 * Sets up a text field of a dialog for the app's themes, which may be monochrome (e-ink): the hint
 * takes the theme's hint text colour and the selection is a light shade of the text colour, so
 * both stay visible without colour.
 */
public final class TextFieldUtils {
	private TextFieldUtils() {
	}

	public static void prepare(EditText field) {
		if (field == null) {
			return;
		}
		final int hint = MdThemeUtils.resolveColorAttr(field.getContext(), MdThemeAttrs.hintTextColor);
		if (hint != 0) {
			field.setHintTextColor(hint);
		}
		final int text = field.getCurrentTextColor();
		field.setHighlightColor(Color.argb(0x40, Color.red(text), Color.green(text), Color.blue(text)));
	}
}
