package org.zenvovel.text.view;

import androidx.collection.LruCache;

import org.zenvovel.text.TextDatabase;

import java.util.List;

/**
 * The paragraph cursors of one text model, made on demand and kept for the last 200
 * paragraphs used. They mark the given search results, so the cache is emptied when those
 * change.
 */
public final class ParagraphCursorCache extends LruCache<Integer, ParagraphCursor> {
	private final TextDatabase.BookText myModel;
	private final List mySearchResults;

	public ParagraphCursorCache(TextDatabase.BookText model, List searchResults) {
		super(200);
		myModel = model;
		mySearchResults = searchResults;
	}

	@Override
	protected ParagraphCursor create(Integer index) {
		return new ParagraphCursor(this, myModel, index, mySearchResults);
	}

	public ParagraphCursor get(int index) {
		return super.get(index);
	}

	public TextDatabase.BookText getModel() {
		return myModel;
	}
}
