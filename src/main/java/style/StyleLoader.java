package style;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import settings.ContentConfigStore;

/**
 * A named text style collection ("Base" for the reader's text) with its options, loaded once and
 * kept until reset.
 */
public final class StyleLoader {
	private static final Map<String, StyleLoader> ourCache = new HashMap<>();

	public final String name;
	public final StyleOptions options;
	public final styles.BaseStyle baseStyle;
	private final ContentConfigStore baseStyleStore;

	private StyleLoader(Context context, String name) {
		this.name = name;
		// The default base font is about 1/10 inch high on the screen.
		final int defaultFontSize = Math.max(12, context.getResources().getDisplayMetrics().densityDpi / 10);
		options = new StyleOptions(ContentConfigStore.getInstance(context), name, defaultFontSize);
		baseStyleStore = ContentConfigStore.getInstance(context);
		baseStyle = new styles.BaseStyle(baseStyleStore, this);
	}

	/**
	 * The collection of the name, loaded on first use.
	 */
	public static StyleLoader load(Context context, String name) {
		synchronized (ourCache) {
			StyleLoader loader = ourCache.get(name);
			if (loader == null) {
				loader = new StyleLoader(context, name);
				ourCache.put(name, loader);
			}
			return loader;
		}
	}

	/**
	 * The values of the style with this index (a tag kind) in this collection.
	 */
	public styles.StyleValues valuesAt(byte index) {
		return new styles.StyleValues(baseStyleStore, name, index);
	}

	public static StyleLoader get(Context context, String name) {
		return load(context, name);
	}

	/**
	 * Drops every loaded collection, so the next load reads the settings again.
	 */
	public static void reset() {
		synchronized (ourCache) {
			ourCache.clear();
		}
	}
}
