/*
 * Loads a drawable through AppCompatResources and, when a theme attribute is given, tints the
 * result of DrawableCompat.wrap with that attribute's resolved color.
 */
package org.zenvovel.material;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.annotation.AttrRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

public abstract class TintedDrawables {
	public static @Nullable Drawable loadTintedDrawable(final Context context,
			@DrawableRes int drawable, @AttrRes int attr) {
		try {
			final Drawable d = AppCompatResources.getDrawable(context, drawable);
			// An attribute of 0 means no tint, so the plain drawable, or null, is returned.
			if (d == null || attr == 0) {
				return d;
			}

			final TypedValue color = new TypedValue();
			context.getTheme().resolveAttribute(attr, color, true);
			Drawable tinted = DrawableCompat.wrap(d);
			DrawableCompat.setTint(tinted, color.data);
			return tinted;
		} catch (Throwable t) {
			return null;
		}
	}
}
