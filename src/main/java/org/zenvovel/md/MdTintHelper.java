/*
 * Keeps drawables in a view tree rendered in monochrome. trackViewTint tags a view once, tints its
 * tree at once and, while the view is attached, tints it again before every draw through
 * AttachListener. tintViewTree walks the tree depth-first, multiplying each view's alphaTagId tag
 * into the alpha passed down, and wrapDrawableTint wraps image, switch-track and compound
 * drawables in MdTintDrawable or updates an existing wrapper. isTintDark chooses white or black
 * output from the view's tint list or the theme's text color, and setViewAlpha stores alpha in
 * that tag instead of fading the view.
 */
package org.zenvovel.md;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.widget.TextViewCompat;
import androidx.core.widget.TintableImageSourceView;

import config.DefaultValues;

/**
 * Wraps drawables of views into MdTintDrawable:
 * <ul>
 *     <li>ImageView{@link ImageView#setImageDrawable(Drawable)}</li>
 *     <li>SwitchCompat{@link SwitchCompat#setTrackDrawable(Drawable)}</li>
 *     <li>TextView{@link TextView#setCompoundDrawables(Drawable, Drawable, Drawable, Drawable)}</li>
 * </ul>
 */
public abstract class MdTintHelper {
    /**
     * Starts a full walk of the tree; each view's alpha tag then scales the base alpha.
     */
    static void applyTintAlpha(View view, float alpha) {
        tintViewTree(view, alpha);
    }

    private static void attachDrawableCallback(Drawable drawable) {
        // Points the wrapped drawable's callback at its wrapper, so its invalidations pass through
        // the wrapper to the view. A null or plain drawable is skipped, since instanceof rejects
        // both.
        if (drawable instanceof MdTintDrawable) {
            ((MdTintDrawable) drawable).attachCallback();
        }
    }

