/*
 * Builds filters that decide whether a book belongs in a library view. Leaf matchers each test one
 * property, AndMatcher combines two matchers, and ALL accepts everything. matchers() flattens a
 * tree into its leaf conditions: a leaf returns a list of itself, AnyMatcher returns an empty
 * list, and AndMatcher concatenates its children's lists. So AND(ALL, tag) yields just the tag
 * matcher.
 */
package org.zenvovel.book;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.files.UriHelper;

public abstract class BookMatcher {
	public static final BookMatcher ALL = new AnyMatcher();
	
	/**
	 * Decides membership for one book. Several subclasses dereference the book without a null
	 * check, so callers pass a non-null book.
	 */
	public abstract boolean matches(AbstractBook p1);
	
	/**
	 * Raw list of the leaf matchers that make up a combined filter.
	 */
	public abstract List matchers();
	
	public static final class AnyMatcher extends BookMatcher {
		@Override
		public boolean matches(AbstractBook book) {
			return true;
		}
		
		@Override
		public List matchers() {
			return Collections.EMPTY_LIST;
		}

		private AnyMatcher() {
		}
	}
	
	public static final class AndMatcher extends BookMatcher {
		public final BookMatcher first;
		public final BookMatcher second;

		public AndMatcher(BookMatcher p1, BookMatcher p2) {
			this.first = p1;
			this.second = p2;
		}
		
		@Override
		public boolean matches(AbstractBook book) {
			// Short-circuits: the second matcher runs only when the first accepts the book.
			return first.matches(book) && second.matches(book);
		}
		
		@Override
		public List matchers() {
			// Copies the first list so that addAll modifies neither child's list, including the
			// shared empty list from ALL.
			ArrayList list = new ArrayList(first.matchers());
			list.addAll(second.matchers());
			return list;
		}
	}
	
	public static final class AccountMatcher extends SingleBookMatcher {
		public final String account;

		public AccountMatcher(String str) {
			// A null account is stored as empty, which turns off the cloud-copy branch below.
			this.account = str == null ? "" : str;
		}
		
		@Override
		public boolean matches(AbstractBook book) {
			if (book != null) {
				Iterator iterator;
				iterator = book.uris().iterator();
				while (true) {
					if (!iterator.hasNext()) {
						return false;
					}
					Uri uri = (Uri) iterator.next();
					Uri rootUri = UriHelper.getRootArchiveUri(uri);
					// A file or content URI, checked after mapping through
					// UriHelper.getRootArchiveUri, matches at once whatever the account.
					if ("file".equals(rootUri.getScheme()) || "content".equals(rootUri.getScheme())) {
						return true;
					}
					// cloud copies count only when they belong to the given account
					if (account.isEmpty() || !"fbreader-cloud".equals(uri.getScheme())) {
						continue;
					}
					// Example: with account "a", a cloud-scheme URI whose account query parameter
					// is "a" matches. One with "b" is skipped, and the loop moves on to the next
					// URI.
					if (account.equals(uri.getQueryParameter("account"))) {
						return true;
					}
				}
			}
			return false;
		}
	}
	
	public static final class LocalFileMatcher extends SingleBookMatcher {
		@Override
		public boolean matches(AbstractBook book) {
			if (book != null) {
				Iterator iterator;
				iterator = book.uris().iterator();
				while (true) {
					if (!iterator.hasNext()) {
						return false;
					}
					Uri uri = (Uri) iterator.next();
					uri = UriHelper.getRootArchiveUri(uri);
					// Same local test as AccountMatcher but without the cloud case; a book with no
					// URIs never matches.
					if ("file".equals(uri.getScheme()) || "content".equals(uri.getScheme())) {
						return true;
					}
				}
			}
			return false;
		}
	}
	
	public static final class SeriesMatcher extends SingleBookMatcher {
		public final Series series;

		public SeriesMatcher(Series s) {
			this.series = s;
		}
		
		@Override
		public boolean matches(AbstractBook book) {
			Iterator iterator;
			iterator = book.series().iterator();
			while (true) {
				if (!iterator.hasNext()) {
					return false;
				}
				SeriesEntry se = (SeriesEntry) iterator.next();
				// Relies on Series.equals to compare each entry's series with the wanted one.
				if (se.series.equals(series)) {
					return true;
				}
			}
		}
	}
	
	public static final class TitleLetterMatcher extends SingleBookMatcher {
		public final String titleLetter;

		public TitleLetterMatcher(String str) {
			// Null becomes empty, and the value is compared exactly against the book's first title
			// letter with no case folding.
			this.titleLetter = str == null ? "" : str;
		}
		
		@Override
		public boolean matches(AbstractBook book) {
			boolean ok;
			ok = false;
			if (book != null && titleLetter.equals(book.firstTitleLetter())) {
				ok = true;
			}
			return ok;
		}
	}
	
	public static final class PatternMatcher extends SingleBookMatcher {
		public final String pattern;

		public PatternMatcher(String str) {
			// Lower-cased once here, so book.matches receives a lower-case pattern. An empty or
			// null pattern matches no book.
			this.pattern = str != null ? str.toLowerCase() : "";
		}
		
		@Override
		public boolean matches(AbstractBook book) {
			return book != null && !"".equals(pattern) && book.matches(pattern);
		}
	}
	
	public static final class NotLabelMatcher extends SingleBookMatcher {
		public final String label;

		public NotLabelMatcher(String str) {
			this.label = str;
		}
		
		@Override
		public boolean matches(AbstractBook book) {
			boolean hasLabel;
			hasLabel = book.hasLabel(this.label);
			return !hasLabel;
		}
	}
	
	public static final class LabelMatcher extends SingleBookMatcher {
		public final String label;

		public LabelMatcher(String str) {
			this.label = str;
		}
		
		@Override
		public boolean matches(AbstractBook book) {
			return book.hasLabel(this.label);
		}
	}
	
	public static final class TagMatcher extends SingleBookMatcher {
		public final Tag tag;

		public TagMatcher(Tag tag) {
			this.tag = tag;
		}
		
		@Override
		public boolean matches(AbstractBook book) {
			List list;
			list = book.tags();
			// The NO_TAG sentinel selects books with an empty tag list rather than books
			// containing that tag.
			if (Tag.NO_TAG.equals(tag)) {
				return list.isEmpty();
			}
			return list.contains(this.tag);
		}
	}
	
	public static final class AuthorMatcher extends SingleBookMatcher {
		public final Author author;

		public AuthorMatcher(Author a) {
			this.author = a;
		}
		
		@Override
		public boolean matches(AbstractBook book) {
			List list;
			list = book.authors();
			// Likewise, NO_AUTHOR selects books whose author list is empty.
			if (Author.NO_AUTHOR.equals(author)) {
				return list.isEmpty();
			}
			return list.contains(this.author);
		}
	}
	/**
	 * Base for the leaf matchers, each of which reports itself as its only condition.
	 */
	private static abstract class SingleBookMatcher extends BookMatcher {
		@Override
		public List matchers() {
			return Collections.singletonList(this);
		}
	}
	
}
