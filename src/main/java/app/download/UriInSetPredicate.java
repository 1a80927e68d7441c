/*
 * Predicate that is true when a file's URI is in the stored set, checked through
 * BookFiles.containsUri; getBookFiles passes it to removeIf to drop archive containers.
 */
package app.download;

import java.util.Set;
import java.util.function.Predicate;

import org.zenvovel.filesystem.UriFile;

public final class UriInSetPredicate implements Predicate<UriFile> {
    public final Set uris;

    public UriInSetPredicate(Set uris) {
        this.uris = uris;
    }

    @Override
    public final boolean test(UriFile file) {
        return BookFiles.containsUri(this.uris, file);
    }
}
