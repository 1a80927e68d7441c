package app.resids;

import java.io.File;
import java.util.function.Function;

/**
 * Second sort key of a file-chooser entry: its name, which the chooser compares ignoring case.
 */
public final class FileTypeComparator implements Function<File, String> {
    @Override
    public String apply(File file) {
        return file.getName();
    }
}
