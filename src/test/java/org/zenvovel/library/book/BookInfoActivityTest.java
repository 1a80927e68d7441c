/*
 * Drives the book info screens in Robolectric. Each test scans a one-file books folder, or opens a
 * book in the reader, then launches the info screen with the book in the intent and works on its
 * labelled rows. Edits go through row actions: in-place dialogs for title, language and encoding,
 * and separate editor activities for series and tags. Each check compares the rows with the book
 * read back from LibraryClient or from the shelf. Dialogs are reached with
 * ShadowDialog.getLatestDialog, so every action that opens one is followed by idling the main
 * looper before the dialog is read.
 */
package org.zenvovel.library.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.zalnemex.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeSet;
import java.util.function.Supplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.zenvovel.app.ReaderFixture;
import org.zenvovel.book.Book;
import org.zenvovel.book.BookIntents;
import org.zenvovel.common.NavigationHistory;
import org.zenvovel.library.LibraryClient;
import org.zenvovel.library.LibraryScanFixture;
import org.zenvovel.library.bookshelf.LibraryActivity;
import org.zenvovel.library.bookshelf.NavigationIntents;

import routes.ActivityRoute;

/** The book info screen: opened from the library and from the reader, it edits and reloads the book's metadata. */
@RunWith(RobolectricTestRunner.class)
public class BookInfoActivityTest {
    /**
     * Gives the reader test a fresh directory for its book; the library tests use the app's files
     * directory instead.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * One-author FictionBook whose title "Emma" and author "Jane Austen" are what the info rows
     * are expected to show after a scan.
     */
    private static final String EMMA = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\"><description><title-info>"
            + "<author><first-name>Jane</first-name><last-name>Austen</last-name></author>"
            + "<book-title>Emma</book-title><lang>en</lang></title-info></description>"
            + "<body><section><p>Once.</p></section></body></FictionBook>";