    private static void tintViewTree(View view, float alpha) {
        // Alpha scale for tinting
        final Object alphaTag = view.getTag(MdViewIds.alphaTagId);
        // Tags multiply down the tree: a parent tagged 0.5 with a child tagged 0.5 gives 0.25 to
        // the child's drawables. A missing or non-Float tag counts as 1.
        alpha *= alphaTag instanceof Float ? (Float) alphaTag : 1f;

        if (view instanceof ImageView) {
            final ImageView image = (ImageView) view;
            final Drawable original = image.getDrawable();
            final Drawable newDrawable = wrapDrawableTint(view, original, alpha);
            // The drawable is set again only when a new wrapper was made; an existing wrapper is
            // updated in place.
            if (original != newDrawable) {
                image.setImageDrawable(newDrawable);
            }
            attachDrawableCallback(newDrawable);
        }
        if (view instanceof SwitchCompat) {
            final SwitchCompat aSwitch = (SwitchCompat) view;
            final Drawable original = aSwitch.getTrackDrawable();
            final Drawable newDrawable = wrapDrawableTint(view, original, alpha);
            if (original != newDrawable) {
                aSwitch.setTrackDrawable(newDrawable);
            }
            attachDrawableCallback(newDrawable);
        }
        if (view instanceof TextView) { // This includes Button too
            final TextView textView = (TextView) view;
            final boolean relative;
            Drawable[] drawables = textView.getCompoundDrawablesRelative();
            // The relative set is used when a start or end drawable exists; otherwise the absolute
            // left, top, right and bottom set is read, and the array is written back with the
            // setter that matches.
            if (drawables[0] == null && drawables[2] == null) {
                relative = false;
                drawables = textView.getCompoundDrawables();
            } else {
                relative = true;
            }
            boolean tintedAny = false;
            for (int i = 0; i < drawables.length; ++i) {
                final Drawable original = drawables[i];
                final Drawable newDrawable = wrapDrawableTint(view, original, alpha);
                // Set only when some slot got a new wrapper, so later pre-draw passes on an
                // already wrapped view skip the setter.
                tintedAny |= (original != newDrawable);
                drawables[i] = newDrawable;
            }
            if (tintedAny) {
                if (relative) {
                    textView.setCompoundDrawablesRelative(drawables[0], drawables[1], drawables[2], drawables[3]);
                } else {
                    textView.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
                }
            }
            for (Drawable newDrawable : drawables) {
                attachDrawableCallback(newDrawable);
            }
        }

        // Iterate for all child views recursively
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); ++i) {
                tintViewTree(group.getChildAt(i), alpha);
            }
        }
    }

    /**
     * Returns early outside monochrome mode, for null, or when the view already carries a listener
     * tag, so repeated calls register one listener at most.
     */
    public static void trackViewTint(View view) {
        if (!DefaultValues.isMonochrome()) {
            return;
        }
        if (view == null) {
            return;
        }
        if (view.getTag(MdViewIds.listenerTagId) != null) {
            return;
        }

        final AttachListener listener = new AttachListener(view);
        view.setTag(MdViewIds.listenerTagId, listener);
        view.addOnAttachStateChangeListener(listener);

        // Perform initial tint immediately
        tintViewTree(view, 1f);

        // If the view is attached already, the pre-draw listener must be added now.
        if (view.isAttachedToWindow()) {
            // The attach callback fires only on later attaches, so a view that is already attached
            // gets its pre-draw listener here.
            listener.onViewAttachedToWindow(view);
        }
    }

    /**
     * Returns true for white output. A tint list whose default color is opaque white gives true,
     * and opaque black gives false. Any other color, a transparent one or no tint list falls
     * through to the theme check, where a primary text color with red above 127, such as light
     * gray, means a dark theme.
     */
    private static boolean isTintDark(View view) {
        ColorStateList stateList = null;
        if (view instanceof ImageView) {
            ImageView image = (ImageView) view;
            stateList = image.getImageTintList();
            if (stateList == null) {
                if (view instanceof TintableImageSourceView) {
                    stateList = ((TintableImageSourceView) view).getSupportImageTintList();
                }
            }
        } else if (view instanceof SwitchCompat) {
            stateList = ((SwitchCompat) view).getTrackTintList();
        } else if (view instanceof TextView) { // This includes Button too
            stateList = TextViewCompat.getCompoundDrawableTintList((TextView) view);
        }
        if (stateList != null) {
            final int color = stateList.getDefaultColor();
            // This will ignore completely transparent values and use text color from theme
            if (Color.alpha(color) != 0) {
                if ((color & 0xFFFFFF) == 0xFFFFFF) {
                    return true;
                }
                if ((color & 0xFFFFFF) == 0x000000) {
                    return false;
                }
            }
        }

        final int textDefaultColor = MdThemeUtils.resolveColorAttr(view.getContext(), android.R.attr.textColorPrimary);
        return Color.red(textDefaultColor) > 127;
    }

    /** Sets an alpha transparency value for a view and its children. */
    public static void setViewAlpha(View view, float alpha) {
        if (!DefaultValues.isMonochrome()) {
            view.setAlpha(alpha);
            return;
        }
        // We do it manually to cover also all images and text decorations inside the view.
        view.setAlpha(1f);
        // The stored Float is read by tintViewTree, which multiplies it into the alpha scale of
        // every drawable in this view's tree.
        view.setTag(MdViewIds.alphaTagId, alpha);
        tintViewTree(view, 1f);
    }

    /**
     * Wraps specified drawable into a theme-aware drawable if needed.
     *
     * @param original Drawable to wrap.
     * @return either the unchanged original drawable, or the wrapped drawable in
     * case the original one needs some additional low-level tinting.
     */
    private static Drawable wrapDrawableTint(View view, Drawable original, float alpha) {
        if (original == null) {
            return null;
        }
        // BitmapDrawables are returned unchanged and keep their own colors and alpha.
        if (original instanceof BitmapDrawable) {
            // Bitmap drawables are left unchanged
            return original;
        }
        // Existing wrappers are reused and only their dark flag and alpha change, so repeated
        // passes never nest one MdTintDrawable inside another.
        if (original instanceof MdTintDrawable) {
            // Update dark mode at every call
            ((MdTintDrawable) original).setDark(isTintDark(view));
        } else {
            // The MdTintDrawable constructor mutates the original first, so the changes do not
            // reach other drawables that share its constant state.
            original = new MdTintDrawable(original, isTintDark(view));
        }
        ((MdTintDrawable) original).setAlphaScale(alpha);
        return original;
    }

    /**
     * Keeps a pre-draw listener registered while the target is attached and removes it on detach;
     * the observer used for registration is kept so removal goes to that same instance.
     */
    private static final class AttachListener implements View.OnAttachStateChangeListener, ViewTreeObserver.OnPreDrawListener {
        private final View target;
        private ViewTreeObserver preDrawObserver;

        AttachListener(View view) {
            this.target = view;
        }

        @Override
        public void onViewAttachedToWindow(View v) {
            preDrawObserver = v.getViewTreeObserver();
            preDrawObserver.addOnPreDrawListener(this);
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            // isAlive is checked because a ViewTreeObserver that is no longer alive throws
            // IllegalStateException on removal.
            if (preDrawObserver != null && preDrawObserver.isAlive()) {
                preDrawObserver.removeOnPreDrawListener(this);
            }
            preDrawObserver = null;
        }

        @Override
        public boolean onPreDraw() {
            if (DefaultValues.isMonochrome()) {
                applyTintAlpha(target, 1f);
            }
            // Returning true lets the draw proceed; the tinting above runs first, so each frame
            // draws with updated wrappers.
            return true;
        }
    }
}
