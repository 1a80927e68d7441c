/*
 * Shows a dialog where the user picks a whole number from 1 to maxPage, starting at currentPage,
 * and reports the choice to the listener when OK is pressed. The picker does not wrap between its
 * ends. When the dialog appears it gives the picker focus while hiding the soft keyboard. On some
 * devices the picker's fading edge is turned off and its layer type changed.
 */
package app.actions;

import app.util.MediaControls;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import net.simonvt.numberpicker.NumberPicker;

import org.zenvovel.md.MonochromeDialogBuilder;

public abstract class NumberPickerDialog {
	public static void showNumberPicker(Activity activity, final NumberPickedListener listener, int currentPage, int maxPage) {
		final View view = activity.getLayoutInflater().inflate(LayoutRes.numberPickerDialog, null);
		final NumberPicker input = (NumberPicker) view.findViewById(ViewIds.numberPicker);
		if (MediaControls.needsSoftwareLayer()) {
			input.setFadingEdge(false, 1);
			input.setLayerType(1, null);
		}
		input.setMinValue(1);
		input.setMaxValue(maxPage);
		input.setValue(currentPage);
		input.setWrapSelectorWheel(false);
		Dialog dialog = new MonochromeDialogBuilder(activity)
			.setTitle(StringRes.numberPickerTitle)
			.setView(view)
			.setPositiveButton(android.R.string.ok, (dialogInterface, which) -> {
			// Clearing focus ends any text edit in progress in the picker before its value is
			// read.
			input.clearFocus();
			listener.onNumberPicked(input.getValue());
		})
			.create();
		dialog.setOnShowListener(
			(dialogInterface) -> {
				input.setFocusable(true);
				input.setFocusableInTouchMode(true);
				// The picker takes focus, but the keyboard is hidden right after, so it only
				// appears if the user asks for it.
				input.requestFocus();
				((InputMethodManager)input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(input.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		);
		dialog.show();
	}

	public interface NumberPickedListener {
		void onNumberPicked(int value);
	}
}
