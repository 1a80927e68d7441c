/*
 * Writes cold and warm front-light levels through a primary driver and switches once to a
 * secondary driver when opening or writing fails. Drivers come from DriverFactory instances, and
 * runtime and linkage errors are wrapped as IOException. The secondary factory is consumed on
 * first use, so at most one switch happens for the object's lifetime; after that, failures
 * propagate. writeLevels writes only the channels that changed and writeBoth always writes both,
 * and both write both channels when retrying after a switch.
 */
package org.zenvovel.eink;

import java.io.IOException;
import java.lang.reflect.Method;

final class DualDriverFrontLight {

	interface LevelWriter {
		void write(int channel, int value) throws IOException;
	}

	interface DriverFactory {
		LevelWriter open() throws IOException;
	}

	/**
	 * Turns runtime and linkage errors from a factory into IOException, so callers handle one
	 * exception type.
	 */
	private static LevelWriter openDriver(DriverFactory driver) throws IOException {
		try {
			return driver.open();
		} catch (RuntimeException | LinkageError error) {
			throw new IOException("Cannot open front-light driver", error);
		}
	}

	/**
	 * Binds by reflection to a platform class: channel 0 calls the cold setter and any other
	 * channel calls the warm setter, and a negative numeric return counts as a failure. A missing
	 * class or method fails here at open time, not at write time.
	 */
	static LevelWriter openXrzebook() throws IOException {
		try {
			Class<?> xrzebook = Class.forName("android.hwebook.Xrzebook");
			Object book = xrzebook.getConstructor().newInstance();

			Method cold = xrzebook.getMethod("setColdlight", int.class);
			Method warm = xrzebook.getMethod("setWarmlight", int.class);
			return (channel, value) -> {
				try {
					Object result = (channel == 0 ? cold : warm).invoke(book, value);
					if (result instanceof Number
						&& ((Number) result).intValue() < 0) {
						throw new IOException("Xrzebook front-light write failed");
					}
				} catch (ReflectiveOperationException error) {
					throw new IOException("Cannot write Xrzebook front light", error);
				}
			};
		} catch (ReflectiveOperationException error) {
			throw new IOException("Xrzebook front-light API unavailable", error);
		}
	}

	/**
	 * Null once the fallback has been tried or when none was given.
	 */
	private DriverFactory secondary;

	private LevelWriter primary;

	/**
	 * If both drivers fail to open, the first error is thrown with the second attached as
	 * suppressed.
	 */
	DualDriverFrontLight(DriverFactory primary, DriverFactory secondary) throws IOException {
		this.secondary = secondary;
		try {
			this.primary = openDriver(primary);
		} catch (IOException firstError) {
			fallBack(firstError);
		}
	}

	private void fallBack(IOException firstError) throws IOException {
		if (secondary == null) {
			throw firstError;
		}

		// Clearing secondary before trying it means it is attempted only once, even if opening it
		// fails.
		DriverFactory nextDriver = secondary;
		secondary = null;
		try {
			primary = openDriver(nextDriver);
		} catch (IOException secondError) {
			firstError.addSuppressed(secondError);
			throw firstError;
		}
	}

	private void writeDriver(int channel, int value) throws IOException {
		try {
			primary.write(channel, value);
		} catch (RuntimeException | LinkageError error) {
			throw new IOException("Cannot write front-light driver", error);
		}
	}

	private void writeChannels(int cold, int warm, boolean wroteCold, boolean wroteWarm)
		throws IOException {
		// Errors are collected rather than thrown at once; the first failure is thrown and later
		// ones are attached to it as suppressed.
		IOException failure = null;

		if (wroteCold) {
			try {
				writeDriver(0, cold);
			} catch (IOException error) {
				failure = error;
			}
		}
		// Complete the second channel even if the first one failed.
		if (wroteWarm) {
			try {
				writeDriver(1, warm);
			} catch (IOException error) {
				if (failure == null) {
					failure = error;
				} else {
					failure.addSuppressed(error);
				}
			}
		}
		if (failure != null) {
			throw failure;
		}
	}

	private void writeWithRetry(int cold, int warm, boolean wroteCold,
								boolean wroteWarm) throws IOException {
		try {
			writeChannels(cold, warm, wroteCold, wroteWarm);
		} catch (IOException firstError) {
			fallBack(firstError);
			try {
				// The retry writes both channels regardless of which ones changed, so the newly
				// opened driver gets the full state.
				writeChannels(cold, warm, true, true);
			} catch (IOException fallbackError) {
				// If fallBack itself throws because no secondary is left or it cannot open,
				// firstError propagates directly. Only a failed retry write reports the retry
				// error with the first one attached.
				fallbackError.addSuppressed(firstError);
				throw fallbackError;
			}
		}
	}

	/**
	 * Example: cold 50 to 50 and warm 30 to 40 writes only channel 1 with 40.
	 */
	void writeLevels(int cold, int warm, int oldCold, int oldWarm) throws IOException {
		writeWithRetry(cold, warm, cold != oldCold, warm != oldWarm);
	}

	void writeBoth(int cold, int warm) throws IOException {
		writeWithRetry(cold, warm, true, true);
	}
}
