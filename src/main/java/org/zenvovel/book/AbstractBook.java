package org.zenvovel.book;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.util.Range;

import org.zenvovel.filesystem.UriFile;

/**
 * Common model of a library book: id, title, language, encoding, authors, tags, labels, series,
 * the hashes and URIs of its files, LCP identities and reading progress. An id of -1 means the
 * book has not been stored yet.
 *
 * Every change sets a flag in changedInfo(), so a store can tell what to write and a merge what to
 * take: URIS 1, TITLE 2, ENCODING 4, LANGUAGE 8, AUTHORS 16, TAGS 32, SERIES 64 (TITLE to SERIES,
 * 126, are the metainfo read from the file), PROGRESS 128, LABELS 256, HASHES 512,
 * LCP_IDENTITIES 1024.
 */
public abstract class AbstractBook {
	static final int URIS = 1;
	static final int TITLE = 2;
	static final int LANGUAGE = 4;
	static final int ENCODING = 8;
	static final int AUTHORS = 16;
	static final int TAGS = 32;
	static final int SERIES = 64;
	static final int PROGRESS = 128;
	static final int LABELS = 256;
	static final int HASHES = 512;
	static final int LCP_IDENTITIES = 1024;

	protected volatile long myId;
	private volatile String myTitle;
	private volatile String myLanguage;
	private volatile String myEncoding;
	protected volatile List myAuthors;
	protected volatile List myTags;
	protected volatile List myLabels;
	protected final List _series = Collections.synchronizedList(new ArrayList());
	protected final List _hashes = Collections.synchronizedList(new ArrayList());
	protected final List _uris = Collections.synchronizedList(new ArrayList());
	protected final List _lcpIdentities = Collections.synchronizedList(new ArrayList());
	protected volatile Range myProgress;
	protected volatile int myChangedInfo;

	protected AbstractBook(long id, String title, String language, String encoding) {
		myId = id;
		myTitle = title;
		myLanguage = language;
		myEncoding = encoding;
		myAuthors = new ArrayList();
		myTags = new ArrayList();
		myLabels = new ArrayList();
		myChangedInfo = 0;
	}

	public long getId() {
		return myId;
	}

	/** The same library entry (the lists find an event's copy of a book by it); a book not yet saved is only itself. */
	@Override
	public boolean equals(Object other) {
		return other == this || other instanceof AbstractBook && myId != -1 && ((AbstractBook) other).myId == myId;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(myId);
	}

	public String getTitle() {
		return myTitle;
	}

	/** The key the library sorts titles by: the title without case, as the title index orders it. */
	public String getSortKey() {
		return myTitle == null ? "" : myTitle.trim().toLowerCase(java.util.Locale.ROOT);
	}

	public boolean isTitleEmpty() {
		return myTitle == null || myTitle.trim().length() == 0;
	}

	public void setTitle(String title) {
		if (!equal(myTitle, title)) {
			myTitle = title;
			myChangedInfo |= TITLE;
		}
	}

	public String getLanguage() {
		return myLanguage;
	}

	public void setLanguage(String language) {
		if (!equal(myLanguage, language)) {
			myLanguage = language;
			myChangedInfo |= LANGUAGE;
		}
	}

	public String getEncoding() {
		return myEncoding;
	}

	public void setEncoding(String encoding) {
		if (!equal(myEncoding, encoding)) {
			myEncoding = encoding;
			myChangedInfo |= ENCODING;
		}
	}

	/**
	 * The first letter of the title in upper case, or "" for a book with no title.
	 */
	public String firstTitleLetter() {
		final String title = myTitle != null ? myTitle.trim() : "";
		if (title.length() == 0) {
			return "";
		}
		return title.substring(0, title.offsetByCodePoints(0, 1)).toUpperCase();
	}

	/**
	 * True when the lower-case pattern occurs in the title, an author's name, a series title or a
	 * tag, compared in lower case.
	 */
	public boolean matches(String pattern) {
		if (contains(myTitle, pattern)) {
			return true;
		}
		for (Author author : authors()) {
			if (contains(author.name, pattern)) {
				return true;
			}
		}
		for (SeriesEntry entry : series()) {
			if (contains(entry.series.getTitle(), pattern)) {
				return true;
			}
		}
		for (Tag tag : tags()) {
			if (contains(tag.name, pattern)) {
				return true;
			}
		}
		return false;
	}

	private static boolean contains(String text, String pattern) {
		return text != null && text.toLowerCase().contains(pattern);
	}

	public List<Author> authors() {
		final List authors = myAuthors;
		return authors != null ? Collections.unmodifiableList(new ArrayList<Author>(authors)) : Collections.<Author>emptyList();
	}

