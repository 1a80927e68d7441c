/*
 * Shows a two-choice dialog and stores the user's answer in the activity's state; once an answer
 * other than UNDEFINED is stored, later calls show nothing. A static weak reference tracks the
 * visible dialog, so a second request while it is showing creates no new one, and the dismiss
 * listener clears that reference.
 */
package app.actions;

import readerstate.ActivityState;
import ui.ToolbarVisibility;
import util.ViewFinder;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import java.lang.ref.WeakReference;

public abstract class DialogHelper {
    private static WeakReference<AlertDialog> currentDialog = new WeakReference<>(null);

    /**
     * Off the main thread the dialog is posted to the UI thread and true is returned at once,
     * before showDialog has decided; only on the main thread does the result reflect whether a
     * dialog is showing.
     */
    public static boolean showDialogForView(View view) {
        Activity activity = ViewFinder.findActivity(view);
        if (activity == null) {
            return false;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return showDialog(activity);
        }
        activity.runOnUiThread(() -> showDialog(activity));
        return true;
    }

    /**
     * Synchronized on the class so that checking currentDialog and replacing it cannot interleave
     * between callers.
     */
    private static synchronized boolean showDialog(Activity activity) {
        ActivityState state = ActivityState.get(activity);
        if (state.userChoice.getEnum() != ToolbarVisibility.UNDEFINED || activity.isFinishing() || activity.isDestroyed()) {
            return false;
        }
        AlertDialog existingDialog = currentDialog.get();
        if (existingDialog != null && existingDialog.isShowing()) {
            return true;
        }
        AlertDialog dialog = new org.zenvovel.md.MonochromeDialogBuilder(activity)
                .setTitle(StringRes.stringResUpperN)
                .setMessage(StringRes.stringResUpperM)
                .setPositiveButton(StringRes.stringResUpperL, (dialogInterface, which) -> state.userChoice.setEnum(ToolbarVisibility.TRUE))
                .setNegativeButton(StringRes.stringResUpperK, (dialogInterface, which) -> state.userChoice.setEnum(ToolbarVisibility.FALSE)).create();
        dialog.setOnShowListener(dialogInterface -> org.zenvovel.theme.ThemeButtons.styleDefaultButtons(activity, dialog));
        dialog.setOnDismissListener(dialogInterface -> clearDialogReference(dialog));
        try {
            dialog.show();
            currentDialog = new WeakReference<>(dialog);
            return true;
        } catch (WindowManager.BadTokenException unused) {
            // If the window token is no longer valid, show throws; the reference stays unchanged
            // and false reports that nothing appeared.
            return false;
        }
    }

    private static synchronized void clearDialogReference(AlertDialog dialog) {
        // Clears only while the reference still points at this dialog, so dismissing an older
        // dialog never forgets a newer one.
        if (currentDialog.get() == dialog) {
            currentDialog.clear();
        }
    }
}
