/*
 * Plugs a book's author list into the shared list-editing dialog of BaseEditDialogActivity.
 * loadItems must run first: it reads the book from the launching intent, gets the library client,
 * and gathers the library's known authors. Those known authors supply the suggestion texts and let
 * typed names resolve to existing Author objects. saveItems replaces every author on the book with
 * the edited list and saves the book.
 */
package org.zenvovel.library.book;

import resources.StringIds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.zenvovel.book.Author;
import org.zenvovel.book.Book;
import org.zenvovel.book.BookIntents;
import org.zenvovel.library.LibraryClient;

public class EditAuthorsDialogActivity extends BaseEditDialogActivity {
    private Book book;
    private LibraryClient libraryStore;
    private final List existing = new ArrayList();

    @Override
    protected int getTitleResId() {
        return StringIds.authorsTitle;
    }

    @Override
    protected int getMessageResId() {
        return StringIds.authorsMessage;
    }

    @Override
    protected int getHintResId() {
        return StringIds.authorsHint;
    }

    @Override
    protected String itemToText(Object item) {
        return authorName((Author) item);
    }

    /**
     * Returns null when the intent carries no book. Known authors are gathered from the library
     * with the filter strings "content" and "file".
     */
    @Override
    protected List loadItems() {
        book = BookIntents.bookFromIntent(getIntent());
        if (book == null) {
            return null;
        }
        libraryStore = LibraryClient.instance(this);
        existing.addAll(libraryStore.listAuthors(new String[]{"content", "file"}));
        return book.authors();
    }

    /**
     * Clears the book's authors and re-adds them in list order, so the edited order becomes the
     * stored order.
     */
    @Override
    protected void saveItems(List items) {
        book.removeAllAuthors();
        Iterator it = items.iterator();
        while (it.hasNext()) {
            book.addAuthor((Author) it.next());
        }
        libraryStore.saveBook(book);
    }

    /**
     * Returns one name per known author for suggestions, in library order and with any repeated
     * names kept.
     */
    @Override
    protected Collection currentValues() {
        List values = new ArrayList(existing.size());
        Iterator it = existing.iterator();
        while (it.hasNext()) {
            values.add(((Author) it.next()).name);
        }
        return values;
    }

    /**
     * A case-sensitive exact name match reuses the existing Author; any other text creates a new
     * Author with a null second argument.
     */
    @Override
    protected Author parseItem(String text) {
        Iterator it = existing.iterator();
        while (it.hasNext()) {
            Author author = (Author) it.next();
            if (text.equals(author.name)) {
                return author;
            }
        }
        return Author.create(text, null);
    }

    protected String authorName(Author author) {
        return author.name;
    }
}
