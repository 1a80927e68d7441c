/*
 * Mimics view alpha while night mode is on. The view's own alpha stays at 1, and the requested
 * value is instead multiplied into the drawables of image views, switch tracks and
 * compound-drawable text views. setViewAlpha stores the requested alpha in a view tag.
 * applyAlphaToView multiplies each tag down the view tree and wraps each drawable in a
 * WrapperDrawable that carries the alpha factor and a light-or-dark flag. enableAlphaTracking adds
 * a listener that reapplies this before every draw while the view is attached, so drawables set
 * later get wrapped too.
 */
package org.zenvovel.md;

import org.zenvovel.material.ThemeUtils;
import util.NightMode;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.widget.TextViewCompat;
import androidx.core.widget.TintableImageSourceView;

public abstract class ViewTinting {
    /**
     * Looks up the colour a tint list gives an enabled view.
     */
    private static final int[] ENABLED_STATE_SET = new int[]{android.R.attr.state_enabled};

    /**
     * Only the ImageView branch checks this marker; a marked view's switch track or compound
     * drawables are still wrapped.
     */
    public interface NoTintView {}

    static void applyAlpha(View view, float alpha) {
        applyAlphaToView(view, alpha);
    }

    private static void refreshTint(Drawable drawable) {
        if (drawable instanceof WrapperDrawable) {
            ((WrapperDrawable) drawable).refreshState();
        }
    }

    /**
     * Alpha multiplies down the tree: a parent tagged 0.5 passes 0.5 to its children, and a child
     * tagged 0.4 then uses 0.2; untagged views count as 1.
     */
    private static void applyAlphaToView(View view, float alpha) {
        float finalAlpha;
        Object tag = view.getTag(MdViewIds.alphaTagId);
        finalAlpha = alpha * (tag instanceof Float ? (Float) tag : 1F);

        if (view instanceof ImageView && !(view instanceof NoTintView)) {
            ImageView imageView = (ImageView) view;
            Drawable drawableOld = imageView.getDrawable();
            Drawable drawableNew = wrapDrawable(view, drawableOld, finalAlpha);
            // wrapDrawable returns an existing wrapper after updating it in place, so the setter
            // runs only when a new wrapper was made.
            if (drawableOld != drawableNew) {
                imageView.setImageDrawable(drawableNew);
            }
            refreshTint(drawableNew);
        }

        if (view instanceof SwitchCompat) {
            SwitchCompat switchView = (SwitchCompat) view;
            Drawable drawableOld = switchView.getTrackDrawable();
            Drawable drawableNew = wrapDrawable(view, drawableOld, finalAlpha);
            if (drawableOld != drawableNew) {
                switchView.setTrackDrawable(drawableNew);
            }
            refreshTint(drawableNew);
        }

        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            Drawable[] drawables = textView.getCompoundDrawablesRelative();
            // Relative slots are start, top, end, bottom. They are used only when start or end is
            // set; otherwise the left, top, right, bottom drawables are read and written back.
            boolean relative = drawables[0] != null || drawables[2] != null;
            if (!relative) {
                drawables = textView.getCompoundDrawables();
            }
            boolean modified = false;
            for (int i = 0; i < drawables.length; i++) {
                Drawable drawable = drawables[i];
                Drawable newDrawable = wrapDrawable(view, drawable, finalAlpha);
                modified |= newDrawable != drawable;
                drawables[i] = newDrawable;
            }
            if (modified) {
                if (relative) {
                    textView.setCompoundDrawablesRelative(drawables[0], drawables[1], drawables[2], drawables[3]);
                } else {
                    textView.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
                }
            }
            // Every wrapper is refreshed, even when nothing was replaced, because reused wrappers
            // have just taken a new alpha and light flag.
            for (Drawable drawable : drawables) {
                refreshTint(drawable);
            }
        }

