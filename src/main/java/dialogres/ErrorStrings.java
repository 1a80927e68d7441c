/*
 * Every field is static but not final, so any caller can reassign an id at run time. The codes
 * fall into three numbered groups with gaps between them, followed by a generic fallback and a
 * dialog title.
 */
package dialogres;

import app.zalnemex.R;

/**
 * String resource ids of the book-opening error texts, one per BookOpeningError code.
 */
public final class ErrorStrings {
	/**
	 * Codes 1 to 8 cover writing, file, archive, format, metadata and content failures.
	 */
	public static int errorCode1 = R.string.error_writing_data;
	public static int errorCode2 = R.string.error_no_linked_files_for_book;
	public static int errorCode3 = R.string.error_no_fb2_entry_in_archive;
	public static int errorCode4 = R.string.error_file_not_readable;
	public static int errorCode5 = R.string.error_no_books_in_archive;
	public static int errorCode6 = R.string.error_unsupported_mime;
	public static int errorCode7 = R.string.error_metainfo_reading;
	public static int errorCode8 = R.string.error_content_reading;
	/**
	 * Codes 101 to 110 are the error_lcp texts about licence, encryption profile, certificate and
	 * publication checks.
	 */
	public static int errorCode101 = R.string.error_lcp_license_out_of_date;
	public static int errorCode102 = R.string.error_lcp_unsupported_encryption_profile;
	public static int errorCode103 = R.string.error_lcp_invalid_content_provider_certificate;
	public static int errorCode104 = R.string.error_lcp_invalid_license_signature;
	public static int errorCode105 = R.string.error_lcp_invalid_license;
	public static int errorCode106 = R.string.error_lcp_downloaded_file_is_not_a_book;
	public static int errorCode107 = R.string.error_lcp_no_publication_link_in_license;
	public static int errorCode108 = R.string.error_lcp_publication_is_not_epub;
	public static int errorCode109 = R.string.error_lcp_invalid_license_certificate_signature;
	public static int errorCode110 = R.string.error_lcp_content_provider_certificate_expired;
	/**
	 * Codes 120 to 126 follow a gap after 110 and name licence statuses, from active through not
	 * verified.
	 */
	public static int errorCode120 = R.string.error_lcp_status_active;
	public static int errorCode121 = R.string.error_lcp_status_ready;
	public static int errorCode122 = R.string.error_lcp_status_cancelled;
	public static int errorCode123 = R.string.error_lcp_status_expired;
	public static int errorCode124 = R.string.error_lcp_status_returned;
	public static int errorCode125 = R.string.error_lcp_status_revoked;
	public static int errorCode126 = R.string.error_lcp_status_not_verified;
	/**
	 * Texts for an error with no code of its own, and the title the error dialog shows.
	 */
	public static int genericError = R.string.error_generic;
	public static int errorTitle = R.string.error_title;
}
