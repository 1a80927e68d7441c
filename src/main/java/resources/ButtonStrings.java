package resources;

import app.zalnemex.R;

/**
 * Texts of the local file chooser's action button (R.string).
 */
public final class ButtonStrings {
	public static int chooseFolder = R.string.lfc_choose_folder;
	public static int chooseFiles = R.string.lfc_choose_files;
}
