/*
 * Immutable record of why a book failed to open. It holds a numeric code from Code, optional extra
 * text and, for network failures, the ErrorResponse. BookOpeningErrorJson converts it to and from
 * JSON. LcpPDFPlugin builds one from a native error code to get the display text.
 */
package org.zenvovel.format;

import androidx.annotation.Keep;

import org.zenvovel.nativelib.network.ErrorResponse;

@Keep
public final class BookOpeningError {
	public final int code;
	public final String extra;
	public final ErrorResponse networkError;

	public BookOpeningError(int i, String str) {
		this(i, str, null);
	}

	public BookOpeningError(int code, String extra, ErrorResponse networkError) {
		this.code = code;
		this.extra = extra;
		this.networkError = networkError;
	}

	public BookOpeningError(ErrorResponse response) {
		// A network failure uses code -1 (other) and takes the response message as its extra text.
		this(-1, response.message, response);
	}

	/**
	 * Values 1 to 8 cover general file and format failures, 101 to 110 cover LCP license and
	 * certificate failures, and 120 to 126 cover LCP license statuses. -1 and -2 are the generic
	 * cases.
	 */
	public interface Code {
		final static int content_reading = 8;
		final static int file_not_readable = 4;
		final static int lcp_content_provider_certificate_expired = 110;
		final static int lcp_downloaded_file_is_not_a_book = 106;
		final static int lcp_invalid_content_provider_certificate = 103;
		final static int lcp_invalid_license = 105;
		final static int lcp_invalid_license_certificate_signature = 109;
		final static int lcp_invalid_license_signature = 104;
		final static int lcp_license_out_of_date = 101;
		final static int lcp_no_publication_link_in_license = 107;
		final static int lcp_publication_is_not_epub = 108;
		final static int lcp_status_active = 120;
		final static int lcp_status_cancelled = 122;
		final static int lcp_status_expired = 123;
		final static int lcp_status_not_verified = 126;
		final static int lcp_status_ready = 121;
		final static int lcp_status_returned = 124;
		final static int lcp_status_revoked = 125;
		final static int lcp_unsupported_encryption_profile = 102;
		final static int metainfo_reading = 7;
		final static int no_books_in_archive = 5;
		final static int no_fb2_entry_in_archive = 3;
		final static int no_linked_files_for_book = 2;
		final static int no_message = -2;
		final static int other = -1;
		final static int unsupported_mime = 6;
		final static int writing_data = 1;
	}
}
