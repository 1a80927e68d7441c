/*
 * Nine bare enum constants; the shown code gives them no fields or behaviour.
 */
package app.data;

public enum InvalidationTarget {
    book,
    local_uris,
    local_book_files,
    book_from_recently_opened,
    booklabel_by_uuid,
    bookmark,
    clear_scan_failure_list,
    purge_booklabels,
    purge_bookmarks
}
