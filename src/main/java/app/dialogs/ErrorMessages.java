/*
 * Turns book-opening failures and bare numeric codes into localized text and shows book-opening
 * failures in a modal dialog. getBookOpeningErrorText picks the first usable source: a described
 * network error, a known code, the error's own extra text, and finally a generic message.
 * showBookOpeningError either runs the callback straight away or posts a dialog to the UI thread
 * and runs the callback when the user presses OK. Both text methods read their strings through the
 * given Context.
 */
package app.dialogs;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

import org.zenvovel.format.BookOpeningError;
import org.zenvovel.md.MonochromeDialogBuilder;
import org.zenvovel.nativelib.network.NetworkErrorMessages;

import dialogres.ErrorStrings;

/**
 * A holder for static helpers only; nothing here creates an instance.
 */
public abstract class ErrorMessages {
  // Native code reports a bare "std::exception" when it has no real message
  private static boolean isUsefulMessage(String message) {
    // Rejects null, empty and the two placeholder texts, so callers fall through to their next
    // source. For example, "std::exception()" gives false.
    return (message != null) && (!message.isEmpty())
      && !message.equals("std::exception") && !message.equals("std::exception()");
  }

  /**
   * Codes 120 to 125 each have their own string. Every other value, including 126, zero and
   * negatives, gets the errorCode126 text.
   */
  public static String getErrorCodeText(Context context, int code) {
    switch (code) {
      case 120 -> { return context.getString(ErrorStrings.errorCode120); }
      case 121 -> { return context.getString(ErrorStrings.errorCode121); }
      case 122 -> { return context.getString(ErrorStrings.errorCode122); }
      case 123 -> { return context.getString(ErrorStrings.errorCode123); }
      case 124 -> { return context.getString(ErrorStrings.errorCode124); }
      case 125 -> { return context.getString(ErrorStrings.errorCode125); }
      default -> { return context.getString(ErrorStrings.errorCode126); }
    }
  }

  public static String getBookOpeningErrorText(Context context, BookOpeningError error) {
    // A network description wins only if it is usable; otherwise lookup continues by code.
    if (error.networkError != null) {
      final String message = NetworkErrorMessages.describeError(context, error.networkError);
      if (isUsefulMessage(message)) {
        return message;
      }
    }
    // The three switches cover codes 1–8, 101–110 and 120–126. Some strings take error.extra as a
    // format argument, so for those codes the extra text is placed inside the localized message.
    switch (error.code) {
      case 1: { return context.getString(ErrorStrings.errorCode1); }
      case 2: { return context.getString(ErrorStrings.errorCode2, error.extra); }
      case 3: { return context.getString(ErrorStrings.errorCode3); }
      case 4: { return context.getString(ErrorStrings.errorCode4, error.extra); }
      case 5: { return context.getString(ErrorStrings.errorCode5, error.extra); }
      case 6: { return context.getString(ErrorStrings.errorCode6, error.extra); }
      case 7: { return context.getString(ErrorStrings.errorCode7); }
      case 8: { return context.getString(ErrorStrings.errorCode8); }
    }
    switch (error.code) {
      case 101: { return context.getString(ErrorStrings.errorCode101); }
      case 102: { return context.getString(ErrorStrings.errorCode102, error.extra); }
      case 103: { return context.getString(ErrorStrings.errorCode103); }
      case 104: { return context.getString(ErrorStrings.errorCode104); }
      case 105: { return context.getString(ErrorStrings.errorCode105); }
      case 106: { return context.getString(ErrorStrings.errorCode106); }
      case 107: { return context.getString(ErrorStrings.errorCode107); }
      case 108: { return context.getString(ErrorStrings.errorCode108, error.extra); }
      case 109: { return context.getString(ErrorStrings.errorCode109); }
      case 110: { return context.getString(ErrorStrings.errorCode110); }
    }
    // Unlike getErrorCodeText, an unmatched code does not end here on the errorCode126 text; it
    // falls through to the extra text.
    switch (error.code) {
      case 120: { return context.getString(ErrorStrings.errorCode120); }
      case 121: { return context.getString(ErrorStrings.errorCode121); }
      case 122: { return context.getString(ErrorStrings.errorCode122); }
      case 123: { return context.getString(ErrorStrings.errorCode123); }
      case 124: { return context.getString(ErrorStrings.errorCode124); }
      case 125: { return context.getString(ErrorStrings.errorCode125); }
      case 126: { return context.getString(ErrorStrings.errorCode126); }
    }
    // Example: code 200 with extra "std::exception" gives the generic string, while code 200 with
    // extra "Disk full" returns "Disk full" verbatim.
    if (!isUsefulMessage(error.extra)) {
      return context.getString(ErrorStrings.genericError);
    }
    return error.extra;
  }

  public static void showBookOpeningError(Activity activity, BookOpeningError error, Runnable onOk) {
    // Code -2 shows no dialog; onOk runs at once on the caller's thread.
    if (error.code == -2) {
      onOk.run();
    } else {
      activity.runOnUiThread(() -> {
        // Checked inside the posted task because the activity can start finishing between the post
        // and the run.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
          try {
            // The dialog cannot be cancelled, so OK is the only way to close it and to trigger
            // onOk. If show() throws BadTokenException, no dialog appears and onOk is not called.
            new MonochromeDialogBuilder(activity)
              .setTitle(ErrorStrings.errorTitle)
              .setMessage(getBookOpeningErrorText(activity, error))
              .setPositiveButton(android.R.string.ok, (dialog, which) -> onOk.run())
              .setCancelable(false)
              .create()
              .show();
          } catch (WindowManager.BadTokenException ignore) {}
        }
      });
    }
  }
}
