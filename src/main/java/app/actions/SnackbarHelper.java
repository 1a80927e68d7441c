/*
 * Shows short messages in a message bar hosted in a dedicated container, or in the activity
 * content view when that container is absent. Text size and font come from the reader's base style
 * settings. Each show first asks MessageBar to hide all bars of the activity.
 */
package app.actions;

import settings.ContentConfigStore;

import util.ScreenMetrics;
import util.ViewFinder;

import app.fonts.FontManager;

import messagebar.MessageBar;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public abstract class SnackbarHelper {
    public static MessageBar createSnackbar(Activity activity) {
        ViewGroup viewById = (ViewGroup) ViewFinder.find(activity, ViewIds.viewIdE);
        ViewGroup viewGroup = viewById;
        if (viewById == null) {
            viewGroup = (ViewGroup) activity.findViewById(android.R.id.content);
        }
        return new MessageBar(activity, viewGroup);
    }

    public static void prepareSnackbar(Activity activity) {
        activity.runOnUiThread(() -> MessageBar.hideAll(activity));
    }

    public static boolean isSnackbarShowing(Activity activity) {
        return activity != null && MessageBar.isShowing(activity);
    }

    /**
     * A null activity, as when showMessageForView gets a view with no activity, makes this a
     * no-op.
     */
    public static void showMessage(Activity activity, String message, int duration) {
        if (activity == null) {
            return;
        }
        MessageBar snackbar = createSnackbar(activity);
        snackbar.setDismissOnTap(false);
        snackbar.setText(message);
        snackbar.getMessageView().setGravity(17);
        snackbar.setDuration(duration);
        applyStyle(activity, snackbar);
    }

    public static void showMessageForView(View view, String message, int duration) {
        showMessage(ViewFinder.findActivity(view), message, duration);
    }

    public static void applyStyle(Activity activity, MessageBar snackbar) {
        ContentConfigStore instance = ContentConfigStore.getInstance(activity);
        // The hide is queued on the UI thread before the show below, so it runs first and cannot
        // hide the new bar.
        prepareSnackbar(activity);
        int dpi = new ScreenMetrics(activity).dpi();
        // The stored font size defaults to dpi * 18 / 160 and is scaled back by 144 / dpi; at 320
        // dpi the default 36 gives 36 * 14400 / 320 / 100 = 16, the same result as 18 at 160 dpi.
        snackbar.setTextSize((instance.newIntSetting("Style", "Base:fontSize", dpi * 18 / 160).getInt() * 14400) / dpi / 100);
        snackbar.setTypeface(FontManager.getInstance(activity).getTypeface(instance.newStringSetting("Style", "Base:fontFamily", "sans-serif").getString(), false, false));
        activity.runOnUiThread(() -> snackbar.show());
    }
}
