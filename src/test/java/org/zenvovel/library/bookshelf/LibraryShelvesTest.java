package org.zenvovel.library.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.zenvovel.app.ReaderFixture.waitFor;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.update.LibraryStart;
import app.zalnemex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The shelves panel of the library as the launcher opens it: a recent shelf, the favourites once a
 * book is added to them, and an author's shelf from the authors shelf. A class of its own: the
 * library's events reach the first library screen of the process only.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryShelvesTest {
    /** Opens the shelves panel from the library's menu and taps the card of the shelf once it is listed. */
    private static void openFromShelvesPanel(LibraryActivity activity, String shelf) throws Exception {
        activity.findViewById(R.id.menu_button).performClick();
        activity.findViewById(R.id.shelves_button).performClick();
        RecyclerView list = activity.findViewById(R.id.shelves_list);
        waitFor(() -> {
            // the library's events reach the panel after a short delay
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
            list.layout(0, 0, 1080, list.getMeasuredHeight());
            for (int i = 0; i < list.getChildCount(); i++) {
                if (shelf.contentEquals(((TextView) list.getChildAt(i)).getText())) {
                    return list.getChildAt(i);
                }
            }
            return null;
        }).performClick();
    }

    @Test
    public void shelvesPanelOpensTheRecentTheFavouritesAndAnAuthorsShelf() throws Exception {
        new LibraryActivityTest().scanBooks();
        LibraryActivity activity = (LibraryActivity) LibraryStart.library().get();
        openFromShelvesPanel(activity, "Recently added");
        assertEquals(View.GONE, activity.findViewById(R.id.shelf_panel_container).getVisibility());
        LibraryActivityTest.shownTitles(activity, 3);
        LibraryActivityTest.pickFromContextMenu(activity, "Emma", R.id.menu_add_to_favorites);
        openFromShelvesPanel(activity, "Favorites");
        assertEquals("[Emma]", LibraryActivityTest.shownTitles(activity, 1).toString());
        openFromShelvesPanel(activity, "All authors");
        assertEquals("[Jack London, Jane Austen]", LibraryActivityTest.shownTitles(activity, 2, R.id.bks_card_title).toString());
        LibraryGridView grid = activity.getGridView();
        for (int i = 0; i < grid.getChildCount(); i++) {
            if ("Jack London".contentEquals(((TextView) grid.getChildAt(i).findViewById(R.id.bks_card_title)).getText())) {
                grid.getChildAt(i).performClick();
            }
        }
        assertEquals("[The Sea Wolf, White Fang]", LibraryActivityTest.shownTitles(activity, 2).toString());
    }
}