	/**
	 * Blank names are ignored; the sort key is made from the name.
	 */
	public void addAuthor(String name) {
		if (name == null || name.trim().length() == 0) {
			return;
		}
		addAuthor(new Author(name.trim(), Author.sortKeyOf(name)));
	}

	public synchronized void addAuthor(Author author) {
		if (author == null || author.name.length() == 0) {
			return;
		}
		if (myAuthors == null) {
			myAuthors = new ArrayList();
		}
		if (!myAuthors.contains(author)) {
			myAuthors.add(author);
			myChangedInfo |= AUTHORS;
		}
	}

	public synchronized void removeAllAuthors() {
		if (myAuthors != null && !myAuthors.isEmpty()) {
			myAuthors.clear();
			myChangedInfo |= AUTHORS;
		}
	}

	public List<Tag> tags() {
		final List tags = myTags;
		return tags != null ? Collections.unmodifiableList(new ArrayList<Tag>(tags)) : Collections.<Tag>emptyList();
	}

	/**
	 * A tag given by name; "/" separates the levels of a nested tag.
	 */
	public void addTag(String tagName) {
		if (tagName != null) {
			addTag(Tag.of(tagName.split("/")));
		}
	}

	public synchronized void addTag(Tag tag) {
		if (tag == null) {
			return;
		}
		if (myTags == null) {
			myTags = new ArrayList();
		}
		if (!myTags.contains(tag)) {
			myTags.add(tag);
			myChangedInfo |= TAGS;
		}
	}

	public synchronized void removeAllTags() {
		if (myTags != null && !myTags.isEmpty()) {
			myTags.clear();
			myChangedInfo |= TAGS;
		}
	}

	public List<BookLabel> labels() {
		final List labels = myLabels;
		return labels != null ? Collections.unmodifiableList(new ArrayList<BookLabel>(labels)) : Collections.<BookLabel>emptyList();
	}

	public boolean hasLabel(String name) {
		for (BookLabel label : labels()) {
			if (label.name.equals(name)) {
				return true;
			}
		}
		return false;
	}

	public synchronized void addLabel(BookLabel label) {
		if (myLabels == null) {
			myLabels = new ArrayList();
		}
		if (!myLabels.contains(label)) {
			myLabels.add(label);
			myChangedInfo |= LABELS;
		}
	}

	public synchronized void removeLabel(BookLabel label) {
		if (myLabels != null && myLabels.remove(label)) {
			myChangedInfo |= LABELS;
		}
	}

	/** Adds a label of this name with a fresh uuid (nothing changes if the book has it). */
	public void addNewLabel(String name) {
		addLabel(new BookLabel(java.util.UUID.randomUUID().toString(), name));
	}

	public void removeLabel(String name) {
		removeLabel(new BookLabel("", name));
	}

	public List<SeriesEntry> series() {
		synchronized (_series) {
			return Collections.unmodifiableList(new ArrayList<SeriesEntry>(_series));
		}
	}

	/**
	 * A blank series name is ignored; an index that is no number is stored as unknown.
	 */
	public void addSeriesInfo(String name, String index) {
		final SeriesEntry entry = SeriesEntry.create(name, index);
		if (entry == null) {
			return;
		}
		synchronized (_series) {
			if (!_series.contains(entry)) {
				_series.add(entry);
				myChangedInfo |= SERIES;
			}
		}
	}

	public void removeAllSeries() {
		synchronized (_series) {
			if (!_series.isEmpty()) {
				_series.clear();
				myChangedInfo |= SERIES;
			}
		}
	}

	public List<String> hashes() {
		synchronized (_hashes) {
			return Collections.unmodifiableList(new ArrayList<String>(_hashes));
		}
	}

	/**
	 * Null and known hashes are ignored.
	 */
	public void addHash(String hash) {
		if (hash == null) {
			return;
		}
		synchronized (_hashes) {
			if (!_hashes.contains(hash)) {
				_hashes.add(hash);
				myChangedInfo |= HASHES;
			}
		}
	}

	/**
	 * A copy: changing it does not change the book.
	 */
	public List<Uri> uris() {
		synchronized (_uris) {
			return new ArrayList<Uri>(_uris);
		}
	}

	public void removeUri(Uri uri) {
		if (_uris.remove(uri)) {
			myChangedInfo |= URIS;
		}
	}

	/**
	 * The book's files, one per URI that names a file.
	 */
	public List<UriFile> files(Context context) {
		final ArrayList<UriFile> files = new ArrayList<>();
		for (Uri uri : uris()) {
			final UriFile file = UriFile.createFileByUri(context, uri);
			if (file != null) {
				files.add(file);
			}
		}
		return files;
	}

