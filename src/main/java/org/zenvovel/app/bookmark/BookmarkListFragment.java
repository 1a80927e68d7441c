/*
 * Shows the highlighting styles for the bookmark held by the host EditBookmarkActivity and keeps
 * that list current through library events. onAttach builds the style adapter and closes the
 * activity when no styles are visible. Otherwise it installs the adapter and registers for library
 * events, and onDetach unregisters. Row clicks are handed to the adapter, and a style-change event
 * makes it reload.
 */
package org.zenvovel.app.bookmark;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import app.data.LibraryUtils;

import org.zenvovel.book.BookEvent;
import org.zenvovel.book.Bookmark;
import org.zenvovel.library.LibraryClient;
import org.zenvovel.library.LibraryEventSource;

/**
 * Fragment hosting the bookmark style list for an EditBookmarkActivity.
 */
public final class BookmarkListFragment extends ListFragment implements LibraryEventSource.Listener {

    /**
     * Casts the host, so this fragment must be attached to an EditBookmarkActivity; the adapter
     * calls this for every row it draws and every click.
     */
    Bookmark getBookmark() {
        return ((EditBookmarkActivity) getActivity()).bookmark;
    }

    public BookmarkStyleAdapter getAdapter() {
        return (BookmarkStyleAdapter) super.getListAdapter();
    }

    @Override
    public void onListItemClick(ListView listView, View view, int pos, long id) {
        getAdapter().onItemClick(listView, view, pos, id);
    }

    @Override
    public void onBuildEvent(LibraryEventSource.BuildStatus status) {
    }

    @Override
    public void onBookEvent(BookEvent event) {
        if (event.type == BookEvent.Type.BookmarkStyleChanged) {
            getAdapter().reload();
        }
    }

    @Override
    public void onBuildProgress(int current, int total) {
        LibraryUtils.notifyProgress(this, current, total);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        final BookmarkStyleAdapter adapter = new BookmarkStyleAdapter(this);
        // With no non-deleted styles there is nothing to pick, so the activity finishes and the
        // listener is never registered.
        if (adapter.getCount() == 0) {
            activity.finish();
            return;
        }
        setListAdapter(adapter);
        LibraryClient.getInstance(activity).addListener(this);
    }

    @Override
    public void onDetach() {
        LibraryClient.getInstance(getContext()).removeListener(this);
        super.onDetach();
    }
}
