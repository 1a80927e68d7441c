/*
 * Answers the PassphraseRequester hook by asking the user for a passphrase in a modal dialog. run
 * posts the work to the UI thread. showPassphraseDialog inflates the layout, ties the input
 * border's highlight to focus and builds the dialog. When the dialog appears, its buttons are
 * styled and the keyboard is raised for the field. The typed text, or null on cancel, goes back
 * through onResult.
 */
package app.dialogs;

import dialogres.PassphraseLayouts;

import dialogres.PassphraseStrings;

import util.ViewFinder;

import ui.TextFieldUtils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import org.zenvovel.md.MonochromeDialogBuilder;
import org.zenvovel.text.lcp.PassphraseRequester;
import org.zenvovel.theme.ThemeButtons;

public class PassphraseDialog extends PassphraseRequester {
  private final Activity activity;

  public PassphraseDialog(Activity activity) {
    this.activity = activity;
  }

  /**
   * Runs from the show listener because the dialog's buttons and window exist only after show().
   * The field is focused first, since showSoftInput acts on the focused view.
   */
  private void onDialogShown(androidx.appcompat.app.AlertDialog dialog, EditText view, DialogInterface d) {
    ThemeButtons.styleDialogButtons(activity, dialog);
    view.requestFocus();
    ((InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view,
      InputMethodManager.SHOW_IMPLICIT);
  }

  private void showPassphraseDialog(String hint) {
    final View content = activity.getLayoutInflater().inflate(PassphraseLayouts.passphraseDialog, null);
    final View border = ViewFinder.find(content, PassphraseStrings.inputBorder);
    final EditText view = (EditText) ViewFinder.find(content, PassphraseStrings.passphraseInput);
    TextFieldUtils.prepare(view);
    // The border's selected state mirrors the field's focus.
    view.setOnFocusChangeListener((v, hasFocus) -> border.setSelected(hasFocus));
    ((TextView) ViewFinder.find(content, PassphraseStrings.hintText)).setText(hint);
    // OK reports the field text, which may be empty. Cancel reports null. The dialog cannot be
    // cancelled, so it never closes without one of these results.
    final androidx.appcompat.app.AlertDialog dialog = new MonochromeDialogBuilder(activity)
      .setView(content)
      .setPositiveButton(android.R.string.ok, (d, which) -> onResult(view.getText().toString()))
      .setNegativeButton(android.R.string.cancel, (d, which) -> onResult(null))
      .setCancelable(false)
      .create();
    dialog.setOnShowListener((d) -> onDialogShown(dialog, view, d));
    dialog.show();
  }

  @Override
  protected void run(String hint) {
    // The caller may be on any thread, and dialogs must be built on the UI thread.
    activity.runOnUiThread(() -> showPassphraseDialog(hint));
  }
}