        // Children get the combined alpha rather than the raw argument, which is what makes nested
        // tags multiply.
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                applyAlphaToView(vg.getChildAt(i), finalAlpha);
            }
        }
    }

    static int getEnabledColor(ColorStateList colorList) {
        return colorList.getColorForState(ENABLED_STATE_SET, colorList.getDefaultColor());
    }

    /**
     * Does nothing when night mode is off, for null, or when the listener tag is already set, so
     * repeat calls add no second listener. A view that is already attached gets no attach
     * callback, so the method calls it directly.
     */
    public static void enableAlphaTracking(View view) {
        if (!NightMode.isEnabled() || view == null) {
            return;
        }
        if (view.getTag(MdViewIds.listenerTagId) != null) {
            return;
        }
        final AlphaAttachListener listener = new AlphaAttachListener(view);
        view.setTag(MdViewIds.listenerTagId, listener);
        view.addOnAttachStateChangeListener(listener);
        applyAlphaToView(view, 1F);
        if (view.isAttachedToWindow()) {
            listener.onViewAttachedToWindow(view);
        }
    }

    /**
     * A tint with a visible enabled colour is light when its luminance exceeds 0.5. With no tint,
     * or a fully transparent one, the red channel of the theme's primary text colour decides
     * instead: above 0x7F (127) means light.
     */
    private static boolean isLightTint(View view, ColorStateList tint) {
        if (tint != null) {
            int color = getEnabledColor(tint);
            if (Color.alpha(color) != 0) {
                return androidx.core.graphics.ColorUtils.calculateLuminance(color) > 0.5;
            }
        }
        return Color.red(ThemeUtils.resolveColor(view.getContext(), android.R.attr.textColorPrimary)) > 0x7F;
    }

    /**
     * In night mode the alpha is stored rather than applied: e.g. 0.3 leaves the view at alpha 1,
     * and 0.3 reaches only the wrapped drawables.
     */
    public static void setViewAlpha(View view, float alpha) {
        if (!NightMode.isEnabled()) {
            view.setAlpha(alpha);
            return;
        }
        view.setAlpha(1);
        view.setTag(MdViewIds.alphaTagId, alpha);
        applyAlphaToView(view, 1);
    }

    /**
     * For an ImageView the platform image tint comes first, then the support tint. Other view
     * types give their track or compound tint, or null.
     */
    private static ColorStateList getTintList(View view) {
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            ColorStateList tint = imageView.getImageTintList();
            if (tint == null && view instanceof TintableImageSourceView) {
                tint = ((TintableImageSourceView) view).getSupportImageTintList();
            }
            return tint;
        }

        if (view instanceof SwitchCompat) {
            return ((SwitchCompat) view).getTrackTintList();
        }

        if (view instanceof TextView) {
            return TextViewCompat.getCompoundDrawableTintList((TextView) view);
        }

        return null;
    }

    private static Drawable wrapDrawable(View view, Drawable drawable, float alpha) {
        if(drawable == null){
            return null;
        }
        ColorStateList tint = getTintList(view);
        // An untinted bitmap in a plain ImageView (not an ImageButton) is returned unwrapped, so
        // the alpha factor never reaches it.
        if (drawable instanceof BitmapDrawable && view instanceof ImageView && !(view instanceof ImageButton)) {
            if (tint == null) {
                return drawable;
            }
        }

        boolean light = isLightTint(view, tint);
        WrapperDrawable wrapperDrawable;
        // A switch's own track gets a plain WrapperDrawable, and every other drawable gets a
        // TintWrapperDrawable. A drawable that is already a wrapper is reused, so the calls made
        // before each draw never wrap twice.
        if (!(drawable instanceof WrapperDrawable)) {
            if (view instanceof SwitchCompat && drawable == ((SwitchCompat) view).getTrackDrawable()) {
                wrapperDrawable = new WrapperDrawable(drawable, light);
            } else {
                wrapperDrawable = new TintWrapperDrawable(drawable, light);
            }
        } else {
            wrapperDrawable = (WrapperDrawable) drawable;
            wrapperDrawable.setLightTint(light);
        }

        // Only TintWrapperDrawable takes the view's tint, and only when one exists.
        if (wrapperDrawable instanceof TintWrapperDrawable && tint != null) {
            wrapperDrawable.setTintList(tint);
        }
        // Sets the factor, replacing any earlier value, so repeat passes do not keep shrinking the
        // alpha.
        wrapperDrawable.setAlphaFactor(alpha);
        return wrapperDrawable;
    }

    private static final class AlphaAttachListener
            implements View.OnAttachStateChangeListener, ViewTreeObserver.OnPreDrawListener {
        private final View view;
        private ViewTreeObserver observer;

        AlphaAttachListener(View view) {
            this.view = view;
        }

        @Override
        public boolean onPreDraw() {
            if (NightMode.isEnabled()) {
                applyAlpha(view, 1F);
            }
            return true;
        }

        @Override
        public void onViewAttachedToWindow(View view) {
            // The observer is kept so that detaching removes the listener from the same observer
            // it was added to.
            observer = view.getViewTreeObserver();
            observer.addOnPreDrawListener(this);
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            // Removing from an observer that is no longer alive throws IllegalStateException,
            // hence the isAlive check.
            if (observer != null && observer.isAlive()) {
                observer.removeOnPreDrawListener(this);
            }
            observer = null;
        }
    }
}