	public List<LcpIdentity> lcpIdentities() {
		synchronized (_lcpIdentities) {
			return Collections.unmodifiableList(new ArrayList<LcpIdentity>(_lcpIdentities));
		}
	}

	public void addLcpIdentity(String provider, String key) {
		final LcpIdentity identity = new LcpIdentity(provider, key);
		synchronized (_lcpIdentities) {
			if (!_lcpIdentities.contains(identity)) {
				_lcpIdentities.add(identity);
				myChangedInfo |= LCP_IDENTITIES;
			}
		}
	}

	public Range getProgress() {
		return myProgress;
	}

	public void setProgress(Range progress) {
		if (!equal(myProgress, progress)) {
			myProgress = progress;
			myChangedInfo |= PROGRESS;
		}
	}

	/**
	 * The flags of the fields changed since the book was read or last stored.
	 */
	public int changedInfo() {
		return myChangedInfo;
	}

	protected void resetChangedInfo() {
		myChangedInfo = 0;
	}

	/** Takes the fields that changed in the source (a newer copy of this book); returns their flags. */
	public int changesFrom(AbstractBook source) {
		return updateFrom(source);
	}

	/**
	 * Takes every field of the source that differs here (the source is a newer copy of this
	 * book); returns the flags of the fields that changed.
	 */
	protected int updateFrom(AbstractBook source) {
		return updateFrom(source, URIS | TITLE | ENCODING | LANGUAGE | AUTHORS | TAGS | SERIES | PROGRESS | LABELS | HASHES | LCP_IDENTITIES, false);
	}

	/**
	 * Takes from the source the fields named in the mask that differ here, and returns their
	 * flags (they are also added to changedInfo()). Title, language and encoding are replaced;
	 * with skipEmpty a blank value in the source does not replace one here. Authors, tags, labels,
	 * series and URIs are replaced as a whole; hashes and LCP identities are added to.
	 */
	protected synchronized int updateFrom(AbstractBook source, int mask, boolean skipEmpty) {
		int changed = 0;
		if ((mask & TITLE) != 0 && !equal(myTitle, source.myTitle) && !(skipEmpty && isBlank(source.myTitle))) {
			myTitle = source.myTitle;
			changed |= TITLE;
		}
		if ((mask & LANGUAGE) != 0 && !equal(myLanguage, source.myLanguage) && !(skipEmpty && isBlank(source.myLanguage))) {
			myLanguage = source.myLanguage;
			changed |= LANGUAGE;
		}
		if ((mask & ENCODING) != 0 && !equal(myEncoding, source.myEncoding) && !(skipEmpty && isBlank(source.myEncoding))) {
			myEncoding = source.myEncoding;
			changed |= ENCODING;
		}
		if ((mask & AUTHORS) != 0 && !authors().equals(source.authors())) {
			myAuthors = new ArrayList(source.authors());
			changed |= AUTHORS;
		}
		if ((mask & TAGS) != 0 && !tags().equals(source.tags())) {
			myTags = new ArrayList(source.tags());
			changed |= TAGS;
		}
		if ((mask & LABELS) != 0 && !labels().equals(source.labels())) {
			myLabels = new ArrayList(source.labels());
			changed |= LABELS;
		}
		if ((mask & SERIES) != 0 && !series().equals(source.series())) {
			synchronized (_series) {
				_series.clear();
				_series.addAll(source.series());
			}
			changed |= SERIES;
		}
		if ((mask & PROGRESS) != 0 && source.myProgress != null && !equal(myProgress, source.myProgress)) {
			myProgress = source.myProgress;
			changed |= PROGRESS;
		}
		if ((mask & HASHES) != 0) {
			for (String hash : source.hashes()) {
				synchronized (_hashes) {
					if (!_hashes.contains(hash)) {
						_hashes.add(hash);
						changed |= HASHES;
					}
				}
			}
		}
		if ((mask & URIS) != 0 && !uris().equals(source.uris())) {
			synchronized (_uris) {
				_uris.clear();
				_uris.addAll(source.uris());
			}
			changed |= URIS;
		}
		if ((mask & LCP_IDENTITIES) != 0) {
			for (LcpIdentity identity : source.lcpIdentities()) {
				synchronized (_lcpIdentities) {
					if (!_lcpIdentities.contains(identity)) {
						_lcpIdentities.add(identity);
						changed |= LCP_IDENTITIES;
					}
				}
			}
		}
		myChangedInfo |= changed;
		return changed;
	}

	private static boolean isBlank(String value) {
		return value == null || value.trim().length() == 0;
	}

	private static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + myId + "; " + myTitle + "]";
	}
}
