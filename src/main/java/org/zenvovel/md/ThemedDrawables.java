/*
 * Loads a drawable through AppCompat and, when a tint attribute is given, tints it with the colour
 * that attribute resolves to in the context's theme.
 */
package org.zenvovel.md;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.annotation.AttrRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

public abstract class ThemedDrawables {

	public static Drawable getTintedDrawable(@NonNull Context context, @DrawableRes int resId, @AttrRes int tintAttr) {
		try {
			Drawable drawable = AppCompatResources.getDrawable(context, resId);
			// A tintAttr of zero returns the drawable untinted.
			if (drawable != null && tintAttr != 0) {
				TypedValue tv = new TypedValue();
				// If the theme lacks the attribute, tv.data keeps its initial 0, and the tint
				// becomes fully transparent.
				context.getTheme().resolveAttribute(tintAttr, tv, true);
				// The wrapped drawable, not the original, is what gets tinted and returned.
				drawable = DrawableCompat.wrap(drawable);
				DrawableCompat.setTint(drawable, tv.data);
			}
			return drawable;
		} catch (Throwable ignored) {
			return null;
		}
	}
}
