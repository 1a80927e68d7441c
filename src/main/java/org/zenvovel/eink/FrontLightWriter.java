/*
 * Owns one front-light driver, opened from a primary factory with at most one switch to a fallback
 * factory. Runtime and linkage errors from opening or writing are turned into IOException, so a
 * single catch path handles them. A failed write switches to the fallback if one remains and
 * rewrites both channels; otherwise it rethrows. Channel 0 is cold and channel 1 is warm.
 */
package org.zenvovel.eink;

import java.io.IOException;
import java.lang.reflect.Method;

@SuppressWarnings("ALL")
final class FrontLightWriter {
	private FrontLightDriver driver;
	private DriverFactory fallbackFactory;

	FrontLightWriter(DriverFactory primaryFactory, DriverFactory fallbackFactory) throws IOException {
		// Set before the primary is opened so switchToFallback can use it if that open fails. With
		// no fallback, the constructor throws the primary error.
		this.fallbackFactory = fallbackFactory;
		try {
			driver = openDriver(primaryFactory);
		} catch (IOException error) {
			switchToFallback(error);
		}
	}

	private static FrontLightDriver openDriver(DriverFactory factory) throws IOException {
		try {
			return factory.open();
		} catch (RuntimeException | LinkageError error) {
			throw new IOException("Cannot open front-light driver", error); // NON-NLS
		}
	}

	static FrontLightWriter.FrontLightDriver openXrzebookDriver() throws IOException {
		try {
			final Class<?> facadeClass = Class.forName("android.hwebook.Xrzebook"); // NON-NLS
			final Object facade = facadeClass.getConstructor().newInstance();
			final Method coldMethod = facadeClass.getMethod("setColdlight", int.class); // NON-NLS
			final Method warmMethod = facadeClass.getMethod("setWarmlight", int.class); // NON-NLS
			// Reflection wraps exceptions thrown by the setters in InvocationTargetException,
			// which the catch below reports as IOException. A negative numeric return also counts
			// as failure.
			return (channel, level) -> {
				try {
					final Object result = channel == 0
						? coldMethod.invoke(facade, level) : warmMethod.invoke(facade, level);
					if (result instanceof Number && ((Number) result).intValue() < 0) {
						throw new IOException("Xrzebook front-light write failed"); // NON-NLS
					}
				} catch (ReflectiveOperationException error) {
					throw new IOException("Cannot write Xrzebook front light", error); // NON-NLS
				}
			};
		} catch (ReflectiveOperationException unavailable) {
			throw new IOException("Xrzebook front-light API unavailable", unavailable); // NON-NLS
		}
	}

	private void writeDriver(int channel, int level) throws IOException {
		try {
			driver.write(channel, level);
		} catch (RuntimeException | LinkageError error) {
			throw new IOException("Cannot write front-light driver", error); // NON-NLS
		}
	}

	private void writeChannels(int cold, int warm, boolean writeCold, boolean writeWarm)
		throws IOException {
		// Both channels are attempted even if the first fails. The first error is thrown, with the
		// second attached as suppressed.
		IOException failure = null;
		if (writeCold) {
			try {
				writeDriver(0, cold);
			} catch (IOException error) {
				failure = error;
			}
		}
		if (writeWarm) {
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

	private void switchToFallback(IOException primaryFailure) throws IOException {
		final DriverFactory candidate = fallbackFactory;
		if (candidate == null) {
			throw primaryFailure;
		}
		// Cleared before the attempt, so the fallback is tried at most once even if opening it
		// fails.
		fallbackFactory = null;
		try {
			driver = openDriver(candidate);
		} catch (IOException fallbackFailure) {
			primaryFailure.addSuppressed(fallbackFailure);
			throw primaryFailure;
		}
	}

	private void writeWithFallback(int cold, int warm, boolean writeCold, boolean writeWarm)
		throws IOException {
		try {
			writeChannels(cold, warm, writeCold, writeWarm);
			return;
		} catch (IOException primaryFailure) {
			switchToFallback(primaryFailure);
			try {
				// Both channels are written, not just the changed ones, because the new driver has
				// not received the earlier levels.
				writeChannels(cold, warm, true, true);
			} catch (IOException fallbackFailure) {
				fallbackFailure.addSuppressed(primaryFailure);
				throw fallbackFailure;
			}
		}
	}

	void writeChanged(int cold, int warm, int oldCold, int oldWarm) throws IOException {
		// Example: cold 120 to 120 and warm 20 to 30 writes only channel 1.
		writeWithFallback(cold, warm, cold != oldCold, warm != oldWarm);
	}

	void writeBoth(int cold, int warm) throws IOException {
		writeWithFallback(cold, warm, true, true);
	}

	interface FrontLightDriver {
		void write(int channel, int level) throws IOException;
	}

	interface DriverFactory {
		FrontLightDriver open() throws IOException;
	}
}
