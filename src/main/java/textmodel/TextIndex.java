package textmodel;

import java.util.Arrays;

/**
 * Page index of a model of fixed pages: each paragraph of kind TEXT is one page, in order.
 */
public final class TextIndex {
	/**
	 * The paragraph of each page.
	 */
	private final int[] myPageParagraphs;

	public TextIndex(byte[] kinds) {
		final int[] paragraphs = new int[kinds.length];
		int count = 0;
		for (int i = 0; i < kinds.length; ++i) {
			if (kinds[i] == TextModel.KIND_TEXT) {
				paragraphs[count++] = i;
			}
		}
		myPageParagraphs = Arrays.copyOf(paragraphs, count);
	}
}
