/*
 * Builds a lookup from style id, widened to long, to highlighting style, fetching the whole style
 * list from the library client on each call; a repeated id keeps the last style.
 */
package render.pages;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zenvovel.book.HighlightingStyle;
import org.zenvovel.library.LibraryClient;

/**
 * Purpose: Helper to index highlighting styles.
 */
public abstract class BookIndex {
    public static Map<Long, HighlightingStyle> bookMap(Context context) {
        Map<Long, HighlightingStyle> map = new HashMap<Long, HighlightingStyle>();
        for (HighlightingStyle style : LibraryClient.getInstance(context).listHighlightingStyles()) {
            map.put((long) style.styleId, style);
        }
        return map;
    }
}
