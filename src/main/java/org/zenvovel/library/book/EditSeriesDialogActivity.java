/*
 * Edits a book's series entries, each a series title with an optional numeric index, on top of the
 * shared list-editing dialog. Adding or editing an entry opens a separate dialog. saveFromDialog
 * validates its input and passes the entry to the base class's replaceItem; the dialog closes only
 * when that succeeds. loadItems must run first: it sets the book and library client and loads the
 * known series used for title suggestions. saveItems rewrites all series on the book and saves it.
 */
package org.zenvovel.library.book;

import util.ViewFinder;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import resources.ViewIds;
import resources.LayoutIds;
import resources.StringIds;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.zenvovel.book.Book;
import org.zenvovel.book.SeriesEntry;
import org.zenvovel.book.BookIntents;
import org.zenvovel.library.LibraryClient;
import org.zenvovel.md.MonochromeDialogBuilder;

public class EditSeriesDialogActivity extends BaseEditDialogActivity {
    private Book book;
    private LibraryClient libraryStore;
    private final List existing = new ArrayList();

    /**
     * Trims the text and collapses internal whitespace runs to one space. For example, "  The
     * Long\tRoad " becomes "The Long Road". Null becomes "".
     */
    private static String normalizeSpaces(String text) {
        return text != null ? text.trim().replaceAll("\\s+", " ") : "";
    }

    /**
     * An empty title or an unparsable index sets an error on its field and keeps the dialog open.
     * A comma is treated as a decimal point and trailing zeros are stripped. For example, "2,50"
     * gives 2.5 and "1e1" gives "10" via toPlainString. An empty index field gives null.
     */
    private void saveFromDialog(
        AutoCompleteTextView titleField,
        EditText indexField,
        SeriesEntry original,
        AlertDialog dialog
    ) {
        String title = normalizeSpaces(titleField.getText().toString());
        if (title.isEmpty()) {
            titleField.setError(getString(StringIds.emptySeriesTitleError));
            return;
        }

        BigDecimal index = null;
        String indexText = indexField.getText().toString().trim();
        try {
            if (!indexText.isEmpty()) {
                index = new BigDecimal(indexText.replace(',', '.')).stripTrailingZeros();
            }
        } catch (NumberFormatException e) {
            indexField.setError(getString(StringIds.invalidSeriesIndexError));
            return;
        }

        if (replaceItem(SeriesEntry.create(title, index != null ? index.toPlainString() : null), original)) {
            dialog.dismiss();
        }
    }

    /**
     * The positive button's listener is replaced after the dialog is shown, so pressing OK runs
     * validation without closing the dialog automatically. Only the IME done action saves, but
     * every editor action is consumed.
     */
    private void setupDialogListeners(
        AlertDialog dialog,
        AutoCompleteTextView titleField,
        EditText indexField,
        SeriesEntry original,
        DialogInterface dialogInterface
    ) {
        BookDialogs.setupDialogInput(this, dialog, titleField);
        Runnable saveAndDismiss = () -> saveFromDialog(titleField, indexField, original, dialog);
        dialog.getButton(-1).setOnClickListener(v -> saveAndDismiss.run());
        indexField.setOnEditorActionListener((v, actionId, event) -> {
            // 6 is EditorInfo.IME_ACTION_DONE
            if (actionId == 6) {
                saveAndDismiss.run();
            }
            return true;
        });
    }

    /**
     * Compares the series only, so two entries for the same series with different indexes count as
     * the same item.
     */
    protected boolean isSameSeries(SeriesEntry first, SeriesEntry second) {
        return first.series.equals(second.series);
    }

    /**
     * A null original means a new entry, and the heading uses the title text instead of the hint
     * text. Suggestions pass through a TreeSet, so they are sorted and de-duplicated. When
     * editing, the title and any index are prefilled. The dialog cannot be cancelled by touching
     * outside it.
     */
    protected void showEditDialog(SeriesEntry original) {
        View view = getLayoutInflater().inflate(LayoutIds.editSeriesDialog, null);
        ((TextView) ViewFinder.find(view, ViewIds.seriesDialogTitle))
            .setText(original == null ? getTitleResId() : getHintResId());
        View titleUnderline = ViewFinder.find(view, ViewIds.seriesTitleUnderline);
        AutoCompleteTextView titleField = (AutoCompleteTextView) ViewFinder.find(view, ViewIds.seriesTitleField);
        View indexUnderline = ViewFinder.find(view, ViewIds.seriesIndexUnderline);
        EditText indexField = (EditText) ViewFinder.find(view, ViewIds.seriesIndexField);

        titleField.setOnFocusChangeListener((v, hasFocus) -> titleUnderline.setSelected(hasFocus));
        indexField.setOnFocusChangeListener((v, hasFocus) -> indexUnderline.setSelected(hasFocus));
        titleField.setAdapter(
            new ArrayAdapter(
                this,
                android.R.layout.simple_dropdown_item_1line,
                new ArrayList(new TreeSet(currentValues()))
            )
        );
        if (original != null) {
            titleField.setText(original.series.getTitle());
            titleField.setSelection(titleField.length());
            if (original.index != null) {
                indexField.setText(original.index.toPlainString());
            }
        }
        AlertDialog dialog = new MonochromeDialogBuilder(this)
            .setCancelable(false)
            .setView(view)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create();
        dialog.setOnShowListener(
            dialogInterface -> setupDialogListeners(dialog, titleField, indexField, original, dialogInterface)
        );
        dialog.show();
    }

    @Override
    protected int getTitleResId() {
        return StringIds.seriesTitle;
    }

    @Override
    protected int getMessageResId() {
        return StringIds.seriesMessage;
    }

    @Override
    protected int getHintResId() {
        return StringIds.seriesHint;
    }

    @Override
    protected String itemToText(Object item) {
        return seriesText((SeriesEntry) item);
    }

    /**
     * Returns null when the intent carries no book. Otherwise the book's current series entries
     * are the editable list.
     */
    @Override
    protected List loadItems() {
        book = BookIntents.bookFromIntent(getIntent());
        if (book == null) {
            return null;
        }
        libraryStore = LibraryClient.instance(this);
        existing.addAll(libraryStore.listSeries());
        return book.series();
    }

    @Override
    protected boolean isSameItem(Object first, Object second) {
        return isSameSeries((SeriesEntry) first, (SeriesEntry) second);
    }

    /**
     * Each entry is stored again by title and plain index string, or by a null index, in list
     * order.
     */
    @Override
    protected void saveItems(List items) {
        book.removeAllSeries();
        Iterator it = items.iterator();
        while (it.hasNext()) {
            SeriesEntry entry = (SeriesEntry) it.next();
            book.addSeriesInfo(entry.series.getTitle(), entry.index != null ? entry.index.toPlainString() : null);
        }
        libraryStore.saveBook(book);
    }

    @Override
    protected void showEditItem(Object item) {
        showEditDialog((SeriesEntry) item);
    }

    @Override
    protected Collection currentValues() {
        return existing;
    }

    /**
     * Typed text becomes a series with no index and is not whitespace-normalized, unlike text from
     * the edit dialog.
     */
    @Override
    protected SeriesEntry parseItem(String text) {
        return SeriesEntry.create(text, null);
    }

    /**
     * Example: title "Saga" with index 3 shows as "Saga, #3". Without an index, only the title is
     * shown.
     */
    protected String seriesText(SeriesEntry entry) {
        StringBuilder builder = new StringBuilder(entry.series.getTitle());
        if (entry.index != null) {
            builder.append(", #").append(entry.index.toPlainString());
        }
        return builder.toString();
    }
}
