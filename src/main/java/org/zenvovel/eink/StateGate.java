package org.zenvovel.eink;

/**
 * Gates a callback-managed resource behind an enabled flag. setEnabled(true) creates a token and
 * acquires a value; while enabled, tryApply passes values to callback.apply and remembers the last
 * one accepted. Disabling releases an applied value and drops the token, unless an apply was
 * attempted and canRelease refuses; the token is then kept for the next enable.
 */
final class StateGate {
	interface Callback {
		Object create();
		Object acquire();
		boolean apply(Object resource);
		void releaseResource(Object resource);
		boolean canRelease(Object target);
	}

	private final Callback callback;
	private boolean enabled;
	private boolean attempted;
	private boolean applied;
	private Object token;
	private Object value;

	StateGate(Callback callback) {
		this.callback = callback;
	}

	boolean tryApply(Object newValue) {
		if (!enabled) {
			return false;
		}
		attempted = true;
		if (!callback.apply(newValue)) {
			return false;
		}
		value = newValue;
		applied = true;
		return true;
	}

	void release() {
		if (!applied) {
			return;
		}
		callback.releaseResource(value);
		applied = false;
	}

	void setEnabled(boolean enable) {
		if (enable) {
			if (enabled) {
				return;
			}
			if (token == null) {
				token = callback.create();
			}
			if (token == null) {
				return;
			}
			enabled = true;
			// A value kept from an earlier enable is reapplied instead of acquiring a new one.
			if (value == null) {
				value = callback.acquire();
			}
			if (value != null) {
				tryApply(value);
			}
			return;
		}

		release();
		enabled = false;
		if (attempted && !callback.canRelease(token)) {
			return;
		}
		token = null;
		attempted = false;
	}
}
