package org.zenvovel.app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.zenvovel.app.ReaderFixture;
import org.zenvovel.app.ShadowFontMetrics;
import org.zenvovel.book.Bookmark;
import org.zenvovel.book.BookmarkQuery;
import org.zenvovel.library.LibraryClient;

import app.zalnemex.R;
import infoview.InfoViewIds;

/** A long press on a word selects it; the selection menu copies it, shares it, searches the web for it and bookmarks it; a tap on the highlight shows the bookmark's bar. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFontMetrics.class)
public class SelectionMenuListenerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static View longPressAndPick(ReaderFixture reader, int button) throws Exception {
        int x = reader.view.getWidth() / 2;
        int y = reader.view.getHeight() / 2;
        long time = SystemClock.uptimeMillis();
        reader.view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        reader.view.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        return ReaderFixture.waitFor(() -> {
            try {
                View view = ReaderFixture.findInWindows(button);
                return view != null && view.isShown() ? view : null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static View laidOutView(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() || !found.get(0).isLaidOut() ? null : found.get(0);
    }

    @Test
    public void longPressedWordIsCopiedSharedSearchedAndBookmarked() throws Exception {
        String book = ReaderFixture.longFb2(2);
        ReaderFixture reader = ReaderFixture.open(folder.getRoot(), "river.fb2", book);
        reader.drawFrame();

        longPressAndPick(reader, InfoViewIds.previousPageButton).performClick();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        String word = clipboard.getPrimaryClip().getItemAt(0).getText().toString().trim();
        assertTrue(word, !word.isEmpty() && !word.contains(" ") && book.contains(word));
        assertTrue(!reader.view.hasTextSelection());

        longPressAndPick(reader, InfoViewIds.nextPageButton).performClick();
        Intent share = shadowOf(reader.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(word, sent.getStringExtra(Intent.EXTRA_TEXT).trim());
        assertTrue(sent.getStringExtra(Intent.EXTRA_SUBJECT).contains("River Tales"));

        longPressAndPick(reader, InfoViewIds.primaryButton).performClick();
        Intent search = shadowOf(reader.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        assertEquals(word, search.getStringExtra(android.app.SearchManager.QUERY).trim());

        longPressAndPick(reader, InfoViewIds.secondaryButton).performClick();
        LibraryClient library = LibraryClient.getInstance(RuntimeEnvironment.getApplication());
        List<Bookmark> saved = ReaderFixture.waitFor(() -> {
            List<Bookmark> list = library.listBookmarksWithPositions(new BookmarkQuery(reader.view.getBook(), 50));
            return list.isEmpty() ? null : list;
        });
        assertEquals(word, saved.get(0).getText().trim());

        // A tap on the highlight shows its bar: the word reads whole, on a line of its own above the two actions.
        reader.drawFrame();
        reader.tap(reader.view.getWidth() / 2, reader.view.getHeight() / 2);
        View decor = reader.activity.getWindow().getDecorView();
        View message = ReaderFixture.waitFor(() -> laidOutView(decor, word));
        View edit = laidOutView(decor, reader.activity.getString(R.string.edit_bookmark));
        int[] messageAt = new int[2];
        int[] editAt = new int[2];
        message.getLocationOnScreen(messageAt);
        edit.getLocationOnScreen(editAt);
        assertTrue(messageAt[1] + message.getHeight() <= editAt[1] && message.getWidth() > decor.getWidth() / 2);
    }
}
