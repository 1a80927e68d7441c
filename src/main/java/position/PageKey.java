package position;

import java.util.Objects;

/**
 * A page of a book's text as the position index names it: the text model (null for the main
 * text) and the paragraph the page starts at.
 */
public final class PageKey {
	public final String modelId;
	public final int paragraph;

	public PageKey(String modelId, int paragraph) {
		this.modelId = modelId;
		this.paragraph = paragraph;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof PageKey)) {
			return false;
		}
		final PageKey other = (PageKey) o;
		return paragraph == other.paragraph && Objects.equals(modelId, other.modelId);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(modelId) * 31 + paragraph;
	}
}
