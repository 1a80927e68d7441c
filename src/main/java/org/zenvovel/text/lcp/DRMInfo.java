package org.zenvovel.text.lcp;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zenvovel.book.Book;
import org.zenvovel.book.LcpIdentity;
import org.zenvovel.format.BookOpeningError;

/**
 * LCP (Readium licence) state of a library book: the licence status, whether the book may be
 * rendered, the copy allowance and the loan dates and links. A book without LCP identities has no
 * DRM and no info. The info of a book is kept until reset(book).
 *
 * This host has no LCP library: no licence signature or certificate can be checked, so every
 * licence stays unverified (status 126, lcp_status_not_verified). An unverified licence grants
 * nothing: the book is not readable, nothing may be copied, and neither renewal nor return can be
 * sent to the licence's status document.
 */
public final class DRMInfo {
	private static final Map<String, DRMInfo> ourCache = new HashMap<>();

	public final Book book;
	/** The licence provider, as named by the book's first LCP identity. */
	public final String provider;
	/** Licence status, BookOpeningError codes 120 (active) to 126 (not verified). */
	public volatile int statusCode;
	public volatile boolean isBookReadable;
	public volatile boolean isVerificationInProgress;
	/** Characters that may still be copied; negative means no limit. */
	public volatile int charsLeftToCopy;
	/** End of the loan; null when the licence does not expire. */
	public volatile Date expirationDate;
	/** Latest date the loan may be renewed to; null means no limit. */
	public volatile Date extendableToDate;
	public volatile String renewWebLink;
	public volatile boolean canBeReturned;

	private DRMInfo(Book book, String provider) {
		this.book = book;
		this.provider = provider;
	}

	/**
	 * The DRM info of the book, or null when the book has no LCP protection. The callback would
	 * run once a verification that is still in progress ends; verification here ends at once.
	 */
	public static DRMInfo info(Book book, Runnable callback) {
		if (book == null) {
			return null;
		}
		final List<LcpIdentity> identities = book.lcpIdentities();
		if (identities.isEmpty()) {
			return null;
		}
		final String key = cacheKey(book, identities);
		synchronized (ourCache) {
			DRMInfo info = ourCache.get(key);
			if (info == null) {
				info = new DRMInfo(book, identities.get(0).provider);
				info.verify();
				ourCache.put(key, info);
			}
			return info;
		}
	}

	/**
	 * Drops the kept info of the book, so that the next info() checks the licence again.
	 */
	public static void reset(Book book) {
		if (book == null) {
			return;
		}
		final String key = cacheKey(book, book.lcpIdentities());
		synchronized (ourCache) {
			ourCache.remove(key);
		}
	}

	private static String cacheKey(Book book, List<LcpIdentity> identities) {
		return book.getId() + "|" + identities;
	}

	/**
	 * Checks the licence. Without an LCP library the licence signature cannot be verified, and an
	 * unverified licence is refused.
	 */
	private void verify() {
		isVerificationInProgress = true;
		statusCode = BookOpeningError.Code.lcp_status_not_verified;
		isBookReadable = statusCode == BookOpeningError.Code.lcp_status_active
			|| statusCode == BookOpeningError.Code.lcp_status_ready;
		charsLeftToCopy = 0;
		expirationDate = null;
		extendableToDate = null;
		renewWebLink = null;
		canBeReturned = false;
		isVerificationInProgress = false;
	}

	/**
	 * Charges copied characters against the allowance; an unlimited allowance stays unlimited.
	 */
	public synchronized void notifyCharsCopied(int count) {
		if (charsLeftToCopy >= 0 && count > 0) {
			charsLeftToCopy = Math.max(0, charsLeftToCopy - count);
		}
	}

	/**
	 * Asks the licence server to extend the loan to the date. The request goes to the status
	 * document named by a verified licence; as no licence is verified on this host, it fails.
	 */
	public void renewToDate(Date date, Runnable onRenewed, Runnable onFailed) {
		if (onFailed != null) {
			onFailed.run();
		}
	}

	/**
	 * Returns a borrowed book to its lender through the licence's status document; only a
	 * verified licence that allows the return (canBeReturned) names one, so here it fails.
	 */
	public void returnBook(Runnable onReturned, Runnable onFailed) {
		if (onFailed != null) {
			onFailed.run();
		}
	}
}
