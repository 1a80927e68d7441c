package util;

/**
 * A progress value: how much of a total is done.
 */
public final class Progress {
	public final long current;
	public final long total;

	private Progress(long current, long total) {
		this.current = current;
		this.total = total;
	}

	public static Progress of(long current, long total) {
		return new Progress(current, total);
	}
}
