/*
 * Decides when an AlertDialog should fill the activity window instead of floating. showSized
 * measures the usable window area in dp before showing, and makes the dialog full screen when that
 * area is small for the current font scale. Given a root view, it also watches that view with a
 * pre-draw listener and switches to full screen if the laid-out view turns out to be clipped. Full
 * screen here means no dim behind, the theme's background colour, and MATCH_PARENT in both
 * directions.
 */
package org.zenvovel.library.bookshelf;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

import androidx.appcompat.app.AlertDialog;

import org.zenvovel.material.ThemeUtils;

abstract class DialogSizing {
    static void setFullScreen(Activity activity, AlertDialog dialog) {
        applyFullScreen(activity, dialog);
    }

    static void resizeWhenLaidOut(Activity activity, AlertDialog dialog, View view) {
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            // Starts true when the window already matches parent height, so a dialog that is
            // already full height is never switched again.
            private boolean fullHeight = dialog.getWindow() != null
                    && dialog.getWindow().getAttributes().height == WindowManager.LayoutParams.MATCH_PARENT;

            @Override
            public boolean onPreDraw() {
                // A hidden view cannot be checked for clipping, so the listener removes itself and
                // lets the frame draw.
                if (view.getVisibility() != View.VISIBLE) {
                    view.getViewTreeObserver().removeOnPreDrawListener(this);
                    return true;
                }

                Rect visible = new Rect();
                // The view is cramped when no part of it is visible, or its visible rectangle is
                // narrower or shorter than the view. For example, a 400px-tall view with only
                // 350px visible counts as cramped.
                boolean cramped = !fullHeight && (
                        !view.getGlobalVisibleRect(visible)
                                || visible.width() < view.getWidth()
                                || visible.height() < view.getHeight());
                if (cramped) {
                    fullHeight = true;
                    setFullScreen(activity, dialog);
                    // Returning false skips this frame, and the listener stays registered. On the
                    // next pre-draw fullHeight is true, so the check falls through to removal.
                    return false;
                }

                view.getViewTreeObserver().removeOnPreDrawListener(this);
                // Once sizing has settled, asks the view's parents to scroll the whole view into
                // sight immediately.
                view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
                return true;
            }
        });
    }

    private static void applyFullScreen(Activity activity, AlertDialog dialog) {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        // With the dim removed, the window gets the theme's background colour instead.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        int bg = ThemeUtils.resolveColor(activity, android.R.attr.colorBackground);
        window.setBackgroundDrawable(new ColorDrawable(bg));
        window.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
    }

    /**
     * Both limits grow with font scale but never shrink below scale 1. At fontScale 1.3 a
     * 400x700dp window is small because 400 < 468, and a fontScale of 0.8 is treated as 1.
     */
    static boolean isSmallScreen(float widthDp, float heightDp, float fontScale) {
        float scale = Math.max(1f, fontScale);
        return widthDp < 360f * scale || heightDp < 600f * scale;
    }

    static void show(Activity activity, AlertDialog dialog) {
        showSized(activity, dialog, null);
    }

    static void showSized(Activity activity, AlertDialog dialog, View rootView) {
        Resources res = rootView != null ? rootView.getContext().getResources()
                : dialog.getContext().getResources();
        Rect bounds = new Rect();
        // API 30 and above use the window bounds minus system-bar and cutout insets; older
        // versions use the decor view's visible display frame.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowMetrics metrics = activity.getWindowManager().getCurrentWindowMetrics();
            bounds.set(metrics.getBounds());
            Insets insets = metrics.getWindowInsets().getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            bounds.set(
                    bounds.left + insets.left,
                    bounds.top + insets.top,
                    bounds.right - insets.right,
                    bounds.bottom - insets.bottom);
        } else {
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(bounds);
        }
        float density = res.getDisplayMetrics().density;
        // An empty bounds rectangle would give 0 or a negative size in dp, so the configuration's
        // screen size in dp is used instead.
        float widthDp = bounds.isEmpty()
                ? res.getConfiguration().screenWidthDp : bounds.width() / density;
        float heightDp = bounds.isEmpty()
                ? res.getConfiguration().screenHeightDp : bounds.height() / density;
        // The dialog is created first, so its window exists before its layout is changed and
        // before it is shown.
        dialog.create();
        if (isSmallScreen(widthDp, heightDp, res.getConfiguration().fontScale)) {
            applyFullScreen(activity, dialog);
        }
        if (rootView != null) {
            // The listener is registered before show, so the first pre-draw pass already gets
            // checked.
            resizeWhenLaidOut(activity, dialog, rootView);
        }
        dialog.show();
    }
}
