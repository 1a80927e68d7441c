package config;

import java.util.function.BooleanSupplier;

/**
 * Process-wide UI flags that views read without a context. The application registers where the
 * monochrome flag comes from (its "MonochromeRendering" option) when it starts.
 */
public abstract class DefaultValues {
	private static volatile BooleanSupplier myMonochrome;

	public static void register(BooleanSupplier monochrome) {
		myMonochrome = monochrome;
	}

	/**
	 * False until a source is registered.
	 */
	public static boolean isMonochrome() {
		final BooleanSupplier monochrome = myMonochrome;
		return monochrome != null && monochrome.getAsBoolean();
	}
}
