package position;

import java.util.HashMap;
import java.util.Map;

import app.position.BookmarkRequests;
import app.position.PositionNavigation;

/**
 * Position index of a book read as text models (the counterpart of app.position.ComicPageMap):
 * knows each model by its name (null for the main model) with its paragraph count. A saved
 * position, an anchor and a target all name the model and the paragraph, element and character in
 * it; what names an unknown model or a paragraph past the model's end gives null.
 */
public final class ModelIndex implements BookmarkRequests {
	private final Map<String, Integer> myParagraphCounts;

	public ModelIndex(Map<String, Integer> paragraphCounts) {
		// HashMap keeps the null key of the main model.
		myParagraphCounts = new HashMap<>(paragraphCounts);
	}

	private boolean contains(String model, int paragraph) {
		final Integer count = myParagraphCounts.get(model);
		return count != null && paragraph < count;
	}

	private static app.position.TextPosition.TextAnchorPosition anchorPosition(app.position.TextPosition position) {
		return position instanceof app.position.TextPosition.TextAnchorPosition
			? (app.position.TextPosition.TextAnchorPosition) position : null;
	}

	@Override
	public BookmarkAnchor anchorAt(app.position.TextPosition position) {
		final app.position.TextPosition.TextAnchorPosition p = anchorPosition(position);
		if (p == null || !contains(p.getModelId(), p.getParagraph())) {
			return null;
		}
		return new BookmarkAnchor(p.getModelId(), p.getParagraph(), p.getElement(), p.getCharIndex());
	}

	@Override
	public NavigationTarget targetAt(app.position.TextPosition position) {
		final app.position.TextPosition.TextAnchorPosition p = anchorPosition(position);
		if (p == null || !contains(p.getModelId(), p.getParagraph())) {
			return null;
		}
		return new NavigationTarget(p.getModelId(), p.getParagraph(), p.getElement(), p.getCharIndex());
	}

	@Override
	public NavigationTarget findTarget(app.position.TextPosition position, BookmarkAnchor anchor) {
		return PositionNavigation.findPosition(this, position, anchor);
	}

	@Override
	public NavigationTarget targetOf(BookmarkAnchor anchor) {
		if (anchor == null || !contains(anchor.getEntry(), anchor.getIndex().paragraphIndex)) {
			return null;
		}
		return new NavigationTarget(anchor.getEntry(), anchor.getIndex());
	}

	@Override
	public app.position.TextPosition positionAt(NavigationTarget target) {
		if (target == null || !contains(target.getEntry(), target.getIndex().paragraphIndex)) {
			return null;
		}
		final TextPosition index = target.getIndex();
		return new app.position.TextPosition.TextAnchorPosition(
			target.getEntry(), index.paragraphIndex, index.elementIndex, index.charIndex);
	}
}
