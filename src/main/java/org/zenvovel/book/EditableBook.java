/*
 * Mutable book record used when creating or updating library entries. Built from stored fields, it
 * starts with no pending changes; built by reading a file through a format plugin, it starts with
 * a pending-change mask set. Tag names load lazily from BookDatabase on first use. saveAt either
 * inserts a new book (id -1) or writes an update only when the change mask is non-zero, clearing
 * it afterwards.
 */
package org.zenvovel.book;

import android.net.Uri;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import app.util.Range;

import org.zenvovel.filesystem.UriFile;
import org.zenvovel.format.BookFormatException;
import org.zenvovel.format.FormatPlugin;

public final class EditableBook extends AbstractBook {
	/**
	 * Sorted, duplicate-free tag names; null until the first call that needs them.
	 */
	private Set tagNames;

	EditableBook(long id, String title, String language, String encoding) {
		super(id, title, language, encoding);
	}

	private void ensureTagsLoaded(BookDatabase database) {
		if (tagNames == null) {
			tagNames = new TreeSet<>();
			// An id of -1 means the book has no database row yet, so there is nothing to load.
			if (myId != -1L) {
				tagNames.addAll(database.loadTags(myId));
			}
		}
	}

	void addUri(Uri uri) {
		// Null and already-present URIs are ignored, so repeated adds keep one entry.
		if ((uri != null) &&
		    !_uris.contains(uri)) {
			_uris.add(uri);
		}
	}

	boolean hasTag(BookDatabase database, String tagName) {
		ensureTagsLoaded(database);
		return tagNames.contains(tagName);
	}

	void addTag(BookDatabase database, String tagName) {
		ensureTagsLoaded(database);
		// Adding an existing tag does nothing. A new tag on an unsaved book stays in memory only.
		if (!tagNames.contains(tagName)) {
			tagNames.add(tagName);
			if (myId != -1L) {
				database.insertTag(myId, tagName);
			}
		}
	}

	int save(BookDatabase database) {
		return saveAt(database, System.currentTimeMillis());
	}

	int saveAt(BookDatabase database, long ts) {
		if (myId == -1L) {
			// A new book returns 2047 when saveNewBook returns non-null. When it returns null, the
			// method returns 0 and leaves the mask intact, so a later save can try again.
			if (database.saveNewBook(this, ts) != null) {
				resetChangedInfo();
				return 2047;
			}
			return 0;
		}
		// Returns the mask as it was before the reset, for example 0 when nothing changed and no
		// update is issued.
		final int changed = changedInfo();
		if (changed != 0) {
			database.updateBook(this);
			resetChangedInfo();
		}
		return changed;
	}

	void setUris(List uris) {
		// Clear and refill happen under the list's lock, so no thread synchronizing on it sees a
		// half-filled list.
		synchronized (_uris) {
			_uris.clear();
			_uris.addAll(uris);
		}
	}

	public int mergeChanges(EditableBook source) {
		// Merges only the fields flagged in the source's change mask; forceMerge instead passes a
		// fixed mask and true.
		return updateFrom(source, source.myChangedInfo, false);
	}

	void forceMerge(EditableBook source) {
		updateFrom(source, 126, true);
	}

	public Set copyTags(BookDatabase database) {
		ensureTagsLoaded(database);
		// Returns a copy, so changes to it do not touch the cached names.
		return new TreeSet<>(tagNames);
	}

	public EditableBook(long id, String title, String language, String encoding, List authors, List hashes, List uris, List tags, List labels, List series, Range progressRangeNumbers) {
		this(id, title, language, encoding, authors, hashes, uris, tags, labels, series, progressRangeNumbers, Collections.EMPTY_LIST);
	}

	public EditableBook(long bookId, String title, String language, String encoding, List authors, List hashes, List uris, List tags, List labels, List series, Range progressRangeNumbers, Collection fileEncryptionInfos) {
		super(bookId, title, language, encoding);
		myAuthors = authors;
		if (hashes != null) {
			_hashes.addAll(hashes);
		}
		if (uris != null) {
			_uris.addAll(uris);
		}
		myTags = tags;
		myLabels = labels;
		if (series != null) {
			_series.addAll(series);
		}
		myProgress = progressRangeNumbers;
		if (fileEncryptionInfos != null) {
			_lcpIdentities.addAll(fileEncryptionInfos);
		}
		// Fields taken from storage count as saved, so a later save writes nothing until something
		// changes.
		myChangedInfo = 0;
	}

	EditableBook(UriFile bookFile, String originalExtension, FormatPlugin plugin) throws BookFormatException {
		super(-1L, null, null, null);
		// The plugin chooses the actual file to read. If it returns none, construction fails with
		// IllegalArgumentException.
		final UriFile realFile = plugin.realBookFile(bookFile, originalExtension);
		if (realFile == null) {
			throw new IllegalArgumentException("Creating book with no file");
		}
		_uris.add(realFile.uri);
		BookInfoReader.read(this, realFile, plugin);
		// A hash is computed from the file's bytes only when the info reader supplied none.
		if (hashes().isEmpty()) {
			addHash(BookHasher.computeHash(realFile));
		}
		myChangedInfo = 1663;
	}
}
