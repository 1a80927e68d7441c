/*
 * Predicate that accepts a string matching the stored expected string apart from letter case,
 * delegating to SearchSuggestionsAdapter.sameIgnoreCase.
 */
package org.zenvovel.common;

import java.util.function.Predicate;

public final class CaseInsensitiveMatch implements Predicate<String> {
	public final String expected;

	public CaseInsensitiveMatch(String expected) {
		this.expected = expected;
	}

	@Override
	public final boolean test(String value) {
		return SearchSuggestionsAdapter.sameIgnoreCase(expected, value);
	}
}
