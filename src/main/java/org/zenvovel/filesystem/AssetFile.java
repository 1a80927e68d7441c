/*
 * Exposes the app's bundled Android assets as UriFile objects with the "asset" scheme. Each object
 * is keyed by a slash-separated path, and the empty path is the asset root. Objects are made
 * through obtain, which caches them by path, or through child, which appends a name to a parent's
 * path. Building an object also builds its whole parent chain. Status is probed once per instance
 * through the AssetManager and then kept, and a known size is kept the same way.
 */
package org.zenvovel.filesystem;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.util.Collections;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class AssetFile extends UriFile {
	/**
	 * Shared across threads and keyed by path. Entries are only added, never removed, so a cached
	 * AssetFile and its stored status and size last for the rest of the process.
	 */
	private static Map assetCache = Collections.synchronizedMap(new HashMap());
	/**
	 * Stays UNKNOWN until checkStatus first tries to open the asset. OK means the asset opened as
	 * a stream, which both exists and isDirectory rely on.
	 */
	private AssetStatus status;
	private final AssetFile parent;
	private long size;
	private final String path;

	private enum AssetStatus {
		UNKNOWN,
		NULL,
		OK,
		EXCEPTION
	}

	AssetFile(Context context, String nullablePath) {
		// For "a/b" the parent built here is the asset "a". The parent of "a" is the root "",
		// which has no parent. A null or empty path gets no parent.
		this(context.getApplicationContext(), parentFor(context, nullablePath), nullablePath);
	}

	private AssetFile(Context context, AssetFile assetFile, String str) {
		super(context, new Uri.Builder().scheme("asset").path(str).build());
		status = AssetStatus.UNKNOWN;
		size = -1;
		this.parent = assetFile;
		// A null path is stored as "", so the string operations elsewhere need no null checks.
		this.path = str == null ? "" : str;
		init();
	}

	static AssetFile obtain(Context context, String str) {
		AssetFile assetFile = (AssetFile) assetCache.get(str);
		if (assetFile == null) {
			assetFile = new AssetFile(context, str);
			assetCache.put(str, assetFile);
		}
		return assetFile;
	}

	private static AssetFile parentFor(Context context, String str) {
		if (str == null || str.length() == 0) {
			return null;
		}
		// Takes everything before the last slash, or the root "" when the path has no slash.
		// Because this goes through the public constructor, it recurses until it reaches the root.
		return new AssetFile(context, str.lastIndexOf('/') >= 0 ? str.substring(0, str.lastIndexOf('/')) : "");
	}

	static AssetFile child(AssetFile assetFile, String str) {
		return new AssetFile(assetFile, str);
	}

	/**
	 * Uses the descriptor length when openFd succeeds. If openFd fails or returns null, the size
	 * is counted by reading the stream instead.
	 */
	private long sizeFromDescriptor() {
		try {
			AssetFileDescriptor openFd = applicationContext.getAssets().openFd(path);
			if (openFd == null) {
				return sizeByScanning();
			}
			long ret = openFd.getLength();
			openFd.close();
			return ret;
		} catch (IOException e) {
			return sizeByScanning();
		}
	}

	private long sizeByScanning() {
		try {
			InputStream openInputStream = openInputStream();
			if (openInputStream == null) {
				return 0;
			}
			try {
				long ret = 0;
				while (true) {
					// Skips in 1 MiB steps and stops at the first short skip. For example, a 2.5
					// MiB asset gives 1 + 1 + 0.5 = 2.5 MiB. An IOException gives 0.
					long skip = openInputStream.skip(1048576);
					ret += skip;
					if (skip < 1048576) {
						return ret;
					}
				}
			} finally {
				try {
					openInputStream.close();
				} catch (IOException ignored) {
				}
			}
		} catch (IOException e) {
			return 0;
		}
	}

	private AssetFile(AssetFile parent, String child) {
		// Joins with a slash except under the root, so the child "x" of "" becomes "x", not "/x".
		this(parent.applicationContext, parent, parent.path.length() != 0 ? parent.path + "/" + child : child);
	}

	private AssetStatus checkStatus() {
		if (status == AssetStatus.UNKNOWN) {
			try {
				InputStream open = applicationContext.getAssets().open(path);
				if (open == null) {
					status = AssetStatus.NULL;
				} else {
					open.close();
					status = AssetStatus.OK;
				}
			} catch (IOException e) {
				status = AssetStatus.EXCEPTION;
			}
		}
		return status;
	}

	public RegularFile containingRegularFile() {
		return null;
	}

	public UriFile containingFolder() {
		return parent;
	}

	/**
	 * Each listed name becomes a new child with this object as its parent. A failed listing and an
	 * empty listing both return the immutable empty list.
	 */
	protected List directoryEntries() {
		try {
			String[] list = applicationContext.getAssets().list(path);
			if (list != null && list.length != 0) {
				ArrayList arrayList = new ArrayList(list.length);
				for (String child : list) {
					arrayList.add(new AssetFile(this, child));
				}
				return arrayList;
			}
			return Collections.EMPTY_LIST;
		} catch (IOException unused) {
			return Collections.EMPTY_LIST;
		}
	}

	public boolean exists() {
		if (checkStatus() == AssetStatus.OK) {
			return true;
		}
		// The root always exists. Any other path that cannot be opened exists only if the
		// AssetManager lists entries under it.
		if ("".equals(path)) {
			return true;
		}
		try {
			String[] list = applicationContext.getAssets().list(path);
			if (list != null && list.length != 0) {
				return true;
			}
			return false;
		} catch (IOException unused) {
			return false;
		}
	}

	public String getEntryPath() {
		return path;
	}

	public UriFile getParent() {
		return parent;
	}

	public String getShortName() {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public boolean isDirectory() {
		// Anything that did not open as a stream counts as a directory, including a missing path,
		// so callers need exists as well.
		return checkStatus() != AssetStatus.OK;
	}

	public InputStream openInputStream() throws IOException {
		return applicationContext.getAssets().open(this.path);
	}

	public long lastModified() {
		return 0;
	}

	public long size() {
		// -1 marks a size not yet computed. If the descriptor itself reports -1, the size is
		// computed again on the next call.
		if (size == -1) {
			size = sizeFromDescriptor();
		}
		return size;
	}
}
