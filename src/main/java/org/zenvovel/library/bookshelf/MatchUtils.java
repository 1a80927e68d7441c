/*
 * Decides whether text passes an optional exact-match filter: disabled never matches, and a null
 * or empty matcher matches anything.
 */
package org.zenvovel.library.bookshelf;

import androidx.annotation.Nullable;

abstract class MatchUtils {
	static boolean matches(
		final boolean enabled,
		@Nullable final String matcher,
		@Nullable final String text) {
		if (!enabled) {
			return false;
		}
		if (matcher == null || matcher.isEmpty()) {
			return true;
		}
		return matcher.equals(text);
	}
}
