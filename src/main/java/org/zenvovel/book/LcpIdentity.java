package org.zenvovel.book;

/**
 * Identity of an LCP-protected publication: the licence provider and the key the provider gives
 * it. Two files with the same identity hold the same book.
 */
public final class LcpIdentity {
	public final String provider;
	public final String key;

	public LcpIdentity(String provider, String key) {
		this.provider = provider != null ? provider : "";
		this.key = key != null ? key : "";
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof LcpIdentity)) {
			return false;
		}
		final LcpIdentity other = (LcpIdentity) o;
		return provider.equals(other.provider) && key.equals(other.key);
	}

	@Override
	public int hashCode() {
		return provider.hashCode() * 31 + key.hashCode();
	}

	@Override
	public String toString() {
		return provider + ":" + key;
	}
}
