/*
 * Helpers that read a single attribute from a context's theme. Colour and dimension lookups fall
 * back to 0 when the attribute is unset. The drawable lookup returns null when the attribute does
 * not resolve or when any Throwable occurs while loading.
 */
package org.zenvovel.material;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

public abstract class ThemeUtils {
	public static int resolveColor(Context context, int id) {
		final TypedArray values = context.obtainStyledAttributes(new int[] { id });
		try {
			// Recycling in finally releases the TypedArray even when getColor throws.
			return values.getColor(0, 0);
		} finally {
			values.recycle();
		}
	}

	public static Drawable resolveDrawable(Context context, int id) {
		try {
			final TypedValue typedvalueattr = new TypedValue();
			// Passing true resolves references, so resourceId names the final drawable resource.
			if (!context.getTheme().resolveAttribute(id, typedvalueattr, true)) {
				return null;
			}
			return androidx.appcompat.content.res.AppCompatResources.getDrawable(context, typedvalueattr.resourceId);
		} catch (Throwable th) {
			return null;
		}
	}

	public static int resolveDimensionPixelSize(Context context, int attrId) {
		final TypedArray values =
			context.getTheme().obtainStyledAttributes(new int[] { attrId });
		final int result = values.getDimensionPixelSize(0, 0);
		values.recycle();
		return result;
	}
}
