/*
 * Shows a themed dialog holding one number picker and passes the chosen value to the listener when
 * OK is pressed. Dismissing the dialog any other way reports nothing. The layout is inflated fresh
 * on each call and, on devices that DeviceUtils flags, the picker is drawn on a software layer.
 * When the dialog appears, the picker takes focus and the soft keyboard is hidden.
 */
package app.navpanel;

import util.DeviceUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import net.simonvt.numberpicker.NumberPicker;

import org.zenvovel.material.ThemedDialogBuilder;

public abstract class NumberPickerDialog {
  public interface ValueListener {
    void onValueSelected(int value);
  }

  public static void show(
    Activity activity, ValueListener listener, int minValue, int maxValue
  ) {
    final View view = activity.getLayoutInflater().inflate(LayoutIds.numberPickerLayout, null);
    final NumberPicker npPage = (NumberPicker) view.findViewById(DecoratingBackend.numberPicker);

    if (DeviceUtils.needsSoftwareLayer()) {
      npPage.a0(false, 1);
      npPage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    npPage.setMinValue(1);
    npPage.setMaxValue(maxValue);
    npPage.setValue(minValue);
    // Scrolling stops at the ends instead of wrapping from max back to the start.
    npPage.setWrapSelectorWheel(false);

    final ThemedDialogBuilder builder = new ThemedDialogBuilder(activity)
      .setTitle(StringIds.numberPickerTitle)
      .setView(view)
      .setPositiveButton(android.R.string.ok, (dialog, which) -> {
        // Clearing focus first lets a value still being edited in the picker settle before
        // getValue reads it.
        npPage.clearFocus();
        listener.onValueSelected(npPage.getValue());
      });

    final Dialog d = builder.create();
    d.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        // Fix keyboard popping up
        npPage.setFocusable(true);
        npPage.setFocusableInTouchMode(true);
        npPage.requestFocus();

        // Hide soft keyboard
        InputMethodManager imm =
          (InputMethodManager) npPage.getContext().getSystemService(
            Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS hides a keyboard that opened on its own but leaves one that was forced
        // open.
        imm.hideSoftInputFromWindow(npPage.getWindowToken(),
          InputMethodManager.HIDE_NOT_ALWAYS);
      }
    });
    d.show();
  }
}
