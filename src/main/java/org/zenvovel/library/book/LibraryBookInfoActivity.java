/*
 * Book info screen whose isExternalSupported check always returns true.
 */
package org.zenvovel.library.book;

public final class LibraryBookInfoActivity extends BookInfoActivity {
    @Override
    protected boolean isExternalSupported() {
        return true;
    }
}
