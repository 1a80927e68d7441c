package app.update;

import org.zenvovel.filesystem.RegularFile;

/**
 * Destination for saved APKs. publicFolder marks the shared Downloads directory, where cleanup
 * touches only ZalneMex-*.apk files.
 */
final class UpdateFolder {
	final RegularFile folder;
	final String folderName;
	final boolean publicFolder;

	UpdateFolder(RegularFile folder, String folderName, boolean publicFolder) {
		this.folder = folder;
		this.folderName = folderName;
		this.publicFolder = publicFolder;
	}
}
