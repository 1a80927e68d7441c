package book;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.zenvovel.book.Book;
import org.zenvovel.format.BookOpeningException;
import org.zenvovel.text.format.TextFormatPlugin;
import textmodel.BookmarkPoint;
import textmodel.TextModel;

/**
 * An opened book: its text models (the main text first, then other bodies such as notes), the
 * labels that internal links point at, and its format. The plugin's reader fills it through
 * createModel and addLabel.
 */
public final class BookWrapper {
	public final Book book;
	private final String myFormat;
	private final List<TextModel> myModels = new ArrayList<>();
	private final Map<String, BookmarkPoint> myLabels = new HashMap<>();

	private BookWrapper(Book book, TextFormatPlugin plugin) {
		this.book = book;
		myFormat = plugin.fileType.toUpperCase(Locale.ROOT);
	}

	/**
	 * Reads the book's model through the plugin. passphrase unlocks a protected book and is null
	 * for others.
	 */
	public static BookWrapper open(Book book, TextFormatPlugin plugin, String passphrase) throws BookOpeningException {
		final BookWrapper wrapper = new BookWrapper(book, plugin);
		plugin.readModel(wrapper, passphrase);
		return wrapper;
	}

	/**
	 * Rebuilds the model of a book that was opened before.
	 */
	public static BookWrapper create(Book book, TextFormatPlugin plugin) throws BookOpeningException {
		return open(book, plugin, null);
	}

	/**
	 * Adds a model; the first one added is the main model. name is null for the main model.
	 */
	public synchronized TextModel createModel(String name, String language) {
		final TextModel model = new TextModel(myModels.isEmpty() ? null : name, language);
		myModels.add(model);
		return model;
	}

	/**
	 * A label already set keeps its first place.
	 */
	public synchronized void addLabel(String label, TextModel model, int paragraph) {
		if (label != null && !myLabels.containsKey(label)) {
			myLabels.put(label, new BookmarkPoint(model.getName(), paragraph));
		}
	}

	/**
	 * The upper-case file type of the plugin that read the book: "FB2", "EPUB", "TXT", "HTML".
	 */
	public String getFormat() {
		return myFormat;
	}

	public synchronized List<TextModel> getModels() {
		return Collections.unmodifiableList(new ArrayList<>(myModels));
	}

	public synchronized TextModel getMainModel() {
		return myModels.isEmpty() ? null : myModels.get(0);
	}

	/**
	 * Null when the book has no model of that name.
	 */
	public synchronized TextModel getModel(String name) {
		for (TextModel model : myModels) {
			if (name.equals(model.getName())) {
				return model;
			}
		}
		return null;
	}

	/**
	 * Only the main model of a comic book archive is made of pages; text formats never are.
	 */
	public boolean hasFixedPages(TextModel model) {
		return model != null && model == getMainModel()
			&& ("CBZ".equals(myFormat) || "CBR".equals(myFormat) || "CB7".equals(myFormat));
	}

	/**
	 * Where the label points; null for an unknown label.
	 */
	public synchronized BookmarkPoint getBookmark(String label) {
		return myLabels.get(label);
	}
}