    /** Scans a folder holding the one file and returns the library's book of it. */
    private Book scan(String name, String content) throws Exception {
        // Writes into <files dir>/Books, the same folder every test here scans. The lookup by the
        // file's URI is how the book with its library id is obtained.
        File books = new File(app.getFilesDir(), "Books");
        books.mkdirs();
        File file = new File(books, name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        LibraryScanFixture.scanFolder(app, books);
        return LibraryClient.getInstance(app).getBookByUri(Uri.fromFile(file));
    }

    /** Starts the activity that the manifest declares for the intent's action (or the intent's class). */
    private ActivityController<? extends Activity> launch(Intent intent) throws Exception {
        // An explicit component is used as it stands; otherwise the manifest's activity for the
        // intent is resolved, and a null result fails the assert. setup() takes the activity
        // through create, start and resume, and visible() attaches its window so clicks and layout
        // work.
        ResolveInfo target = intent.getComponent() != null ? null : app.getPackageManager().resolveActivity(intent, 0);
        assertTrue("no activity for " + intent, intent.getComponent() != null || target != null);
        Class<? extends Activity> type = Class.forName(target != null ? target.activityInfo.name
                : intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().visible();
    }

    private Activity start(Intent intent) throws Exception {
        return launch(intent).get();
    }

    /**
     * The route intent is implicit, so this also checks that it resolves to
     * LibraryBookInfoActivity. The controller is returned for tests that need to stop and restart
     * the screen.
     */
    private ActivityController<? extends Activity> openInfo(Book book) throws Exception {
        Intent intent = ActivityRoute.LIBRARY_BOOK_INFO.createIntent(app);
        BookIntents.putBookInIntent(intent, book);
        ActivityController<? extends Activity> info = launch(intent);
        assertEquals(LibraryBookInfoActivity.class, info.get().getClass());
        return info;
    }

    private Activity openFromLibrary(Book book) throws Exception {
        return openInfo(book).get();
    }

    /** The value shown in the info row with the label. */
    private static TextView row(Activity info, String label) {
        // Scans the children of the info container and matches the label text with a trailing
        // colon, so "Title" matches a label "Title:". Returns null when no row has that label, and
        // callers then fail on the null.
        LinearLayout rows = info.findViewById(R.id.bi_info_container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (((TextView) row.findViewById(R.id.bi_label)).getText().toString().equals(label + ":")) {
                return row.findViewById(R.id.bi_value);
            }
        }
        return null;
    }

    /**
     * The edit action sits beside the value in the same row, so it is found through the value's
     * parent. Idling afterwards lets any dialog or started activity appear before the caller reads
     * it.
     */
    private static void tapEdit(Activity info, String label) {
        ((View) row(info, label).getParent()).findViewById(R.id.bi_row_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        return ReaderFixture.waitFor(value);
    }

    @Test
    public void titleEditedInBookInfoIsStoredAndShownOnTheShelf() throws Exception {
        Book emma = scan("emma.fb2", EMMA);
        Activity info = openFromLibrary(emma);
        assertEquals("Emma", row(info, "Title").getText().toString());
        assertEquals("Jane Austen", row(info, "Author").getText().toString());

        // The title dialog's field is set and confirmed. The row, the stored book and the shelf
        // must all carry the new title.
        tapEdit(info, "Title");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        AutoCompleteTextView field = dialog.findViewById(R.id.bi_text_field);
        field.setText("Emma Woodhouse");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Emma Woodhouse", row(info, "Title").getText().toString());
        assertEquals("Emma Woodhouse", LibraryClient.getInstance(app).getBookById(emma.getId()).getTitle());
        Intent shelf = ActivityRoute.LIBRARY.createIntent(app);
        NavigationIntents.putEntryExtras(shelf, new NavigationHistory.Entry(NavigationHistory.EntryType.SHELF, "allTitles"));
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class, shelf).setup().visible().get();
        // the shelf lists the library's books, the renamed one under its new title only
        TreeSet<String> shown = waitFor(() -> {
            // Measuring and laying out the grid at a fixed 1080 x 2000 on every poll makes its
            // item views exist before they are read. Children without a cover title view are
            // skipped.
            ViewGroup grid = library.findViewById(R.id.library_books);
            grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 1080, 2000);
            TreeSet<String> titles = new TreeSet<>();
            for (int i = 0; i < grid.getChildCount(); i++) {
                TextView title = grid.getChildAt(i).findViewById(R.id.bks_cover_title);
                if (title != null) {
                    titles.add(title.getText().toString());
                }
            }
            // Null until the new title appears, so the set that is returned was taken after the
            // rename reached the shelf.
            return titles.contains("Emma Woodhouse") ? titles : null;
        });
        assertTrue(!shown.contains("Emma"));
    }

    @Test
    public void languageAndEncodingAreChosenInTheirDialogs() throws Exception {
        Book notes = scan("notes.txt", "Plain notes about the garden.\n\nSecond paragraph.\n");
        Activity info = openFromLibrary(notes);

        tapEdit(info, "Language");
        AlertDialog languages = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) languages.findViewById(R.id.bi_language_filter_field)).setText("German");
        ListView list = languages.findViewById(R.id.bi_language_list);
        shadowOf(list).performItemClick(0);
        languages.findViewById(R.id.bi_language_apply).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("German", row(info, "Language").getText().toString());
        assertEquals("de", LibraryClient.getInstance(app).getBookById(notes.getId()).getLanguage());

