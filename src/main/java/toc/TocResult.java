package toc;

/**
 * The intent extras between the reader and the table-of-contents screen: what the reader sends
 * (the book's TOC data or file, the page of each entry, the current reference, whether entries of
 * the same reference are all marked) and what the screen returns (the chosen reference).
 */
public final class TocResult {
	public enum Extra {
		reference,
		data,
		file_path,
		page_map,
		select_all_matching_references
	}

	private TocResult() {
	}
}
