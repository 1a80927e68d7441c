package org.zenvovel.md;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.annotation.AttrRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

import compat.ThemeDrawables;
import graphics.DrawableTinting;

public abstract class ThemedDrawables {

	public static Drawable getTintedDrawable(@NonNull Context context, @DrawableRes int resId, @AttrRes int tintAttr) {
		try {
			Drawable drawable = ThemeDrawables.getDrawable(context, resId);
			// A tintAttr of 0 returns the untinted drawable.
			if (drawable != null && tintAttr != 0) {
				TypedValue tv = new TypedValue();
				context.getTheme().resolveAttribute(tintAttr, tv, true);
				drawable = DrawableTinting.wrap(drawable);
				DrawableTinting.setTint(drawable, tv.data);
			}
			return drawable;
		} catch (Throwable ignored) {
			return null;
		}
	}
}
