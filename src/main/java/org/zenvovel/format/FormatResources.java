/*
 * Holds integer Android resource identifiers for string resources, grouped in the nested string
 * class: error messages that the format code fills in with a file or book name, and display names
 * of book formats.
 */
package org.zenvovel.format;

public final class FormatResources {
	private FormatResources() {
	}

	public static final class string {
		private string() {
		}

		/**
		 * The error entries go to Resources.getString with a display name or book title as the
		 * format argument, as PluginCollection does.
		 */
		public static int fbreader_error_archive_not_supported = 2131886523;
		public static int fbreader_error_cannot_read_file = 2131886524;
		public static int fbreader_error_cannot_read_metainfo = 2131886525;
		public static int fbreader_error_data_transfer = 2131886526;
		public static int fbreader_error_empty_file = 2131886527;

		public static int fbreader_error_no_file_for_book = 2131886529;
		public static int fbreader_error_no_plugin_for_file = 2131886530;

		public static int fbreader_format_cbz = 2131886542;
		public static int fbreader_format_djvu = 2131886543;

		public static int fbreader_format_epub = 2131886544;
		public static int fbreader_format_fb2 = 2131886545;
		public static int fbreader_format_html = 2131886546;
		public static int fbreader_format_lcpl = 2131886547;
		public static int fbreader_format_mobi = 2131886548;

		public static int fbreader_format_msdoc = 2131886549;
		public static int fbreader_format_others = 2131886550;
		public static int fbreader_format_pdf = 2131886551;
		public static int fbreader_format_rtf = 2131886552;
		public static int fbreader_format_txt = 2131886553;
	}
}
