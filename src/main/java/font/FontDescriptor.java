package font;

/**
 * A font file named by a book: its path, the family its file name gives, and whether the name
 * marks it bold or italic.
 */
public final class FontDescriptor {
	public final String path;
	public final String family;
	public final boolean bold;
	public final boolean italic;

	public FontDescriptor(String path, String family, boolean bold, boolean italic) {
		this.path = path;
		this.family = family;
		this.bold = bold;
		this.italic = italic;
	}
}
