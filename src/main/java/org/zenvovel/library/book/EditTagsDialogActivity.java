/*
 * Plugs a book's tags into the shared list-editing dialog. loadItems must run first: it reads the
 * book from the intent and loads the library's known tags for suggestions and reuse. Typed text
 * resolves to an existing tag by exact full name, or else becomes a new tag split on "/".
 * saveItems replaces all tags on the book and saves it.
 */
package org.zenvovel.library.book;

import resources.StringIds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.zenvovel.book.Book;
import org.zenvovel.book.Tag;
import org.zenvovel.book.BookIntents;
import org.zenvovel.library.LibraryClient;

public class EditTagsDialogActivity extends BaseEditDialogActivity {
    private Book book;
    private LibraryClient libraryStore;
    private final List existing = new ArrayList();

    @Override
    protected int getTitleResId() {
        return StringIds.tagsTitle;
    }

    @Override
    protected int getMessageResId() {
        return StringIds.tagsMessage;
    }

    @Override
    protected int getHintResId() {
        return StringIds.tagsHint;
    }

    @Override
    protected String itemToText(Object item) {
        return tagText((Tag) item);
    }

    /**
     * Returns null when the intent has no book. Known tags are gathered with the filter strings
     * "content", "file" and "asset".
     */
    @Override
    protected List loadItems() {
        book = BookIntents.bookFromIntent(getIntent());
        if (book == null) {
            return null;
        }
        libraryStore = LibraryClient.instance(this);
        existing.addAll(
            libraryStore.listTags(new String[]{"content", "file", "asset"})
        );
        return book.tags();
    }

    /**
     * Clears the book's tags and re-adds the edited list in order before saving.
     */
    @Override
    protected void saveItems(List items) {
        book.removeAllTags();
        Iterator it = items.iterator();
        while (it.hasNext()) {
            book.addTag((Tag) it.next());
        }
        libraryStore.saveBook(book);
    }

    /**
     * Returns one full name per known tag, in library order, for suggestions.
     */
    @Override
    protected Collection currentValues() {
        List values = new ArrayList(existing.size());
        Iterator it = existing.iterator();
        while (it.hasNext()) {
            values.add(((Tag) it.next()).fullName);
        }
        return values;
    }

    /**
     * An exact full-name match reuses the known tag. Otherwise the text is split on "/" into path
     * parts. For example, "Fiction/Fantasy" yields Tag.of(["Fiction", "Fantasy"]).
     */
    @Override
    protected Tag parseItem(String text) {
        Iterator it = existing.iterator();
        while (it.hasNext()) {
            Tag tag = (Tag) it.next();
            if (text.equals(tag.fullName)) {
                return tag;
            }
        }
        return Tag.of(text.split("/"));
    }

    protected String tagText(Tag tag) {
        return tag.fullName;
    }
}
