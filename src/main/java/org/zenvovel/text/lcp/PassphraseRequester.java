package org.zenvovel.text.lcp;

/**
 * Asks the user for the passphrase of an LCP-protected book. The reader installs the current
 * requester with setInstance while it is in front; the engine asks through request(hint), which
 * runs run(hint) on the requester and waits until the requester answers through onResult (the
 * passphrase, or null when the user cancelled). Without a requester there is no one to ask, and
 * the answer is null.
 */
public abstract class PassphraseRequester {
	private static final Object ourLock = new Object();
	private static volatile PassphraseRequester ourInstance;

	private boolean myAnswered;
	private String myPassphrase;

	/**
	 * The requester that prompts from now on; null removes it.
	 */
	public static void setInstance(PassphraseRequester requester) {
		final PassphraseRequester previous;
		synchronized (ourLock) {
			previous = ourInstance;
			ourInstance = requester;
		}
		// A prompt of a requester that goes away can no longer be answered.
		if (previous != null && previous != requester) {
			previous.onResult(null);
		}
	}

	/**
	 * Called by the engine (off the UI thread) when a book needs its passphrase; returns the
	 * passphrase the user typed, or null when cancelled or no requester is installed.
	 */
	public static String request(String hint) {
		final PassphraseRequester requester;
		synchronized (ourLock) {
			requester = ourInstance;
			if (requester != null) {
				synchronized (requester) {
					requester.myAnswered = false;
					requester.myPassphrase = null;
				}
			}
		}
		if (requester == null) {
			return null;
		}
		return requester.ask(hint);
	}

	private String ask(String hint) {
		// The answer was reset by request while the requester was still installed.
		run(hint);
		synchronized (this) {
			while (!myAnswered) {
				try {
					wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return null;
				}
			}
			return myPassphrase;
		}
	}

	/**
	 * Shows the prompt with the licence's hint; it must end in onResult. May be called off the
	 * UI thread.
	 */
	protected abstract void run(String hint);

	/**
	 * The user's answer: the passphrase, or null when cancelled.
	 */
	protected void onResult(String passphrase) {
		synchronized (this) {
			myPassphrase = passphrase;
			myAnswered = true;
			notifyAll();
		}
	}
}
