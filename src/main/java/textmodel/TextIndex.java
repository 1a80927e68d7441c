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

	public int pagesCount() {
		return myPageParagraphs.length;
	}

	/**
	 * The page (from 1) that shows the paragraph: the last page starting at or before it.
	 */
	public int getPage(int paragraph) {
		final int index = Arrays.binarySearch(myPageParagraphs, paragraph);
		final int page = index >= 0 ? index : -index - 2;
		return Math.max(0, page) + 1;
	}

	/**
	 * The first paragraph of the page (from 1), clamped to the pages there are.
	 */
	public int getParagraphForPage(int page) {
		if (myPageParagraphs.length == 0) {
			return 0;
		}
		return myPageParagraphs[Math.max(0, Math.min(myPageParagraphs.length - 1, page - 1))];
	}
}
