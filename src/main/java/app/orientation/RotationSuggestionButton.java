/*
 * Builds a small floating button that is added straight onto an activity's decor view at its
 * bottom end corner and styled to contrast with the theme background. attachTo is the only way in
 * and returns null when the decor view cannot host it. The constructor adds the view and registers
 * a layout listener on the container, and detach undoes both. Each container layout pass
 * recomputes the margins from the current window insets.
 */
package app.orientation;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import app.zalnemex.R;

final class RotationSuggestionButton extends ImageButton {
    private final FrameLayout container;

    private final OnLayoutChangeListener layoutChangeListener =
            this::onContainerLayoutChanged;

    private int dpToPx(final int value) {
        // Converts density-independent pixels to pixels, rounding to the nearest whole pixel; at
        // density 2.75, 48 becomes 132.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Removes the listener as well as the view, so a detached button is no longer touched by
     * container layouts.
     */
    void detach() {
        container.removeOnLayoutChangeListener(layoutChangeListener);
        container.removeView(this);
    }

    private void onContainerLayoutChanged(
            final View view,
            final int left,
            final int top,
            final int right,
            final int bottom,
            final int oldLeft,
            final int oldTop,
            final int oldRight,
            final int oldBottom) {
        updateMargins();
    }

    static RotationSuggestionButton attachTo(
            final Activity activity,
            final OnClickListener listener) {
        final View rootView = activity.getWindow().getDecorView();
        // The button is added as a FrameLayout child, so any other decor view type, or one not yet
        // attached to a window, yields null and no button.
        if (!(rootView instanceof FrameLayout) || !rootView.isAttachedToWindow()) {
            return null;
        }
        final RotationSuggestionButton button =
                new RotationSuggestionButton(
                        activity,
                        (FrameLayout) rootView);
        button.setOnClickListener(listener);
        return button;
    }

    private RotationSuggestionButton(
            final Activity activity,
            final FrameLayout container) {
        super(activity);
        this.container = container;
        setId(RotationButtonIds.buttonId);
        setContentDescription(
                activity.getString(RotationButtonStrings.descriptionRes));
        final TypedArray theme =
                activity.obtainStyledAttributes(
                        new int[]{
                            android.R.attr.colorBackground
                        });
        final int background;
        // The TypedArray is recycled even if reading the color fails. A theme without
        // colorBackground counts as white.
        try {
            background =
                    theme.getColor(0, Color.WHITE);
        } finally {
            theme.recycle();
        }
        // weighted luminance of the theme background
        final boolean lightBackground =
                Color.red(background) * 299 + Color.green(background) * 587
                        + Color.blue(background) * 114 >= 128000;
        // The weights sum to 1000, so the threshold equals 128 on the 0 to 255 scale. A 0x303030
        // background scores 48000 and gets a black fill with a white stroke and icon; white scores
        // 255000 and gets the reverse.
        final int contentColor =
                lightBackground ? Color.BLACK : Color.WHITE;
        final GradientDrawable buttonBackground =
                new GradientDrawable();
        buttonBackground.setColor(
                lightBackground
                    ? Color.WHITE
                    : Color.BLACK);
        buttonBackground.setCornerRadius(dpToPx(8));
        buttonBackground.setStroke(dpToPx(1), contentColor);
        setBackground(buttonBackground);
        setStateListAnimator(null);
        setImageResource(R.drawable.rotation_suggestion_icon);
        setImageTintList(ColorStateList.valueOf(contentColor));
        final int spacing = dpToPx(10);
        setPadding(spacing, spacing, spacing, spacing);
        container.addView(
                this,
                new FrameLayout.LayoutParams(
                        dpToPx(48),
                        dpToPx(48),
                        Gravity.BOTTOM | Gravity.END));
        // The listener keeps the margins in step with later inset changes, while the direct call
        // sets them before the first layout.
        container.addOnLayoutChangeListener(layoutChangeListener);
        updateMargins();
    }

    // Keeps the button clear of system bars, cutouts and the keyboard.
    private void updateMargins() {
        int systemStart = 0;
        int systemEnd = 0;
        int systemBottom = 0;
        // Below API 23 no root insets are read and all three stay zero. API 30 and up takes the
        // union of system bar, cutout and keyboard insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final WindowInsets insets = container.getRootWindowInsets();
            if (insets != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    final Insets safeInsets =
                            insets.getInsets(
                                    WindowInsets.Type.systemBars()
                                            | WindowInsets.Type.displayCutout()
                                            | WindowInsets.Type.ime());
                    systemStart = safeInsets.left;
                    systemEnd = safeInsets.right;
                    systemBottom = safeInsets.bottom;
                } else {
                    systemStart =
                            insets.getSystemWindowInsetLeft();
                    systemEnd =
                            insets.getSystemWindowInsetRight();
                    systemBottom =
                            insets.getSystemWindowInsetBottom();
                }
            }
        }
        final FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) getLayoutParams();
        final boolean rtl =
                getLayoutDirection()
                == LAYOUT_DIRECTION_RTL;
        // With end gravity the button sits on the right in left-to-right layouts and on the left
        // in right-to-left ones, so the inset on that same side is used.
        final int startInset = rtl ? systemStart : systemEnd;
        final int margin = dpToPx(12);
        final int newStartMargin = margin + startInset;
        final int bottomOffset = dpToPx(32);
        final int newBottomMargin = bottomOffset + systemBottom;
        // Skipping unchanged margins avoids calling setLayoutParams, which requests a new layout,
        // on every container layout callback.
        if (params.getMarginEnd() == newStartMargin && params.bottomMargin == newBottomMargin) {
            return;
        }
        params.setMarginEnd(newStartMargin);
        params.bottomMargin = newBottomMargin;
        setLayoutParams(params);
    }
}
