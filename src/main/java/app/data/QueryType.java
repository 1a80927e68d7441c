/*
 * Bare enum constants, split by blank lines into groups, with no fields or methods of their own.
 * Reordering them shifts ordinal() values and renaming them changes name() strings, which matters
 * anywhere those are stored or compared.
 */
package app.data;

public enum QueryType {
    books_count,
    bookmarks_count,
    status,

    mime_for_file,
    mime_for_uri,

    metainfo_rescan_required,
    has_books_for_query,
    list_books_for_query,
    list_titles_for_query,
    list_first_title_letters,
    book_by_file,
    book_by_id,
    book_by_hash,
    book_by_uri,
    save_book,

    book_recently_opened_by_index,

    list_books_recently_added,
    list_books_recently_opened,
    list_visible_books_recently_added,
    list_visible_books_recently_opened,

    list_authors,
    list_visible_authors,
    has_series,
    has_visible_series,
    list_series,
    list_visible_series,

    list_tags,
    list_labels,

    save_bookmark_and_return,
    list_bookmarks_for_query,

    list_bookmarks_with_positions,
    list_deleted_bookmark_uids,

    stored_position,
    stored_position_with_data,

    latest_open_timestamp,

    can_remove_book,
    option_for_book,
    description,
    list_deleted_booklabel_uuids,

    scan_failures,
    is_hyperlink_visited,
    highlighting_style_by_id,
    list_highlighting_styles,
    default_highlighting_style_id,
    add_book_uri,
    add_cloud_uri,
    remove_cloud_uris,
    cloud_uris,
    has_cloud_uri,

    add_book_cover_uri,
    remove_book_cover_uris,
    book_cover_uris,

    list_books_by_hashes,
    list_non_cloud_books,
    list_unknown_cloud_hashes,
    /**
     * Java permits the trailing comma after the last constant; it adds no constant.
     */
    sync_cloud_book,
}
