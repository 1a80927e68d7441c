/*
 * Keeps listeners through weak references and delivers book, build-status and build-progress
 * notifications to those still reachable. All access to the list locks on the list itself. Each
 * fire method copies the list under that lock and calls listeners outside it, so a callback may
 * add or remove listeners without disturbing the iteration. Subclasses raise events through the
 * protected fire methods, and callers register through addListener and removeListener.
 */
package org.zenvovel.library;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.zenvovel.book.BookEvent;

public abstract class LibraryEventSource {
    /**
     * Listeners are held weakly, so registering does not keep them alive. Entries whose referent
     * was collected stay in the list and are skipped.
     */
    private final List<WeakReference<Listener>> listeners =
            Collections.synchronizedList(new LinkedList<WeakReference<Listener>>());

    /**
     * Matches by identity rather than equals, so two equal but distinct listeners can both be
     * registered.
     */
    private WeakReference<Listener> findListenerRef(Listener listener) {
        synchronized (listeners) {
            for (WeakReference<Listener> weakRef : listeners) {
                if (weakRef.get() == listener) {
                    return weakRef;
                }
            }
            return null;
        }
    }

    public void addListener(Listener listener) {
        synchronized (listeners) {
            // Adding the same listener twice leaves a single entry.
            if (findListenerRef(listener) == null) {
                listeners.add(new WeakReference<>(listener));
            }
        }
    }

    protected void fireBookEvent(BookEvent bookEvent) {
        ArrayList listenersCopy;
        // Because delivery iterates a copy, a listener removed while an event is being delivered
        // may still receive that event.
        synchronized (listeners) {
            //noinspection all
            listenersCopy = new ArrayList(listeners);
        }
        for (Object weakRef : listenersCopy) {
            Listener listener = (Listener)((WeakReference)weakRef).get();
            if (listener != null) {
                listener.onBookEvent(bookEvent);
            }
        }
    }

    protected void fireBuildEvent(BuildStatus buildStatus) {
        ArrayList listenersCopy;
        synchronized (listeners) {
            //noinspection all
            listenersCopy = new ArrayList(listeners);
        }
        for (Object weakRef : listenersCopy) {
            Listener listener = (Listener)((WeakReference)weakRef).get();
            if (listener != null) {
                listener.onBuildEvent(buildStatus);
            }
        }
    }

    protected void fireBuildProgress(int processed, int total) {
        ArrayList listenersCopy;
        synchronized (listeners) {
            //noinspection all
            listenersCopy = new ArrayList(listeners);
        }
        for (Object weakRef : listenersCopy) {
            Listener listener = (Listener)((WeakReference)weakRef).get();
            if (listener != null) {
                listener.onBuildProgress(processed, total);
            }
        }
    }

    /**
     * True only if at least one registered listener has not been collected.
     */
    protected boolean hasListeners() {
        synchronized (listeners) {
            for (WeakReference<Listener> weakRef : listeners) {
                if (weakRef.get() != null) {
                    return true;
                }
            }
            return false;
        }
    }

    public void removeListener(Listener listener) {
        synchronized (listeners) {
            WeakReference<Listener> listenerRef = findListenerRef(listener);
            if (listenerRef != null) {
                listeners.remove(listenerRef);
            }
        }
    }

    // nested classes
    public enum BookAction {
        CreateNewBook,
        LinkExistingBook,
        LinkExistingAndUpdateMetainfo,
        RemoveFileFromLibrary
    }

    public enum BuildStatus {
        NotStarted(true),
        Started(false),
        Succeeded(true),
        Failed(true);

        /**
         * Only Started is incomplete; NotStarted, Succeeded and Failed all count as complete.
         */
        public final boolean complete;

        @SuppressWarnings("SameParameterValue")
        BuildStatus(boolean complete) {
            this.complete = complete;
        }
    }

    public interface Listener {
        void onBookEvent(BookEvent bookEvent);

        void onBuildEvent(BuildStatus buildStatus);

        void onBuildProgress(int processed, int total);
    }
}
