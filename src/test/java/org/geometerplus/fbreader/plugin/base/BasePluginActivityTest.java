/*
 * Before each test, builds a three-page PDF, opens it in FBReaderExt through PluginReaderHost, and
 * waits until the book and the page cache are ready. Each test then drives one reader action: from
 * key events, touch events, a toolbar button, a dialog, or the action registry by name. The tests
 * check page numbers, scale, selection, bars or stored bookmarks. Activities that the reader
 * starts are built with startResolved from the recorded intent. The table-of-contents test replays
 * by hand the stop, restart, result delivery and resume that a device would give the reader.
 */
package org.geometerplus.fbreader.plugin.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.zenvovel.app.format.FBReaderExt;
import org.zenvovel.app.format.PluginReaderHost;
import org.zenvovel.book.Bookmark;
import org.zenvovel.book.BookmarkQuery;
import org.zenvovel.library.LibraryClient;

import render.pages.PageBase;
import routes.ActivityRoute;

/** The reader actions that BasePluginActivity registers, run from keys, touches, toolbar buttons and dialogs on a PDF book. */
@RunWith(RobolectricTestRunner.class)
public class BasePluginActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<FBReaderExt> controller;
    private FBReaderExt activity;
    private PluginView view;

    @Before
    public void openBook() throws Exception {
        // One string per page: page 0 starts with "The harbour wakes early.", page 1 with the
        // gulls line and page 2 with the lighthouse line. The page and search checks below depend
        // on that order.
        File book = PluginReaderHost.pdf(folder.getRoot(), "harbour.pdf", null,
                "The harbour wakes early.", "Gulls circle the boats.", "A lighthouse keeper waves.");
        controller = PluginReaderHost.open(book);
        activity = controller.get();
        view = activity.getReaderView();
        // The lambda gives back the view only when both the book and the page cache model are
        // ready, so the tests never start on a half-loaded book.
        PluginReaderHost.waitFor(() -> view.getBook() != null && view.getPageCacheModel().isReady() ? view : null);
    }

    @Test
    public void volumeKeyTurnsToTheNextPage() {
        // Both key down and key up are sent, as a real key press delivers them; the frames let the
        // page turn finish before the page number is read.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        PluginReaderHost.frames(activity, 1000);
        assertEquals(1, view.getCurPageNo());
        assertTrue(view.getPageStartText(), view.getPageStartText().startsWith("Gulls circle the boats."));
    }

    @Test
    public void gotoPageNumberOpensThePickedPage() {
        assertTrue(activity.actionRegistry.run("gotoPageNumber"));
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(app.zalnemex.R.id.number_picker)).setValue(3);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PluginReaderHost.frames(activity, 200);
        assertEquals(2, view.getCurPageNo());
    }

    @Test
    public void tableOfContentsEntryOpensItsPage() throws Exception {
        assertTrue(activity.actionRegistry.run("toc"));
        // "toc" starts an activity for a result; the request is kept so its intent can be matched
        // when the result is fed back.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Pauses and stops the reader, as happens while the table of contents covers it.
        controller.pause().stop();
        Activity toc = startResolved(request.intent);
        ListView list = toc.findViewById(android.R.id.list);
        PluginReaderHost.frames(toc, 100);
        // a tap on the third entry, "Chapter 3"
        android.view.View row = list.getChildCount() > 2 ? list.getChildAt(2) : list.getAdapter().getView(2, null, list);
        if (!row.performClick()) {
            list.performItemClick(row, 2, list.getAdapter().getItemId(2));
        }
        // Picking an entry must set a result and finish the table-of-contents activity.
        assertTrue(toc.isFinishing());
        // as on a device: the reader restarts, gets the result, then resumes
        controller.restart();
        shadowOf(activity).receiveResult(request.intent, shadowOf(toc).getResultCode(), shadowOf(toc).getResultIntent());
        controller.resume();
        PluginReaderHost.frames(activity, 200);
        assertEquals(2, view.getCurPageNo());
    }

    @Test
    public void zoomInScalesThePageUpAndZoomOutBack() {
        // increaseFont multiplies the relative scale by 1.5 and decreaseFont divides it back. For
        // example, 1.0 becomes 1.5 and then 1.0 again, each checked within 1e-3.
        float scale = view.getPosition().getRelativeScale();
        assertTrue(activity.actionRegistry.run("increaseFont"));
        assertEquals(scale * 1.5f, view.getPosition().getRelativeScale(), 1e-3f);
        assertTrue(activity.actionRegistry.run("decreaseFont"));
        assertEquals(scale, view.getPosition().getRelativeScale(), 1e-3f);
        // at the page's own scale there is nothing to zoom out of
        assertFalse(activity.actionRegistry.run("decreaseFont"));
    }

    @Test
    public void searchFindsTextOnALaterPage() throws Exception {
        // newIntent delivers the search intent with its "query" extra to the running reader. The
        // search runs asynchronously, so the wait polls until the page index becomes 2.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra("query", "lighthouse"));
        PluginReaderHost.waitFor(() -> view.getCurPageNo() == 2 ? view : null);
        assertTrue(view.getPageStartText(), view.getPageStartText().startsWith("A lighthouse keeper waves."));
    }

    @Test
    public void searchFindsTextOnAnEarlierPage() throws Exception {
        // Starts on the last page, so the only match for "harbour" lies before the current page.
        view.goToPage(2, false);
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra("query", "harbour"));
        PluginReaderHost.waitFor(() -> view.getCurPageNo() == 0 ? view : null);
        assertTrue(view.getPageStartText(), view.getPageStartText().startsWith("The harbour wakes early."));
    }

    @Test
    public void bookmarkButtonSavesABookmarkThatIsListed() throws Exception {
        view.goToPage(1, false);
        // Saves a bookmark on page index 1. The library query, limited to 10, must return just
        // that bookmark with position index 1.
        activity.findViewById(app.zalnemex.R.id.bookmark_button).performClick();
        PluginReaderHost.frames(activity, 100);
        Bookmark bookmark = view.findBookmarkAt();
        assertNotNull(bookmark);
        List<Bookmark> saved = LibraryClient.getInstance(activity).listBookmarksWithPositions(new BookmarkQuery(view.getBook(), true, 10));
        assertEquals(1, saved.size());
        assertEquals(1, saved.get(0).getPositionIndex());

        assertTrue(activity.actionRegistry.run("bookmarks"));
        // The bookmarks action starts an activity that startResolved builds. Its list fills
        // asynchronously, so the wait holds until it has one item, which must have the same uid as
        // the saved bookmark.
        Activity bookmarks = startResolved(shadowOf(activity).getNextStartedActivity());
        ListView list = bookmarks.findViewById(android.R.id.list);
        PluginReaderHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1 ? list : null);
        assertEquals(bookmark.uid, ((Bookmark) list.getAdapter().getItem(0)).uid);
    }

    @Test
    public void textSettingsOpenTheTextPreferences() {
        assertTrue(activity.actionRegistry.run("textPreferences"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityRoute.PREFERENCES.action(), settings.getAction());
        // The preferences route opens with the "textSettings" screen named in the open_screen
        // extra.
        assertEquals("textSettings", settings.getStringExtra("open_screen"));
    }

    @Test
    public void toggleBarsShowsAndHidesTheBars() {
        // The bars start hidden and each toggleBars flips them. The frames calls let the change
        // settle before each check.
        assertFalse(activity.isChromeVisible());
        assertTrue(activity.actionRegistry.run("toggleBars"));
        PluginReaderHost.frames(activity, 300);
        assertTrue(activity.isChromeVisible());
        assertTrue(activity.actionRegistry.run("toggleBars"));
        PluginReaderHost.frames(activity, 300);
        assertFalse(activity.isChromeVisible());
    }

    @Test
    public void longPressSelectsAWordThatCopyPutsOnTheClipboard() {
        PluginReaderHost.frames(activity, 100);
        // where "harbour" stands on the shown A5 page (420 x 595 points): about 90 points across, 92 down
        PageBase page = view.getCurrentPage();
        // Maps a point on the page into view pixels as offset plus size times points over page
        // points. For example, on a page drawn 840 px wide, 90/420 of the width is 180 px from the
        // page's left edge.
        float x = page.getLeftOffset() + page.getWidthPx() * 90f / 420f;
        float y = page.getTopOffset() + page.getHeightPx() * 92f / 595f;
        // Down and up share the same down time; the frames run between them make the press last
        // long enough to count as a long press, not a tap.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        PluginReaderHost.frames(activity, 1200);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        PluginReaderHost.frames(activity, 300);
        // The selection is checked first by its element count and then by the text that Copy puts
        // on the clipboard.
        assertEquals(7, view.getPageCacheModel().textSelection.getSelectedElements().size());

        // While text is selected, the popup button with id info_popup_previous_page shows "Copy";
        // the label is checked before the click.
        Button copy = activity.findViewById(app.zalnemex.R.id.info_popup_previous_page);
        assertEquals("Copy", copy.getText().toString());
        copy.performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("harbour", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void dragFromTheBottomEdgeLeavesTheUnzoomedPageInPlace() {
        PluginReaderHost.frames(activity, 100);
        // The touch starts 5 px above the bottom of the main area, moves 30 px below it, then
        // comes back up and 40 px to the right.
        float x = view.getWidth() / 2f;
        float bottom = view.getMainAreaHeight();
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, bottom - 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, x, bottom + 30, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_MOVE, x + 40, bottom - 5, 0));
        // At the default zoom, the drag must not turn zoomState.fixedPoint.y into NaN; the message
        // prints the point if the check fails.
        assertFalse(String.valueOf(view.zoomState.fixedPoint), Float.isNaN(view.zoomState.fixedPoint.y));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, x + 40, bottom - 5, 0));
    }

    /** The host starts the activity that the system resolves the app's request to. */
    private static Activity startResolved(Intent intent) throws Exception {
        // Resolves the intent to the declared activity and fails, showing the intent, if nothing
        // matches. The activity is then built with a copy of the intent.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull(intent.toString(), target);
        return Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class), new Intent(intent)).setup().get();
    }

    @Test
    public void exitFinishesTheReader() throws Exception {
        assertTrue(activity.actionRegistry.run("exit"));
        assertTrue(activity.isFinishing());
        // once the reader is gone, the thread that stored its position ends and holds it no more
        controller.pause().stop();
        // Collects the threads named "PluginPositionSaver" after stop and before destroy, so the
        // wait below watches the threads that existed at that moment.
        List<Thread> savers = new java.util.ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("PluginPositionSaver")) {
                savers.add(thread);
            }
        }
        controller.destroy();
        // Polls every 200 ms for up to 40 seconds until at least one collected saver thread has
        // ended. If no such thread was found, allMatch on the empty list stays true, so the loop
        // runs out its time and the final assert fails.
        long end = System.currentTimeMillis() + 40_000;
        while (savers.stream().allMatch(Thread::isAlive) && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertFalse(savers.stream().allMatch(Thread::isAlive));
    }
}
