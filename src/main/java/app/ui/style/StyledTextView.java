/*
 * Text view that applies line height from text appearance styles, governed by a theme switch that
 * defaults to on. At construction it leaves a line height set on the view or its default style
 * alone, and otherwise takes the line height from the text appearance resource. setTextAppearance
 * later applies the new appearance's line height the same way. The context is wrapped with a
 * Material theme overlay before it reaches the superclass.
 */
package app.ui.style;

import app.resources.AttrIds;
import app.resources.ResourceIds;
import com.google.android.material.resources.MaterialAttributes;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class StyledTextView extends AppCompatTextView {
    public StyledTextView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, android.R.attr.textViewStyle);
    }

    public StyledTextView(Context context, AttributeSet attributeSet, int defaultStyleAttr) {
        // The wrapped context has to be built inside the super call, since a constructor cannot
        // run code ahead of it; applyStyleAttrs then reads from getContext, which is that wrapped
        // context.
        super(MaterialThemeOverlay.wrap(context, attributeSet, defaultStyleAttr, 0), attributeSet, defaultStyleAttr);
        this.applyStyleAttrs(attributeSet, defaultStyleAttr, 0);
    }

    @Override
    public void setTextAppearance(Context context, int textAppearanceResId) {
        super.setTextAppearance(context, textAppearanceResId);
        if (isStyleEnabled(context)) {
            applyLineHeight(context.getTheme(), textAppearanceResId);
        }
    }

    private void applyStyleAttrs(AttributeSet attributeSet, int defaultStyleAttr, int defaultStyleRes) {
        Context context = this.getContext();
        if (!isStyleEnabled(context)) {
            return;
        }
        Resources.Theme theme = context.getTheme();
        // A line height set on the view or its default style wins, so the appearance's value is
        // applied only when none was given.
        if (hasLineHeightAttr(context, theme, attributeSet, defaultStyleAttr, defaultStyleRes)) {
            return;
        }
        int styleId = readStyleResource(theme, attributeSet, defaultStyleAttr, defaultStyleRes);
        // -1 means no text appearance resource was set, so nothing is applied.
        if (styleId != -1) {
            this.applyLineHeight(theme, styleId);
        }
    }

    private static boolean hasLineHeightAttr(Context context, Resources.Theme theme, AttributeSet attributeSet, int defaultStyleAttr, int defaultStyleRes) {
        TypedArray typedArray = theme.obtainStyledAttributes(attributeSet, ResourceIds.textView, defaultStyleAttr, defaultStyleRes);
        int lineHeight = readLineHeightAttr(context, typedArray, ResourceIds.textViewLineHeight, ResourceIds.textViewLineHeightFallback);
        // Each TypedArray is recycled as soon as it has been read, since the framework reuses
        // these arrays.
        typedArray.recycle();
        return lineHeight != -1;
    }

    private static int readStyleResource(Resources.Theme theme, AttributeSet attributeSet, int defaultStyleAttr, int defaultStyleRes) {
        TypedArray typedArray = theme.obtainStyledAttributes(attributeSet, ResourceIds.textView, defaultStyleAttr, defaultStyleRes);
        int styleId = typedArray.getResourceId(ResourceIds.textViewTextAppearance, -1);
        typedArray.recycle();
        return styleId;
    }

    private static boolean isStyleEnabled(Context context) {
        return MaterialAttributes.resolveBoolean(context, AttrIds.textAppearanceLineHeightEnabled, true);
    }

    private void applyLineHeight(Resources.Theme theme, int styleResId) {
        TypedArray typedArray = theme.obtainStyledAttributes(styleResId, ResourceIds.textAppearance);
        int lineHeight = readLineHeightAttr(this.getContext(), typedArray, ResourceIds.textAppearanceLineHeight, ResourceIds.textAppearanceLineHeightFallback);
        typedArray.recycle();
        // A missing value reads as -1 and leaves the current line height unchanged.
        if (lineHeight >= 0) {
            setLineHeight(lineHeight);
        }
    }

    // Returns the first non-negative size among the given attributes, or -1.
    private static int readLineHeightAttr(Context context, TypedArray typedArray, int... attrIds) {
        int lineHeight = -1;
        // With two ids, an unset first id yields -1 and the second is read; if the first gives 24,
        // the loop stops on its next pass and returns 24.
        for (int attrId : attrIds) {
            if (lineHeight >= 0) {
                break;
            }
            lineHeight = MaterialResources.getDimensionPixelSize(context, typedArray, attrId, -1);
        }
        return lineHeight;
    }
}
