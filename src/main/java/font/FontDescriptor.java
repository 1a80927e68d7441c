package font;

import book.FontDescriptorParser;

/**
 * A font file named by a book: its path, the family its file name gives, and whether the name
 * marks it bold or italic.
 */
public final class FontDescriptor {
	public final String path;
	public final String family;
	public final boolean bold;
	public final boolean italic;
	/**
	 * What fromId reads back: the path for a file, else the family name.
	 */
	public final String id;

	public FontDescriptor(String path, String family, boolean bold, boolean italic) {
		this.path = path;
		this.family = family;
		this.bold = bold;
		this.italic = italic;
		this.id = path != null ? path : family;
	}

	/**
	 * A font file path gives the descriptor the parser reads from it, anything else a family.
	 */
	public static FontDescriptor fromId(String id) {
		final FontDescriptor file = FontDescriptorParser.parse(id);
		return file != null ? file : new FontDescriptor(null, id, false, false);
	}
}
