package app.dialogs;

import dialogres.PassphraseLayouts;

import dialogres.PassphraseStrings;

import viewutil.ViewFinder;

import textutil.TextFieldUtils;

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

/**
 * Asks for a passphrase in a dialog. OK reports the typed text to onResult, and cancel reports
 * null.
 */
public class PassphraseDialog extends PassphraseRequester {
  private final Activity activity;

  public PassphraseDialog(Activity activity) {
    this.activity = activity;
  }

  /**
   * Called from the show listener, so the input is attached to the window when focus and the soft
   * keyboard are requested.
   */
  private void onDialogShown(androidx.appcompat.app.c_2 dialog, EditText view, DialogInterface d) {
    ThemeButtons.apply(activity, dialog);
    view.requestFocus();
    ((InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view,
      InputMethodManager.SHOW_IMPLICIT);
  }

  private void showPassphraseDialog(String hint) {
    final View content = activity.getLayoutInflater().inflate(PassphraseLayouts.passphraseDialog, null);
    final View border = ViewFinder.findView(content, PassphraseStrings.inputBorder);
    final EditText view = (EditText) ViewFinder.findView(content, PassphraseStrings.passphraseInput);
    TextFieldUtils.configure(view);
    // The border's selected state follows the input's focus.
    view.setOnFocusChangeListener((v, hasFocus) -> border.setSelected(hasFocus));
    ((TextView) ViewFinder.findView(content, PassphraseStrings.hintText)).setText(hint);
    final androidx.appcompat.app.c_2 dialog = new MonochromeDialogBuilder(activity)
      .v(content)
      .O(android.R.string.ok, (d, which) -> onResult(view.getText().toString()))
      .l(android.R.string.cancel, (d, which) -> onResult(null))
      .C(false)
      .a();
    // Set before show so the listener fires for this showing.
    dialog.setOnShowListener((d) -> onDialogShown(dialog, view, d));
    dialog.show();
  }

  @Override
  protected void run(String hint) {
    // run may be called off the UI thread, so building the dialog is posted to it.
    activity.runOnUiThread(() -> showPassphraseDialog(hint));
  }
}
