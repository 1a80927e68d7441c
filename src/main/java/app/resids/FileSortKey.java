package app.resids;

import java.io.File;
import java.util.function.Function;

/**
 * Sort key of a file-chooser entry that puts folders before files: false for a folder, true for
 * anything else.
 */
public final class FileSortKey implements Function<File, Boolean> {
    @Override
    public Boolean apply(File file) {
        return !file.isDirectory();
    }
}
