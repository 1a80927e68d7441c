/*
 * Restyles the buttons of an AlertDialog that is already shown. It turns off all-caps and letter
 * spacing and sets an end margin given in dp and converted to pixels. On e-ink theme modes, it
 * gives the negative button a text-button background chosen by light or dark e-ink. The buttons
 * come from getButton, so the dialog must already be created for them to exist.
 */
package org.zenvovel.theme;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import themes.ColorSchemeStore;
import themes.ColorSchemeStore.ThemeMode;

public abstract class ThemeButtons {
   /**
    * Non-e-ink modes leave the button's background untouched. Dark e-ink gets its own drawable,
    * and light e-ink gets the other one.
    */
   private static void applyEinkButtonStyle(Activity activity, Button button) {
      ThemeMode themeMode = (ThemeMode)ColorSchemeStore.instanceFor(activity).themeOption.getEnum();
      if (themeMode.isEink()) {
         button.setBackgroundResource(themeMode == ThemeMode.darkEink ? org.zenvovel.md.R$drawable.dark_eink_theme_interface_text_button_background : org.zenvovel.md.R$drawable.eink_theme_interface_text_button_background);
      }

   }

   public static void styleDialogButtons(Activity activity, AlertDialog dialog) {
      // -3, -2 and -1 are the DialogInterface neutral, negative and positive button ids. A button
      // the dialog lacks comes back null.
      Button neutral = dialog.getButton(-3);
      Button negative = dialog.getButton(-2);
      Button positive = dialog.getButton(-1);
      int visibleButtons = 0;
      Button[] buttons = new Button[]{neutral, negative, positive};
      int count = buttons.length;

      for(int index = 0; index < count; ++index) {
         Button button = buttons[index];
         // Null, hidden or text-less buttons are skipped and are not counted.
         if (isButtonVisible(button)) {
            ++visibleButtons;
            button.setAllCaps(false);
            button.setLetterSpacing(0.0F);
            setButtonMargin(activity, button, 16);
         }
      }

      // Example: a dialog with only a visible "Cancel" counts one button, so it keeps its plain
      // background. With "OK" as well, the count is two and the e-ink style is applied.
      if (visibleButtons > 1 && isButtonVisible(negative)) {
         applyEinkButtonStyle(activity, negative);
      }

   }

   /**
    * Only the positive button is styled, and it has no null check, so the dialog must have one.
    */
   public static void styleDialogButton(Activity activity, AlertDialog dialog, int dpRight) {
      Button positiveButton = dialog.getButton(-1);
      positiveButton.setAllCaps(false);
      positiveButton.setLetterSpacing(0.0F);
      setButtonMargin(activity, positiveButton, dpRight);
   }

   public static void styleDefaultButtons(Activity activity, AlertDialog dialog) {
      styleDialogButtonPair(activity, dialog, 0);
   }

   /**
    * Neither button is null-checked, so both must exist. Unlike styleDialogButtons, the e-ink
    * background is applied to the negative button no matter how many buttons are visible.
    */
   public static void styleDialogButtonPair(Activity activity, AlertDialog dialog, int negativeEndDp) {
      Button positive = dialog.getButton(-1);
      Button negative = dialog.getButton(-2);
      positive.setAllCaps(false);
      negative.setAllCaps(false);
      positive.setLetterSpacing(0.0F);
      negative.setLetterSpacing(0.0F);
      setButtonMargin(activity, negative, negativeEndDp);
      setButtonMargin(activity, positive, 16);
      ColorSchemeStore colorScheme = ColorSchemeStore.instanceFor(activity);
      ThemeMode themeMode = (ThemeMode)colorScheme.themeOption.getEnum();
      if (themeMode.isEink()) {
         negative.setBackgroundResource(themeMode == ThemeMode.darkEink ? org.zenvovel.md.R$drawable.dark_eink_theme_interface_text_button_background : org.zenvovel.md.R$drawable.eink_theme_interface_text_button_background);
      }

   }

   private static boolean isButtonVisible(Button button) {
      // A button with empty text counts as hidden even when its view is visible.
      return button != null && button.getVisibility() == View.VISIBLE && button.getText() != null && button.getText().length() > 0;
   }

   /**
    * Unit 1 is TypedValue's dip unit. Example: 16 dp at density 2.0 gives 32 px, and the cast
    * truncates any fraction. Params that are not MarginLayoutParams are left alone.
    */
   private static void setButtonMargin(Activity activity, Button button, int dpRight) {
      LayoutParams params = button.getLayoutParams();
      if (params instanceof MarginLayoutParams) {
         ((MarginLayoutParams)params).setMarginEnd((int)TypedValue.applyDimension(1, dpRight, activity.getResources().getDisplayMetrics()));
         button.setLayoutParams(params);
      }

   }
}
