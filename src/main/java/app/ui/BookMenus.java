/*
 * Shows a popup list of the current book's bookmarks, anchored to a view. The library is queried
 * and the results are sorted. Parallel title and subtitle arrays are built in that sorted order,
 * so a row position indexes the bookmark list directly. The popup is sized, positioned under the
 * toolbar and themed light or dark. Tapping a row moves the page view to that bookmark, refreshes
 * it when the jump succeeds, and closes the popup.
 */
package app.ui;

import readeractions.LibraryViewActions;

import pluginactions.PluginViewActions;

import app.reader.ui.ReaderView;

import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;

import java.util.Collections;
import java.util.List;

import org.zenvovel.book.Book;
import org.zenvovel.book.Bookmark;
import org.zenvovel.book.BookmarkQuery;
import org.zenvovel.library.LibraryClient;
import app.zalnemex.R;
import org.zenvovel.md.MdStyleIds;
import org.zenvovel.widget.PageView;
import org.geometerplus.fbreader.plugin.base.PluginView;

import app.actions.ReaderActivityBase;
import app.actions.StringRes;

import themes.ColorSchemeStore;

import androidx.appcompat.content.res.AppCompatResources;

import display.MediaControls;

import org.zenvovel.md.MdTintHelper;

public abstract class BookMenus {
    /**
     * Receives the tapped row's position, which is also the index into the sorted bookmark list.
     */
    private interface ItemCallback {
        void onItemSelected(int index);
    }

    /**
     * Returns without showing anything when there is no anchor, no book or no bookmarks.
     */
    public static void showBookListMenu(ReaderActivityBase activity, PageView pageView, View anchorView) {
        Book book = pageView != null ? pageView.getBook() : null;
        if (anchorView == null || book == null) {
            return;
        }
        final List<Bookmark> bookmarks = LibraryClient.getInstance(activity).listBookmarksWithPositions(new BookmarkQuery(book, false, 3));
        if (bookmarks.isEmpty()) {
            return;
        }
        // Sorting comes before the arrays are filled, so row positions and list indexes stay
        // aligned.
        Collections.sort(bookmarks, new Bookmark.SortComparator());
        final String[] titles = new String[bookmarks.size()];
        final CharSequence[] subtitles = new CharSequence[bookmarks.size()];
        for (int i = 0; i < bookmarks.size(); i++) {
            Bookmark bookmark = bookmarks.get(i);
            if (pageView instanceof PluginView) {
                // Plugin views show a 1-based position: index 0 is shown as "1".
                titles[i] = Integer.toString(bookmark.getPositionIndex() + 1);
            } else if (pageView instanceof ReaderView) {
                int p = ((ReaderView) pageView).getBookmarkPageIndex(bookmark);
                // A reader view shows a page number only when it is positive; 0 or less leaves the
                // title empty.
                titles[i] = p > 0 ? Integer.toString(p) : "";
            } else {
                titles[i] = "";
            }
            subtitles[i] = bookmark.getText();
        }

        float density = activity.getResources().getDisplayMetrics().density;
        // The width is 360dp, capped at the screen width minus 32dp. At density 2 on a 600px
        // screen this gives min(720, 536) = 536.
        int popupWidth = Math.min((int) (360 * density + 0.5f), activity.getResources().getDisplayMetrics().widthPixels - (int) (32 * density + 0.5f));

        TextView header = new TextView(activity);
        header.setText(StringRes.bookmarksTitle);
        header.setTextAppearance(android.R.style.TextAppearance_Material_Subhead);
        // Converts dp to px, rounded to nearest; at density 2 the values are 32, 24 and 16.
        int hp = (int) (16 * density + 0.5f);
        int hpv = (int) (12 * density + 0.5f);
        int bpv = (int) (8 * density + 0.5f);
        header.setPadding(hp, hpv, hp, bpv);

        ColorSchemeStore cs = ColorSchemeStore.instanceFor(activity);
        // Only the darkEink mode picks the dark style and background; every other mode uses the
        // light ones.
        boolean isDark = cs.themeOption.getEnum() == ColorSchemeStore.ThemeMode.darkEink;
        int popupStyle = isDark ? MdStyleIds.darkEinkPopupMenu : MdStyleIds.einkPopupMenu;
        
        ListPopupWindow listPopup = new ListPopupWindow(activity, null, 0, popupStyle);
        listPopup.setAnchorView(anchorView);
        listPopup.setModal(true);
        listPopup.setWidth(popupWidth);
        // Lines the popup's right edge up with the anchor's. For example, an anchor 100px wide
        // with a 536px popup gives an offset of -436.
        listPopup.setHorizontalOffset(anchorView.getWidth() - popupWidth);

        // Shift the popup so that it starts at the top of the visible toolbar
        View toolbar = activity.findViewById(app.actions.ViewIds.toolbar);
        Rect toolbarRect = new Rect();
        Rect anchorRect = new Rect();
        // Applied only when the toolbar is visible and both rectangles are obtained. For example,
        // a toolbar top of 0 and an anchor top of 24 give -24.
        if (toolbar != null && toolbar.getVisibility() == View.VISIBLE && toolbar.getGlobalVisibleRect(toolbarRect) && anchorView.getGlobalVisibleRect(anchorRect)) {
            listPopup.setVerticalOffset(toolbarRect.top - anchorRect.top);
        }
        listPopup.setPromptPosition(ListPopupWindow.POSITION_PROMPT_ABOVE);
        listPopup.setPromptView(header);
        listPopup.setBackgroundDrawable(AppCompatResources.getDrawable(activity, isDark ? R.drawable.dark_eink_theme_menu_background : R.drawable.eink_theme_menu_background));

        final BookMenuAdapter adapter = new BookMenuAdapter(activity, titles, subtitles, index -> {
            Bookmark bookmark = bookmarks.get(index);
            if (pageView instanceof ReaderView) {
                ReaderView rv = (ReaderView) pageView;
                // The view is reset and repainted only when the jump succeeded. The popup is
                // dismissed either way.
                if (rv.jumpToBookmark(bookmark)) {
                    LibraryViewActions.reset(rv);
                    LibraryViewActions.repaint(rv);
                }
            } else if (pageView instanceof PluginView) {
                PluginView pv = (PluginView) pageView;
                if (pv.goToBookmarkIfValid(bookmark)) {
                    PluginViewActions.reset(pv);
                    PluginViewActions.repaint(pv);
                }
            }
            listPopup.dismiss();
        });
        listPopup.setAdapter(adapter);
        listPopup.show();
        // Run after show(), because the popup's list view exists only once it is shown.
        MediaControls.applyMonochromeToTree(listPopup.getListView().getRootView());
        MdTintHelper.trackViewTint(listPopup.getListView().getRootView());
    }

