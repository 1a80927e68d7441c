package app.fonts;

/**
 * The text paint context of the reader's pages. For now it holds the modes the colour profiles
 * choose: how a wallpaper fills the page and how highlighting is blended over the text.
 */
public abstract class PageRenderer {
	/**
	 * How a highlight is laid over the page: darken on light backgrounds, lighten on dark ones.
	 */
	public enum BlendMode {
		darken, lighten
	}

	/**
	 * How the wallpaper bitmap fills the page: repeated as it is, or repeated as a 2x2 tile of
	 * itself and its mirror images so that the edges meet.
	 */
	public enum FillMode {
		tile, tileMirror
	}
}
