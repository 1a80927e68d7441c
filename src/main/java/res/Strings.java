/*
 * Names the string resource ids of the library screens, for book downloads and for adding, editing
 * and deleting catalogues.
 */
package res;

import app.zalnemex.R;

/**
 * String resource ids of the library screens.
 */
public final class Strings {
	/** Generic text shown when a download fails without a description. */
	public static int downloadError = R.string.download_error;
	/** Message of the missing-book screen; takes the book title. */
	public static int missingBookMessage = R.string.missing_book_message;
	/**
	 * Outcome messages of a book download.
	 */
	public static int bookDownloaded = R.string.book_downloaded;
	public static int downloadFailed = R.string.download_failed;
	/**
	 * Catalogue errors, one per case: invalid address, already present, load failed, certificate
	 * problem, unknown.
	 */
	public static int errorInvalidAddress = R.string.catalogue_error_invalid_address;
	public static int errorAlreadyExists = R.string.catalogue_error_already_exists;
	public static int errorLoadFailed = R.string.catalogue_error_load_failed;
	public static int errorCertificate = R.string.catalogue_error_certificate;
	public static int errorUnknown = R.string.catalogue_error_unknown;
	public static int noCataloguesFound = R.string.catalogues_none_found;
	/**
	 * Catalogue button labels while checking, and for adding or saving.
	 */
	public static int buttonChecking = R.string.catalogue_button_checking;
	public static int buttonAdd = R.string.catalogue_button_add;
	public static int buttonSave = R.string.catalogue_button_save;
	/**
	 * Hints of the catalogue address and title fields.
	 */
	public static int catalogueUrlHint = R.string.catalogue_url_hint;
	public static int catalogueTitleHint = R.string.catalogue_title_hint;
	/**
	 * Titles of the add, edit and delete catalogue actions, with a summary and the delete message.
	 */
	public static int addCatalogue = R.string.catalogue_add;
	public static int editCatalogue = R.string.catalogue_edit;
	public static int addCatalogueSummary = R.string.catalogue_add_summary;
	public static int deleteCatalogue = R.string.catalogue_delete;
	public static int deleteCatalogueMessage = R.string.catalogue_delete_message;
	/**
	 * Shown while catalogues load.
	 */
	public static int cataloguesLoading = R.string.catalogues_loading;
}
