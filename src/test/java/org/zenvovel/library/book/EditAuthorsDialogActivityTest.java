/*
 * Scans a books folder holding one FictionBook, opens the authors editor for that book, adds an
 * author in the editor's add dialog and saves. It then checks that the library's copy of the book
 * lists the new author after the existing one. The dialog's text field is found by type, by
 * walking the dialog's view tree, and the main looper is idled after each click so dialogs and
 * saves complete.
 */
package org.zenvovel.library.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.app.AlertDialog;

import app.zalnemex.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.zenvovel.book.Author;
import org.zenvovel.book.Book;
import org.zenvovel.book.BookIntents;
import org.zenvovel.book.BookMatcher;
import org.zenvovel.book.BookQuery;
import org.zenvovel.library.LibraryClient;
import org.zenvovel.library.LibraryScanFixture;

/** The authors editor of a library book: an author added in the dialog is saved to the library. */
@RunWith(RobolectricTestRunner.class)
public class EditAuthorsDialogActivityTest {
    @Test
    public void addedAuthorIsSavedToTheLibrary() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File folder = new File(app.getFilesDir(), "Books");
        folder.mkdirs();
        Files.write(new File(folder, "emma.fb2").toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\"><description><title-info>"
                + "<author><first-name>Jane</first-name><last-name>Austen</last-name></author>"
                + "<book-title>Emma</book-title><lang>en</lang></title-info></description>"
                + "<body><section><p>Once.</p></section></body></FictionBook>").getBytes(StandardCharsets.UTF_8));
        // The folder holds only emma.fb2, so the first book of the query (limit 1) is expected to
        // be Emma with its library id.
        LibraryScanFixture.scanFolder(app, folder);
        LibraryClient client = LibraryClient.getInstance(app);
        Book emma = client.listBooksForQuery(BookQuery.create(BookMatcher.ALL, 1)).get(0);

        Intent intent = new Intent(app, EditAuthorsDialogActivity.class);
        BookIntents.putBookInIntent(intent, emma);
        EditAuthorsDialogActivity editor = Robolectric.buildActivity(EditAuthorsDialogActivity.class, intent).setup().visible().get();
        // Clicking the add item opens a dialog. After idling, it is the latest dialog.
        editor.findViewById(bookres.Ids.addItem).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The input is found as the first AutoCompleteTextView in the dialog's view tree rather
        // than by id.
        AutoCompleteTextView input = findInput(dialog.getWindow().getDecorView());
        input.setText("Harriet Smith");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The editor's OK button saves the list and must finish the editor.
        editor.findViewById(R.id.dialog_ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(editor.isFinishing());
        List<String> names = new ArrayList<>();
        for (Author author : client.getBookById(emma.getId()).authors()) {
            names.add(author.name);
        }
        // The existing author stays first and the added one follows.
        assertEquals("[Jane Austen, Harriet Smith]", names.toString());
    }

    /**
     * Depth-first search that returns the first AutoCompleteTextView in child order, or null if
     * the tree has none.
     */
    private static AutoCompleteTextView findInput(View view) {
        if (view instanceof AutoCompleteTextView) {
            return (AutoCompleteTextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AutoCompleteTextView found = findInput(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
