/*
 * Writes three small FB2 books into the app's files folder, scans them into the library and opens
 * the library screen on the "allTitles" shelf, then drives the selection flow through real views
 * under Robolectric. The helpers serve the one test: fb2 builds each book's text, card lays out
 * the grid and finds a book's card by its cover title, and findList finds the context menu's list
 * inside a popup. The test expects the trailing toolbar button to stay hidden until something is
 * selected. It also expects the removal to delete the two selected books' files and library
 * entries while the third stays.
 */
package org.zenvovel.library.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.zalnemex.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.zenvovel.app.ReaderFixture;
import org.zenvovel.common.NavigationHistory;
import org.zenvovel.library.LibraryClient;
import org.zenvovel.library.LibraryScanFixture;

import routes.ActivityRoute;

/** Books selected on a shelf get the toolbar's bulk action: its dialog removes them with their files. */
@RunWith(RobolectricTestRunner.class)
public class LibrarySelectionTest {
    /**
     * Builds a minimal FictionBook document whose only metadata is the title and language, so each
     * file appears in the library under the given title; the title is inserted unescaped, so it
     * must not contain XML markup characters.
     */
    private static String fb2(String title) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\">"
                + "<description><title-info><book-title>" + title + "</book-title><lang>en</lang></title-info></description>"
                + "<body><section><p>Once.</p></section></body></FictionBook>";
    }

    /**
     * Retries through ReaderFixture.waitFor, where a null from the lambda means not found yet,
     * until some grid child's cover title equals the text, and returns that child's card view.
     */
    private static View card(LibraryActivity activity, String title) throws Exception {
        return ReaderFixture.waitFor(() -> {
            ViewGroup grid = activity.getGridView();
            // The grid is measured and laid out by hand at 1080 by 2000 pixels so its adapter
            // creates child views; a grid that was never laid out has none to search.
            grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 1080, 2000);
            for (int i = 0; i < grid.getChildCount(); i++) {
                TextView text = grid.getChildAt(i).findViewById(R.id.bks_cover_title);
                // contentEquals compares against whatever CharSequence the TextView holds, which
                // need not be a String.
                if (text != null && title.contentEquals(text.getText())) {
                    return grid.getChildAt(i).findViewById(R.id.bks_cover_card);
                }
            }
            return null;
        });
    }

    /**
     * Depth-first search that returns the first ListView in a view tree, or null when the tree
     * holds none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    @Test
    public void selectedBooksAreRemovedByTheToolbarAction() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File folder = new File(app.getFilesDir(), "Books");
        // mkdirs returns false when the folder already exists; the result is ignored.
        folder.mkdirs();
        File dunes = new File(folder, "dunes.fb2");
        File hills = new File(folder, "hills.fb2");
        Files.write(dunes.toPath(), fb2("Dunes").getBytes(StandardCharsets.UTF_8));
        Files.write(hills.toPath(), fb2("Hills").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "lakes.fb2").toPath(), fb2("Lakes").getBytes(StandardCharsets.UTF_8));
        // The scan runs before the activity is built, so the shelf can list the scanned books when
        // it opens.
        LibraryScanFixture.scanFolder(app, folder);
        Intent intent = ActivityRoute.LIBRARY.createIntent(app);
        // A SHELF navigation entry with the id "allTitles" decides which shelf the library shows
        // on start.
        NavigationIntents.putEntryExtras(intent, new NavigationHistory.Entry(NavigationHistory.EntryType.SHELF, "allTitles"));
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class, intent).setup().visible().get();
        View action = activity.findViewById(R.id.toolbar_trailing_button);
        // With nothing selected, the trailing toolbar button is hidden.
        assertEquals(View.GONE, action.getVisibility());

        // "Select" in the context menu of one book, then a tap on another adds it to the selection
        card(activity, "Dunes").performLongClick();
        // Idling the main looper lets the long click's popup menu be posted and shown before the
        // test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        // The latest popup window is the context menu opened by the long click; its items are
        // matched by id, not by position.
        ListView menu = findList(shadowOf(app).getLatestPopupWindow().getContentView());
        ListAdapter items = menu.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getItemId() == R.id.menu_select) {
                // performItemClick gets the row view built by the adapter, the position, and the
                // position again as the row id.
                menu.performItemClick(items.getView(i, null, menu), i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        card(activity, "Hills").performClick();
        // Once at least one book is selected, the bulk action button is shown.
        assertEquals(View.VISIBLE, action.getVisibility());

        // The bulk action opens a confirmation dialog, and the removal only happens through its
        // positive button.
        action.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling again lets the removal and the UI updates that follow it run before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dunes.exists());
        assertFalse(hills.exists());
        // Only the unselected Lakes book is left in the library, and clearing the selection hides
        // the button again.
        assertEquals(1, LibraryClient.getInstance(app).getBooksCount());
        assertEquals(View.GONE, action.getVisibility());
        assertTrue(new File(folder, "lakes.fb2").exists());
    }
}
