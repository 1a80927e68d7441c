/*
 * Groups R.string ids for the speech substitutions file name, the sync sign-in status and the text
 * thickness preference. The class is abstract and holds only static fields.
 */
package resources;

import app.zalnemex.R;

/**
 * Strings of the read-aloud settings.
 */
public abstract class NookScreen {
	public static int substitutionsFileName = R.string.tts_substitutions_file_name;
	public static int syncNotSignedIn = R.string.sync_not_signed_in;
	public static int syncSignedInAs = R.string.sync_signed_in_as;
	public static int thicknessDefault = R.string.thickness_default;
	public static int thicknessValue = R.string.thickness_value;
	public static int thicknessPreview = R.string.thickness_preview;
}
