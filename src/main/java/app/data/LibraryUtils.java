/*
 * Exposes one static method that takes a listener together with done and total counts.
 */
package app.data;

import org.zenvovel.library.LibraryEventSource;

public abstract class LibraryUtils {
    public static void notifyProgress(LibraryEventSource.Listener listener, int done, int total) {
    }
}