    /**
     * Binds rows from the arrays it is given, uses positions as ids and forwards taps to the
     * callback.
     */
    private static final class BookMenuAdapter extends BaseAdapter {
        private final ReaderActivityBase context;
        private final String[] titles;
        private final CharSequence[] subtitles;
        private final ItemCallback callback;

        BookMenuAdapter(ReaderActivityBase context, String[] titles, CharSequence[] subtitles, ItemCallback callback) {
            this.context = context;
            this.titles = titles;
            this.subtitles = subtitles;
            this.callback = callback;
        }

        private void notifyChoice(int position, View view) {
            callback.onItemSelected(position);
        }

        @Override
        public CharSequence getItem(int position) {
            // Returns the bookmark text rather than the row's title.
            return subtitles[position];
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View row, ViewGroup parent) {
            // Recycled rows are reused. The click listener is reattached on each bind, so it
            // always carries the current position.
            if (row == null) {
                row = LayoutInflater.from(context).inflate(LayoutIds.itemLayout, parent, false);
            }
            TextView titleView = row.findViewById(ViewIds.titleTextId);
            titleView.setText(titles[position]);

            // The subtitle area collapses when the bookmark text is empty.
            row.findViewById(ViewIds.subtitleContainerId).setVisibility(subtitles[position].length() == 0 ? View.GONE : View.VISIBLE);
            ((TextView) row.findViewById(ViewIds.subtitleTextId)).setText(subtitles[position]);

            row.setOnClickListener(view -> notifyChoice(position, view));
            return row;
        }
    }
}