        String before = row(info, "Encoding").getText().toString();
        tapEdit(info, "Encoding");
        AlertDialog encodings = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = encodings.getListView();
        // Picks a position other than the checked one: checked 0 picks 1, and any other value,
        // including none checked (-1), picks 0. This way the chosen encoding always differs from
        // the shown one.
        int other = choices.getCheckedItemPosition() == 0 ? 1 : 0;
        String chosen = choices.getAdapter().getItem(other).toString();
        shadowOf(choices).performItemClick(other);
        encodings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(chosen, row(info, "Encoding").getText().toString());
        assertTrue(!chosen.equals(before));
    }

    /**
     * Taps the edit action of the row, then the add row of the list editor that it starts, enters the values and
     * saves; the info screen is stopped meanwhile and comes back when the editor closes.
     */
    private void addInEditor(ActivityController<? extends Activity> info, String label, Class<?> editorClass, int[] fields,
            String... values) throws Exception {
        tapEdit(info.get(), label);
        // The editor's intent must be taken before the info screen is stopped. Pausing and
        // stopping it matches the screen going to the background while the editor is in front.
        Intent next = shadowOf(info.get()).getNextStartedActivity();
        info.pause().stop();
        assertEquals(editorClass.getName(), next.getComponent().getClassName());
        Activity editor = start(next);
        // fields and values are paired by index, so values needs at least as many entries as
        // fields. The dialog's positive button adds the item, and the editor's OK button saves and
        // closes the editor.
        editor.findViewById(bookres.Ids.addItem).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < fields.length; i++) {
            ((EditText) dialog.findViewById(fields[i])).setText(values[i]);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        editor.findViewById(R.id.dialog_ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());
        // Restarting through restart, start and resume is what lets the info screen refill its
        // rows after the editor closes.
        info.restart().start().resume();
    }

    @Test
    public void seriesAndTagsEditedFromBookInfoShowInItsRows() throws Exception {
        Book emma = scan("emma.fb2", EMMA);
        ActivityController<? extends Activity> controller = openInfo(emma);
        Activity info = controller.get();
        // The title "Highbury" with index "2" is expected to be shown as "Highbury, #2".
        addInEditor(controller, "Series", EditSeriesDialogActivity.class,
                new int[] {R.id.bi_series_title_field, R.id.bi_series_index_field}, "Highbury", "2");
        addInEditor(controller, "Tags", EditTagsDialogActivity.class, new int[] {R.id.bi_text_field}, "Fiction/Classics");

        // back on the info screen, its rows are refilled from the library
        assertEquals("Highbury, #2", row(info, "Series").getText().toString());
        assertEquals("Fiction/Classics", row(info, "Tag").getText().toString());
    }

    @Test
    public void reloadReadsTheMetadataFromTheFileAgain() throws Exception {
        Book emma = scan("emma.fb2", EMMA);
        // The stored title is changed first, so that a reload from the file shows a visible
        // difference: "Renamed" back to "Emma".
        emma.setTitle("Renamed");
        LibraryClient.getInstance(app).saveBook(emma);
        Activity info = openFromLibrary(emma);
        assertEquals("Renamed", row(info, "Title").getText().toString());

        // The more button opens a dialog whose positive button starts the reload. The reload's
        // result is polled for, because the row is not expected to change at once.
        info.findViewById(R.id.bi_more_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Emma", waitFor(() -> {
            String title = row(info, "Title").getText().toString();
            return title.equals("Renamed") ? null : title;
        }));
        assertEquals("Emma", LibraryClient.getInstance(app).getBookById(emma.getId()).getTitle());
    }

    @Test
    public void bookInfoActionOfTheReaderOpensTheScreenAndReadReturnsToTheBook() throws Exception {
        // Opened from the reader, the screen is BookInfoActivity rather than the library's
        // variant. Read must be enabled and must finish the screen so that the reader is shown
        // again.
        ReaderFixture reader = ReaderFixture.open(folder.getRoot(), "river.fb2", ReaderFixture.longFb2(1));
        reader.activity.findViewById(R.id.book_info_button).performClick();
        Activity info = start(shadowOf(reader.activity).getNextStartedActivity());
        assertEquals(BookInfoActivity.class, info.getClass());
        assertEquals("River Tales", row(info, "Title").getText().toString());

        View read = info.findViewById(R.id.bi_read_button);
        assertTrue(read.isEnabled());
        read.performClick();
        assertTrue(info.isFinishing());
    }
}
