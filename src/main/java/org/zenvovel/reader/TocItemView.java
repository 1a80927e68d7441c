/*
 * Lays out one table-of-contents row that takes touches itself, except in a 44 dp strip at its
 * right edge, where touches are left to its children. On inflation it records each TextView
 * child's colours and the ImageButton child. Touches on the row mirror a pressed state onto that
 * button, and a click runs the action given to setNavigateAction. setInvertedSelection swaps the
 * row to a text-coloured background with background-coloured content, and back.
 */
package org.zenvovel.reader;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.IdentityHashMap;
import java.util.Map;

import org.zenvovel.material.ThemeUtils;

public final class TocItemView extends RelativeLayout {
    /**
     * Strip width in pixels; at a density of 2.0 the 44 dp become 88 px.
     */
    private final float navigateWidth;
    /**
     * Keyed by view identity, this holds each TextView's colours from inflation so that an
     * inverted row can be restored.
     */
    private final Map<TextView, ColorStateList> textColors = new IdentityHashMap<>();

    private Runnable navigateAction;
    private boolean navigateEnabled;
    /**
     * The last ImageButton among the direct children, or null when there is none.
     */
    private View navigateButton;

    public TocItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        navigateWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, context.getResources().getDisplayMetrics());
        setClickable(true);
    }

    /**
     * Pressing applies only to an enabled button, while releasing always goes through, so a stale
     * pressed look is cleared even after the button is disabled.
     */
    private void setNavigatePressed(boolean value) {
        if (navigateButton != null && (!value || navigateButton.isEnabled())) {
            navigateButton.setPressed(value);
        }
    }

    public void setNavigateAction(Runnable action, boolean enabled) {
        navigateAction = action;
        navigateEnabled = enabled;
        setNavigatePressed(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        for (int i = 0; i < getChildCount(); ++i) {
            final View child = getChildAt(i);
            if (child instanceof TextView) {
                final TextView textView = (TextView)child;
                textColors.put(textView, textView.getTextColors());
            }
            if (child instanceof ImageButton) {
                navigateButton = child;
            }
        }
    }

    // Touches outside the navigate button area on the right go to this view itself
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With a width of 400 px and an 88 px strip, x below 312 is intercepted and handled by
        // onTouchEvent, while the rightmost 88 px reach the children.
        return event.getX() < getWidth() - navigateWidth;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && navigateEnabled) {
            setNavigatePressed(true);
        }

        final boolean result = super.onTouchEvent(event);

        // Up and cancel both end the gesture, so either one releases the mirrored press.
        if (event.getActionMasked() == MotionEvent.ACTION_UP ||
                event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            setNavigatePressed(false);
        }

        return result;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (navigateAction != null) {
            navigateAction.run();
        }
        return true;
    }

    public void setInvertedSelection(boolean value) {
        final int backgroundColor = ThemeUtils.resolveColor(getContext(), android.R.attr.colorBackground);

        // A colour of 0 is transparent, which removes the selection background when value is
        // false.
        setBackgroundColor(value ?
                ThemeUtils.resolveColor(getContext(), android.R.attr.textColorPrimary)
                :
                0
        );

        for (int i = 0; i < getChildCount(); ++i) {
            final View child = getChildAt(i);
            if (child instanceof TextView) {
                final TextView textView = (TextView)child;
                textView.setTextColor(value ? ColorStateList.valueOf(backgroundColor) : textColors.get(textView));
            } else if (child instanceof ImageView){
                final ImageView imageView = (ImageView)child;
                if (value) {
                    // ImageButton extends ImageView, so the navigate button is tinted here too.
                    imageView.setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);
                } else {
                    imageView.clearColorFilter();
                }
            }
        }
    }
}
