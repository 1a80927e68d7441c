package geometry;

import android.graphics.RectF;

import java.util.List;

import org.zenvovel.book.Bookmark;

/**
 * The area a bookmark highlight covers on a page.
 */
public final class LinkArea extends Hittable {
	public final Bookmark bookmark;

	public LinkArea(Bookmark bookmark, List<RectF> regions) {
		super(regions);
		this.bookmark = bookmark;
	}
}
