/*
 * Implements the file operations over a java.io.File, exposing it through a file URI built by
 * Uri.fromFile. Listing, child creation, folder creation and renaming each wrap their resulting
 * File in a new LocalFile rather than reusing instances. Failures come back as null, false or the
 * unchanged instance, while the stream and descriptor openers throw instead.
 */
package org.zenvovel.filesystem;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class LocalFile extends RegularFile {
	final File file;

	LocalFile(Context applicationContext, String path) {
		this(applicationContext, new File(path));
	}

	LocalFile(Context applicationContext, File file) {
		super(applicationContext, Uri.fromFile(file));
		this.file = file;
		init();
	}

	@Override
	public org.zenvovel.filesystem.UriFile containingFolder() {
		File parent = file.getParentFile();
		if (parent != null) {
			return new LocalFile(applicationContext, parent);
		}
		return null;
	}

	@Override
	protected List<org.zenvovel.filesystem.RegularFile> directoryEntries() {
		// listFiles returns null when the path is not a readable directory; that case and an empty
		// folder both yield an empty list.
		File[] files = file.listFiles();
		if (files == null || files.length == 0) {
			return Collections.emptyList();
		}
		List<org.zenvovel.filesystem.RegularFile> result = new ArrayList<>(files.length);
		for (File f : files) {
			if (!f.getName().startsWith(".")) {  // exclude hidden files
				result.add(new LocalFile(applicationContext, f));
			}
		}
		return result;
	}

	@Override
	public LocalFile resolveChild(String name) {
		// Existing files are never overwritten: when the name is taken, numbered variants are
		// tried before the extension, e.g. "book.epub", then "book_1.epub" up to "book_1023.epub".
		// A name without a dot gets the suffix at its end, and null is returned once all 1024
		// names fail.
		LocalFile result = createChild(name);
		if (result != null) {
			return result;
		}
		final int ind = name.lastIndexOf(".");
		final String base = ind == -1 ? name : name.substring(0, ind);
		final String ext = ind == -1 ? "" : name.substring(ind);
		for (int i = 1; i < 1024; ++i) {
			result = createChild(base + "_" + i + ext);
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	private LocalFile createChild(String name) {
		final File child = new File(file, name);
		try {
			// createNewFile returns false when the file already exists; that becomes null, so
			// resolveChild tries the next name. Exceptions also yield null.
			return child.createNewFile() ? new LocalFile(applicationContext, child) : null;
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public LocalFile resolveFolder(String name) {
		final File dir = new File(file, name);
		// The result of mkdirs is ignored; checking afterwards also accepts a folder that already
		// existed.
		dir.mkdirs();
		return dir.exists() && dir.isDirectory()
			? new LocalFile(applicationContext, dir)
			: null;
	}

	@Override
	public UriFile getParent() {
		// A directory gets no parent here; for a file, the parent path is wrapped in a new
		// instance.
		return isDirectory() ? null : new LocalFile(applicationContext, file.getParent());
	}

	@Override
	public boolean isDirectory() {
		return file.isDirectory();
	}

	@Override
	public boolean delete() {
		return file.delete();
	}

	@Override
	public RegularFile resolveAbsolute(String name) {
		try {
			// Renames within the same parent folder; on failure this instance is returned
			// unchanged.
			final File newFile = new File(file.getParent(), name);
			if (file.renameTo(newFile)) {
				return new LocalFile(applicationContext, newFile);
			}
		} catch (Exception e) {
		}
		return this;
	}

	@Override
	public FileInputStream openInputStream() throws FileNotFoundException {
		return new FileInputStream(file);
	}

	@Override
	public OutputStream openOutputStream2() throws FileNotFoundException {
		return new FileOutputStream(file);
	}

	@Override
	public String getEntryPath() {
		return canonicalPath();
	}

	String canonicalPath() {
		try {
			return file.getCanonicalPath();
		} catch (Exception e) {
			return file.getPath();
		}
	}

	@Override
	public String getShortName() {
		return file.getName();
	}

	@Override
	public long size() {
		return file.length();
	}

	@Override
	public boolean isReadable() {
		return file.canRead();
	}

	@Override
	public long lastModified() {
		return file.lastModified();
	}

	@Override
	public boolean exists() {
		// A file that exists but cannot be read counts as missing.
		return file.exists() && file.canRead();
	}

	@Override
	public android.os.ParcelFileDescriptor openDescriptor() {
		try {
			// Opened read-only; a FileNotFoundException escapes unchecked through sneakyThrow.
			return android.os.ParcelFileDescriptor.open(file, android.os.ParcelFileDescriptor.MODE_READ_ONLY);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
