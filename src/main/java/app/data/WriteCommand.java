/*
 * Sixteen bare enum constants with no fields or methods; reordering shifts ordinal() and renaming
 * changes name().
 */
package app.data;

public enum WriteCommand {
    set_status,
    add_book_to_recently_opened,
    save_bookmark,
    store_position,
    store_position_with_data,
    merge_synced_position,
    enrich_position,
    enrich_bookmark_position,
    mark_as_opened,
    set_option_for_book,
    resolve_conflict,
    mark_hyperlink_as_visited,
    save_highlighting_style,
    set_default_highlighting_style_id,
    save_book_annotation,
    rescan
}
